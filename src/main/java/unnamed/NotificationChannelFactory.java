/*
 * Creates a NotificationChannel from an id, a name and an importance level; the class needs
 * Android API level 26 or later.
 */
package unnamed;

import android.app.NotificationChannel;

public abstract class NotificationChannelFactory {
   public static NotificationChannel create(String id, CharSequence name, int importance) {
      return new NotificationChannel(id, name, importance);
   }
}
