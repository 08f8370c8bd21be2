/*
 * Reads one shape's JSON object into a ShapeGroupItem from its nm, p, s, hd and d entries. Missing
 * entries stay null or false, except the direction flag, which starts from the caller's i.
 */
package unnamed;

import com.airbnb.lottie.parser.moshi.JsonReader;

import java.io.EOFException;

public abstract class ShapeParser {

    public static final JsonReader.a SHAPE_KEYS = JsonReader.a.a("nm", "p", "s", "hd", "d");

    public static ShapeGroupItem parseShape(JsonReader reader, LottieComposition composition, int i) throws EOFException, ParseException {
        // The flag starts true only when i is 3. A "d" entry replaces it with its own test: i of 3
        // with "d" of 2 gives false, while without "d" the caller's value stands.
        boolean reverse = i == 3;
        String name = null;
        ShapeGroup meta = null;
        AnimatablePoint pointValue = null;
        boolean hidden = false;
        while (reader.k()) {
            switch (reader.t(SHAPE_KEYS)) {
                case 0:
                    name = reader.p();
                    break;
                case 1:
                    meta = PathPropertyParser.b(reader, composition);
                    break;
                case 2:
                    pointValue = KeyframeParsers.i(reader, composition);
                    break;
                case 3:
                    hidden = reader.l();
                    break;
                case 4:
                    reverse = reader.n() == 3;
                    break;
                default:
                    reader.u();
                    reader.v();
                    break;
            }
        }
        return new ShapeGroupItem(name, meta, pointValue, reverse, hidden);
    }
}
