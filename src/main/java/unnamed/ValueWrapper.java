/*
 * Holds one AnimatableValue, set at construction and read through getValue.
 */
package unnamed;

import com.airbnb.lottie.model.animatable.AnimatableValue;

public class ValueWrapper {
    public final AnimatableValue value;

    public ValueWrapper(AnimatableValue value) {
        this.value = value;
    }

    public AnimatableValue getValue() {
        return value;
    }
}
