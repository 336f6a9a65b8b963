package animation;

/**
 * An animation whose frames a ValueHolder resolves values for.
 */
public abstract class FrameAnimation<T, V> {
}
