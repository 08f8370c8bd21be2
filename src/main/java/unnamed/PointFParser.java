/*
 * Reads the next JSON value as a scaled PointF: arrays and objects go to PointParsers, bare
 * numbers are read inline, and anything else throws.
 */
package unnamed;

import android.graphics.PointF;

import com.airbnb.lottie.parser.moshi.JsonReader;

import java.io.EOFException;

public class PointFParser implements ValueParser {
    /**
     * Shared instance; the parser keeps no state.
     */
    public static final PointFParser INSTANCE = new PointFParser();

    @Override
    public PointF parse(JsonReader reader, float scale) throws EOFException, JsonParseException {
        JsonReader.Token token = reader.peek();
        if (token == JsonReader.Token.BEGIN_ARRAY) {
            return PointParsers.parsePoint(reader, scale);
        }
        if (token == JsonReader.Token.BEGIN_OBJECT) {
            return PointParsers.parsePoint(reader, scale);
        }
        if (token == JsonReader.Token.NUMBER) {
            // X is read before y and both are multiplied by scale, so values 2 and 3 with scale 2
            // give (4, 6).
            PointF pointF = new PointF(((float) reader.nextDouble()) * scale, ((float) reader.nextDouble()) * scale);
            // Leftover values in the same container are skipped, and the container's closing token
            // is left for the caller.
            while (reader.hasNext()) {
                reader.skipValue();
            }
            return pointF;
        }
        // Any other token is rejected.
        LogMessages.build("Cannot convert json to point. Next token is ", token);
        throw new IllegalArgumentException("Cannot convert json to point. Next token is " + token);
    }
}
