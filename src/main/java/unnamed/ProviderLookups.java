/*
 * Looks up report providers for a package, through DataReportClient or ProviderLoader. Both
 * lookups return null for a null context, and noToken always returns null.
 */
package unnamed;

import android.content.Context;

public abstract class ProviderLookups {
 public static String noToken() {
  return null;
 }

 public static ReportService findPrimary(Context context, String packageName) {
  if (context == null) {
   return null;
  }
  return DataReportClient.getInstance(context, packageName);
 }

 public static ReportCollector findSecondary(Context context, String packageName) {
  if (context == null) {
   return null;
  }
  return ProviderLoader.load(context, packageName);
 }
}
