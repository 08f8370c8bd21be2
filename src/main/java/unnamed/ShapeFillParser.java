/*
 * Reads a fill shape object key by key and builds a ShapeFill from its name, color and opacity
 * keyframes, enabled flag, fill rule and hidden flag.
 */
package unnamed;

import android.graphics.Path;

import com.airbnb.lottie.parser.moshi.JsonReader;

import java.io.EOFException;
import java.util.Collections;

public abstract class ShapeFillParser {
    public static final JsonReader.a PROPERTY_NAMES = JsonReader.a.a("nm", "c", "o", "fillEnabled", "r", "hd");

    public static ShapeFill parseFill(JsonReader jsonReader, LottieComposition c) throws EOFException, JsonParseException {
        String name = null;
        int fillType = 1;
        ColorKeyframeList color = null;
        ShapeKeyframeList opacity = null;
        boolean enabled = false;
        boolean hidden = false;
        while (jsonReader.k()) {
            // Keys are matched by their index in PROPERTY_NAMES, so cases 0 to 5 follow that
            // order; unlisted keys go to the default branch, and a repeated key keeps its last
            // value.
            switch (jsonReader.t(PROPERTY_NAMES)) {
                case 0:
                    name = jsonReader.p();
                    break;
                case 1:
                    color = KeyframeParsers.parseColorKeyframes(jsonReader, c);
                    break;
                case 2:
                    opacity = KeyframeParsers.parseOpacityKeyframes(jsonReader, c);
                    break;
                case 3:
                    enabled = jsonReader.l();
                    break;
                case 4:
                    fillType = jsonReader.n();
                    break;
                case 5:
                    hidden = jsonReader.l();
                    break;
                default:
                    jsonReader.u();
                    jsonReader.v();
                    break;
            }
        }
        // Without an opacity key the fill gets a single constant keyframe of 100.
        if (opacity == null) {
            opacity = new ShapeKeyframeList(Collections.singletonList(new KeyframeData(100)));
        }
        // A fill rule value of 1 selects WINDING and any other value EVEN_ODD; the last argument
        // is the inverse of the hidden flag.
        return new ShapeFill(name, enabled, fillType == 1 ? Path.FillType.WINDING : Path.FillType.EVEN_ODD, color, opacity, !hidden);
    }
}
