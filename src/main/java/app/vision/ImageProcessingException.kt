package app.vision

/** A camera frame that could not be handed to the detector. */
class ImageProcessingException(message: String) : Exception(message)
