/*
 * A mutable carrier of one frame's values, filled by set and passed on; since one instance is
 * reused, values read from it change with the next frame.
 */
package util.holder;

/**
 * The inputs of one frame, handed to ValueHolder.resolve. One instance is reused for every frame.
 */
public class FrameValues<T> {

    public float position;
    public float velocity;
    public T delta;
    public T gap;
    public float velocityPB;
    public float accelerationPB;
    public float offset;

    /**
     * Returns this, so the instance can be filled and passed in one expression; the T values are
     * stored by reference.
     */
    public FrameValues<T> set(float position, float velocity, T delta, T gap, float velocityPB, float accelerationPB, float offset) {
        this.position = position;
        this.velocity = velocity;
        this.delta = delta;
        this.gap = gap;
        this.velocityPB = velocityPB;
        this.accelerationPB = accelerationPB;
        this.offset = offset;
        return this;
    }
}
