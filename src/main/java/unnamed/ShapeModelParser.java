/*
 * Reads one rectangle's JSON object into a RectangleShape by dispatching on nm, p, s, r and hd.
 * These give the name, a PathPropertyParser.b result, a KeyframeParsers.i value, a
 * KeyframeParsers.e value and the hidden flag. Keys absent from the object leave their field null
 * (false for hidden), and the shape is built with those defaults.
 */
package unnamed;

import com.airbnb.lottie.parser.moshi.JsonReader;

import java.io.EOFException;

public abstract class ShapeModelParser {
    
    public static final JsonReader.a KEY_NAMES = JsonReader.a.a("nm", "p", "s", "r", "hd");
    
    public static RectangleShape parseModel(JsonReader reader, LottieComposition composition) throws EOFException, ParseException {
        String name = null;
        ShapeGroup position = null;
        AnimatablePoint size = null;
        AnimatableValue cornerRadius = null;
        boolean hidden = false;
        
        while (reader.k()) {
            // Case numbers follow the order of KEY_NAMES, so reordering that list changes which
            // field each key fills.
            switch (reader.t(KEY_NAMES)) {
                case 0:
                    name = reader.p();
                    break;
                case 1:
                    position = PathPropertyParser.b(reader, composition);
                    break;
                case 2:
                    size = KeyframeParsers.i(reader, composition);
                    break;
                case 3:
                    cornerRadius = KeyframeParsers.e(reader, composition);
                    break;
                case 4:
                    hidden = reader.l();
                    break;
                default:
                    reader.v();
            }
        }
        
        return new RectangleShape(name, position, size, cornerRadius, hidden);
    }
    
}
