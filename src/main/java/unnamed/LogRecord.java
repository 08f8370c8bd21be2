/*
 * Holds seven strings and formats them as one comma-separated log line. The line starts with a
 * 17-digit timestamp taken when toString runs, not when the record is built.
 */
package unnamed;

import android.text.TextUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public final class LogRecord {
   public String part1;
   public String part2;
   public String part3;
   public String part4;
   public String part5;
   public String part6;
   public String part7;

   public LogRecord(String part1, String part2, String part3, String part4, String part5, String part6, String part7) {
      this.part1 = part1;
      this.part2 = part2;
      this.part3 = part3;
      this.part4 = part4;
      this.part5 = part5;
      this.part6 = part6;
      this.part7 = part7;
   }

   @Override
   public final String toString() {
      DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
      Calendar calendar = Calendar.getInstance();
      // Parts 1 to 4 are written in full. Parts 5 to 7 are cut to their first 20 characters, so a
      // 25-character value keeps 20. A null part is written as ",null".
      return (new StringBuffer(dateFormat.format(calendar.getTime()))).append("," + this.part1).append("," + this.part2).append("," + this.part3).append("," + this.part4).append(!TextUtils.isEmpty(this.part5) && this.part5.length() >= 20 ? "," + this.part5.substring(0, 20) : "," + this.part5).append(!TextUtils.isEmpty(this.part6) && this.part6.length() >= 20 ? "," + this.part6.substring(0, 20) : "," + this.part6).append(!TextUtils.isEmpty(this.part7) && this.part7.length() >= 20 ? "," + this.part7.substring(0, 20) : "," + this.part7).toString();
   }
}
