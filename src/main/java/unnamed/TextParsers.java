/*
 * Parses Lottie text-animator JSON into parameter objects using JsonReader name tables.
 * parseAnimatableText walks an object, hands its "s" member to parseTextDocument and its "a"
 * member to parseTextRangeSelector, and returns both in a ConfigPair. Every other member is
 * skipped. Each parser expects the reader at the start of an object, consumes it through its end,
 * and leaves absent members null.
 */
package unnamed;

import com.airbnb.lottie.model.content.TextRangeUnits;
import com.airbnb.lottie.parser.moshi.JsonReader;

import java.io.EOFException;
import java.util.Collections;

@SuppressWarnings("unchecked")
public abstract class TextParsers {

   /**
    * selectName returns a member's index in these tables, or -1 for unlisted names, which the
    * loops skip with skipName and skipValue.
    */
   public static final JsonReader.Options animatorNames = JsonReader.Options.of("s", "a");
   public static final JsonReader.Options documentNames = JsonReader.Options.of("s", "e", "o", "r");
   public static final JsonReader.Options rangeSelectorNames = JsonReader.Options.of("fc", "sc", "sw", "t", "o");

   public static ConfigPair parseAnimatableText(JsonReader reader, Composition composition) throws EOFException, InvalidJsonException {
      TextSelectorParams selector = null;
      TextRangeParams document = null;
      reader.beginObject();

      while(reader.hasNext()) {
         int index = reader.selectName(animatorNames);
         // Index 0 ("s") yields the range start, end, offset and units object. Index 1 ("a")
         // yields the colour, stroke, tracking and opacity object.
         if (index != 0) {
            if (index != 1) {
               reader.skipName();
               reader.skipValue();
            } else {
               selector = parseTextRangeSelector(reader, composition);
            }
         } else {
            document = parseTextDocument(reader, composition);
         }
      }

      reader.endObject();
      // Either field may be null when its member is absent.
      return new ConfigPair(selector, document);
   }

   public static TextRangeParams parseTextDocument(JsonReader reader, Composition composition) throws EOFException, InvalidJsonException {
      reader.beginObject();
      TextRangeUnits units = null;
      ShapeKeyframeList start = null;
      ShapeKeyframeList end = null;
      ShapeKeyframeList offset = null;

      while(reader.hasNext()) {
         int index = reader.selectName(documentNames);
         if (index != 0) {
            if (index != 1) {
               if (index != 2) {
                  if (index != 3) {
                     reader.skipName();
                     reader.skipValue();
                  } else {
                     // Units 1 map to PERCENT and 2 to INDEX. Any other number adds a composition
                     // warning and falls back to INDEX, so 3 gives INDEX plus a warning.
                     int unitsValue = reader.nextInt();
                     if (unitsValue != 1 && unitsValue != 2) {
                        composition.addWarning("Unsupported text range units: " + unitsValue);
                        units = TextRangeUnits.INDEX;
                     } else {
                        units = unitsValue == 1 ? TextRangeUnits.PERCENT : TextRangeUnits.INDEX;
                     }
                  }
               } else {
                  offset = ValueParser.parseInteger(reader, composition);
               }
            } else {
               end = ValueParser.parseInteger(reader, composition);
            }
         } else {
            // The "s", "e" and "o" members are each read as integer keyframe lists.
            start = ValueParser.parseInteger(reader, composition);
         }
      }

      reader.endObject();
      // resolvedStart stays null only when both start and end are missing.
      ShapeKeyframeList resolvedStart = start;
      // an end without a start begins at zero
      if (start == null) {
         if (end != null) {
            resolvedStart = new ShapeKeyframeList(Collections.singletonList(new KeyframeData(Integer.valueOf(0))));
         }
      }

      return new TextRangeParams(resolvedStart, end, offset, units);
   }

   public static TextSelectorParams parseTextRangeSelector(JsonReader reader, Composition composition) throws EOFException, InvalidJsonException {
      reader.beginObject();
      AnimatableColor fillColor = null;
      AnimatableColor strokeColor = null;
      AnimatableFloat strokeWidth = null;
      AnimatableFloat tracking = null;
      ShapeKeyframeList opacity = null;

      while(reader.hasNext()) {
         // Table order maps "fc" and "sc" to fill and stroke colours, "sw" to stroke width, "t" to
         // tracking and "o" to integer opacity.
         int index = reader.selectName(rangeSelectorNames);
         if (index != 0) {
            if (index != 1) {
               if (index != 2) {
                  if (index != 3) {
                     if (index != 4) {
                        reader.skipName();
                        reader.skipValue();
                     } else {
                        opacity = ValueParser.parseInteger(reader, composition);
                     }
                  } else {
                     tracking = ValueParser.parseFloat(reader, composition);
                  }
               } else {
                  strokeWidth = ValueParser.parseFloat(reader, composition);
               }
            } else {
               strokeColor = ValueParser.parseColor(reader, composition);
            }
         } else {
            fillColor = ValueParser.parseColor(reader, composition);
         }
      }

      reader.endObject();
      return new TextSelectorParams(fillColor, strokeColor, strokeWidth, tracking, opacity);
   }
}
