/*
 * Holds a value and one reusable FrameInfo. compute loads its arguments into that FrameInfo with
 * set and passes the result to resolve, which here returns value unchanged but can be overridden.
 * setCallback only stores the keyframes.
 */
package unnamed;

public class ValueHolder {
    public Object value = null;
    public KeyframeValue callback;
    public final FrameInfo helper = new FrameInfo();

    public ValueHolder() {}

    public ValueHolder(Object value) {
        this.value = value;
    }

    public Object resolve(FrameInfo helper) {
        return value;
    }

    public final Object compute(float baseValue, float frameValue, Object startValue, Object endValue, float a0, float a1, float a2) {
        return resolve(helper.set(
                baseValue,
                frameValue,
                startValue,
                endValue,
                a0,
                a1,
                a2
        ));
    }

    public final void setCallback(KeyframeValue keyframes) {
        this.callback = keyframes;
    }
}
