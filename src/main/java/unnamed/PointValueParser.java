/*
 * Singleton ValueParser that reads a point in any layout PointParsers.parsePoint accepts and
 * multiplies both coordinates by the given scale.
 */
package unnamed;

import android.graphics.PointF;

import com.airbnb.lottie.parser.moshi.JsonReader;

import java.io.EOFException;

public class PointValueParser implements ValueParser {
    public static final PointValueParser INSTANCE = new PointValueParser();

    @Override
    public PointF parse(JsonReader reader, float scale) throws EOFException, JsonParseException {
        return PointParsers.parsePoint(reader, scale);
    }
}
