/*
 * Reads one JSON object describing a Lottie item, taking its name, an "r" value parsed as scale
 * keyframes and a hidden flag, and builds a LayerContentProvider from them. Unknown keys are
 * skipped. A hidden item yields null.
 */
package unnamed;

import com.airbnb.lottie.parser.moshi.JsonReader;

import java.io.EOFException;

public abstract class ItemParser {
   public static final JsonReader.Options OPTIONS = JsonReader.Options.of("nm", "r", "hd");

   public static LayerContentProvider parse(JsonReader reader, LottieComposition composition) throws EOFException, ParseException {
      boolean hidden = false;
      String name = null;
      AnimatableValue radius = null;

      while (reader.hasNext()) {
         // selectName returns the key's position in OPTIONS (0 for nm, 1 for r, 2 for hd) or -1
         // for any other key, which falls through to skipValue.
         int index = reader.selectName(OPTIONS);
         if (index != 0) {
            if (index != 1) {
               if (index != 2) {
                  reader.skipValue();
               } else {
                  hidden = reader.nextBoolean();
               }
            } else {
               radius = KeyframeParsers.parseScaleKeyframes(reader, composition, true);
            }
         } else {
            name = reader.nextString();
         }
      }

      // Every key is read before this check, even for a hidden item.
      if (hidden) {
         return null;
      } else {
         return new LayerContentProvider(name, radius);
      }
   }
}
