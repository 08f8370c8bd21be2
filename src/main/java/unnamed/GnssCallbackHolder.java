/*
 * Returns the platform GnssMeasurementsEvent.Callback class object to callers.
 */
package unnamed;

import android.location.GnssMeasurementsEvent;

public abstract class GnssCallbackHolder {
    public static Class getGnssCallbackClass(){
        return GnssMeasurementsEvent.Callback.class;
    }
}
