/*
 * Parses a scale value, from an array or two numbers in a row, into a SizeF of the first two
 * numbers as fractions of 100, times scale.
 */
package unnamed;

import com.airbnb.lottie.parser.moshi.JsonReader;

import java.io.EOFException;

public class ScaleXYParser implements ValueParser<SizeF> {
  public static final ScaleXYParser INSTANCE = new ScaleXYParser();

  @Override public SizeF parse(JsonReader reader, float scale) throws EOFException, InvalidJsonException {
    boolean isArray = reader.peek() == JsonReader.Token.BEGIN_ARRAY;
    if (isArray) {
      reader.beginArray();
    }

    float x = (float) reader.nextDouble();
    float y = (float) reader.nextDouble();
    while (reader.hasNext()) {
      reader.skipValue();
    }

    if (isArray) {
      reader.endArray();
    }

    // With scale 1, [50, 200] gives 0.5 by 2.0.
    return new SizeF(x / 100F * scale, y / 100F * scale);
  }
}
