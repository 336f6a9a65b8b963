package util.holder;

import animation.FrameAnimation;

/**
    Extend this class for custom objects.

    Override resolve to compute a custom value.

 */
public class ValueHolder<T> {

    /**
     * One evaluator per holder. compute passes every frame's inputs through this field.
     */
    private final FrameValues<T> evaluator = new FrameValues<>();
    private FrameAnimation<?,?> config;
    protected T value = null;


    /**
     *
     * Stores the given frame values and resolves the value for them.
     *
     * @return computed value.
     */
    public final T compute(final float position, final float velocity, final T delta, final T gap, final float velocityPB, final float accelerationPB, final float offset){
        // compute is final, so subclasses change behaviour only by overriding resolve.
        FrameValues<T> eval = evaluator.set(position,velocity,delta, gap, velocityPB, accelerationPB, offset);

        // call resolve
        return resolve(eval);
    }


    /**
     * Call this to resolve the value for this frame.
     * Default implementation just returns the value, no transformation is applied.
     *
     * @return resolved value
     */
    public T resolve(final FrameValues<T> evaluator){
        // Null when the no-argument constructor was used and no subclass assigned a value.
        return value;
    }

    public final void setConfig(FrameAnimation<?,?> config){
        this.config = config;
    }


    public ValueHolder(){
    }

    public ValueHolder(T value) {
        this.value = value;
    }
}
