/*
 * Casts an untyped object to a GNSS measurement callback; a non-null object of another type throws
 * ClassCastException.
 */
package unnamed;

import android.location.GnssMeasurementsEvent;

public abstract class GnssCallbacks {
   public static GnssMeasurementsEvent.Callback asMeasurementCallback(Object callback) {
      return (GnssMeasurementsEvent.Callback)callback;
   }
}
