/*
 * Reads points, point lists, colors and single numbers from a streaming JSON reader, choosing the
 * layout by the next token. A point can be two bare numbers, an array or an object with x and y
 * keys, and each coordinate is multiplied by the scale argument. Unexpected tokens go to the error
 * helpers, with null or 0 returned if those return.
 */
package unnamed;

import android.graphics.Color;
import android.graphics.PointF;

import com.airbnb.lottie.parser.moshi.JsonReader;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.List;

public abstract class PointParsers {
    public static final JsonReader.a POINT_KEYS = JsonReader.a.a("x", "y");

    /**
     * E.g. an array point [2, 3] with scale 2 yields (4, 6).
     */
    public static PointF parsePoint(JsonReader reader, float scale) throws EOFException, JsonParseException {
        switch (reader.r()) {
            case NUMBER:
                return parseNumberPoint(reader, scale);
            case BEGIN_ARRAY:
                return parseArrayPoint(reader, scale);
            case BEGIN_OBJECT:
                return parseObjectPoint(reader, scale);
            default:
                PointParseErrors.fail("Unknown point starts with ", reader.r());
                return null;
        }
    }

    /**
     * Reads two numbers in a row; numbers left in the enclosing array are consumed afterwards and
     * not used.
     */
    public static PointF parseNumberPoint(JsonReader jsonReader, float scale) throws EOFException, JsonParseException {
        float x = (float) jsonReader.m();
        float y = (float) jsonReader.m();
        while (jsonReader.k()) {
            jsonReader.v();
        }
        return new PointF(x * scale, y * scale);
    }

    public static PointF parseArrayPoint(JsonReader jsonReader, float scale) throws EOFException, JsonParseException {
        jsonReader.f();
        float x = (float) jsonReader.m();
        float y = (float) jsonReader.m();
        while (jsonReader.r() != JsonReader.Token.END_ARRAY) {
            jsonReader.v();
        }
        jsonReader.h();
        return new PointF(x * scale, y * scale);
    }

    public static PointF parseObjectPoint(JsonReader jsonReader, float scale) throws EOFException, JsonParseException {
        jsonReader.g();
        // A missing x or y key leaves that coordinate at 0, and a key given twice keeps its last
        // value.
        float x = 0.0f;
        float y = 0.0f;
        while (jsonReader.k()) {
            switch (jsonReader.t(POINT_KEYS)) {
                case 0:
                    // A coordinate may itself be a number or an array, both handled by parseValue.
                    x = parseValue(jsonReader);
                    break;
                case 1:
                    y = parseValue(jsonReader);
                    break;
                default:
                    jsonReader.u();
                    jsonReader.v();
                    break;
            }
        }
        jsonReader.i();
        return new PointF(x * scale, y * scale);
    }

    public static List parsePointList(JsonReader jsonReader, float scale) throws EOFException, JsonParseException {
        List arrayList = new ArrayList();
        jsonReader.f();
        // Only elements that start with an array token are parsed; the loop stops at the first
        // element that does not.
        while (jsonReader.r() == JsonReader.Token.BEGIN_ARRAY) {
            jsonReader.f();
            arrayList.add(parsePoint(jsonReader, scale));
            jsonReader.h();
        }
        jsonReader.h();
        return arrayList;
    }

    public static int parseColor(JsonReader reader) throws EOFException, JsonParseException {
        reader.f();
        // Components in the range 0 to 1 are scaled to 0 to 255 by truncation, e.g. 0.5 gives 127;
        // alpha is always 255 and only the first three numbers are used.
        int red = (int) (reader.m() * 255.0);
        int green = (int) (reader.m() * 255.0);
        int blue = (int) (reader.m() * 255.0);
        while (reader.k()) {
            reader.v();
        }
        reader.h();
        return Color.argb(255, red, green, blue);
    }

    public static float parseValue(JsonReader reader) throws EOFException, JsonParseException {
        JsonReader.Token token = reader.r();
        // For an array only its first number is returned.
        switch (token) {
            case NUMBER:
                return (float) reader.m();
            case BEGIN_ARRAY:
                reader.f();
                float value = (float) reader.m();
                while (reader.k()) {
                    reader.v();
                }
                reader.h();
                return value;
            default:
                ValueParseErrors.fail("Unknown value for token of type ", token);
                return 0.0f;
        }
    }
}
