/*
 * Pulls one keyframed value out of the "ef" list of animation JSON. parseEffects walks the outer
 * object's entries and calls parseEffectValue on each element of "ef", keeping the last non-null
 * result. It returns null when no element qualifies or "ef" is absent. parseEffectValue handles a
 * single element object.
 */
package unnamed;

import com.airbnb.lottie.parser.moshi.JsonReader;

import java.io.EOFException;

public abstract class EffectParser {
    
    public static final JsonReader.a EFFECT_KEY = JsonReader.a.a("ef");
    public static final JsonReader.a EFFECT_TYPE_KEYS = JsonReader.a.a("ty", "v");
    
    public static ValueWrapper parseEffectValue(JsonReader reader, LottieComposition composition) throws EOFException, ParseException {
        reader.g();
        boolean checkedEffectType = false;
        ValueWrapper valueWrapper = null;
        
        while (reader.k()) {
            // Case 0 is "ty" and case 1 is "v", in EFFECT_TYPE_KEYS order. "v" is parsed only when
            // a "ty" of 0 appeared earlier in the same object. If "v" comes first or the type is
            // anything else, this element yields null.
            switch (reader.t(EFFECT_TYPE_KEYS)) {
                case 0:
                    checkedEffectType = reader.n() == 0;
                    break;
                case 1:
                    if (checkedEffectType) {
                        valueWrapper = new ValueWrapper(KeyframeParsers.e(reader, composition));
                    } else {
                        reader.v();
                    }
                    break;
                default:
                    reader.u();
                    reader.v();
            }
        }
        
        reader.i();
        return valueWrapper;
    }
    
    public static ValueWrapper parseEffects(JsonReader reader, LottieComposition composition) throws EOFException, ParseException {
        ValueWrapper valueWrapper = null;
        
        while (reader.k()) {
            switch (reader.t(EFFECT_KEY)) {
                case 0:
                    reader.f();
                    while (reader.k()) {
                        // A later qualifying element overwrites an earlier one.
                        ValueWrapper innerVal = parseEffectValue(reader, composition);
                        if (innerVal != null) {
                            valueWrapper = innerVal;
                        }
                    }
                    reader.h();
                    break;
                default:
                    reader.u();
                    reader.v();
            }
        }
        
        return valueWrapper;
    }
    
}
