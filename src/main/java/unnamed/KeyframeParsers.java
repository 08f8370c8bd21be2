/*
 * Thin entry points that call KeyframesParser.parse with a chosen scale and value parser, then
 * wrap the resulting list in a typed keyframe holder. Methods passing PathDrawer.getScale()
 * multiply values by that factor at parse time; those passing 1.0f keep values unchanged.
 */
package unnamed;

import com.airbnb.lottie.parser.moshi.JsonReader;

import java.io.EOFException;
import java.util.List;

public abstract class KeyframeParsers {
    /**
     * Every method here except parseTextKeyframes reaches KeyframesParser.parse with false as the
     * last argument.
     */
    public static List parseFloatKeyframes(JsonReader reader, float scale, LottieComposition composition, ValueParser valueParser) throws EOFException, JsonParseException {
        return KeyframesParser.parse(reader, composition, scale, valueParser, false);
    }

    public static List parseKeyframes(JsonReader reader, LottieComposition composition, ValueParser valueParser) throws EOFException, JsonParseException {
        return KeyframesParser.parse(reader, composition, 1.0f, valueParser, false);
    }

    public static ColorKeyframeList parseColorKeyframes(JsonReader reader, LottieComposition composition) throws EOFException, JsonParseException {
        return new ColorKeyframeList(parseKeyframes(reader, composition, ColorParser.INSTANCE));
    }

    public static GradientKeyframeList parseGradientKeyframes(JsonReader reader, LottieComposition composition) throws EOFException, JsonParseException {
        // Gradient values are scaled, unlike the color values parsed above.
        return new GradientKeyframeList(parseFloatKeyframes(reader, PathDrawer.getScale(), composition, GradientParser.INSTANCE));
    }

    public static KeyframeList parseScale(JsonReader reader, LottieComposition composition) throws EOFException, JsonParseException {
        // Always scaled; call parseScaleKeyframes with false for raw values.
        return parseScaleKeyframes(reader, composition, true);
    }

    public static KeyframeList parseScaleKeyframes(JsonReader reader, LottieComposition composition, boolean applyScale) throws EOFException, JsonParseException {
        return new KeyframeList(parseFloatKeyframes(reader, applyScale ? PathDrawer.getScale() : 1.0f, composition, FloatParser.INSTANCE));
    }

    public static AlignedSeries parseIntegerKeyframes(JsonReader reader, LottieComposition composition, final int integerValue) throws EOFException, JsonParseException {
        // The given integer is handed to the SizedValueParser built for this call.
        return new AlignedSeries(parseKeyframes(reader, composition, new SizedValueParser(integerValue)));
    }

    public static ShapeKeyframeList parseOpacityKeyframes(JsonReader jsonReader, LottieComposition composition) throws EOFException, JsonParseException {
        return new ShapeKeyframeList(parseKeyframes(jsonReader, composition, OpacityParser.INSTANCE));
    }

    public static TextKeyframeList parseTextKeyframes(JsonReader reader, LottieComposition composition) throws EOFException, JsonParseException {
        // The only method passing true to KeyframesParser.parse, with scaled PointFParser values.
        return new TextKeyframeList(KeyframesParser.parse(reader, composition, PathDrawer.getScale(), PointFParser.INSTANCE, true));
    }

    public static DashPattern parseDefaultKeyframes(JsonReader reader, LottieComposition composition) throws EOFException, JsonParseException {
        // Unscaled, parsed with ScaleXYParser.
        return new DashPattern(parseKeyframes(reader, composition, ScaleXYParser.INSTANCE));
    }

    public static PathKeyframeList parseDashPattern(JsonReader reader, LottieComposition composition) throws EOFException, JsonParseException {
        // Values go through PathDataParser with scaling and are wrapped in PathKeyframeList.
        return new PathKeyframeList(parseFloatKeyframes(reader, PathDrawer.getScale(), composition, PathDataParser.INSTANCE));
    }
}
