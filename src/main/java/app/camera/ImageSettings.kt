package app.camera

class ImageSettings  {
    val width: Int
    val height: Int
    val rotation: Int

    private constructor(builder: Builder) {
        // Each !! throws NullPointerException if its setter was not called before build.
        width = builder.width!!
        height = builder.height!!
        rotation = builder.rotation!!
    }

    /**Builder is the builder for [ImageSettings].
     *
     * Width, height and rotation must all be set before [build] is called.
     */
    data class Builder (
     internal var width: Int? = null,
     internal var height: Int? = null,
     internal var rotation: Int? = null
    ) {
        fun setWidth(width: Int): Builder {
            this.width = width
            return this
        }

        fun setHeight(height: Int): Builder {
            this.height = height
            return this
        }

        fun setRotation(rotation: Int): Builder {
            this.rotation = rotation
            return this
        }

        /**
         * The builder can be reused; each build takes the values currently set.
         */
        fun build(): ImageSettings {
            return ImageSettings(this)
        }
    }
}
