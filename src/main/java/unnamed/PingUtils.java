/*
 * Measures reachability and round-trip time by running the system ping command and parsing its
 * text output. pingAsync checks the host and runs pingHost on a new thread. pingHost tries the
 * commands from buildPingCommands in order through runPing and stops at the first reachable
 * result. runPing waits a bounded time, then pulls loss and average RTT from the output lines with
 * the parse helpers, deriving them from per-reply times or packet counts when summary lines are
 * missing. An unknown value is reported as -1.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class PingUtils {
 public interface PingCallback {
  void onResult(int rttMs, int lossPercent);
 }

 public static final class PingResult {
  public final int rttMs;

  public final int lossPercent;
  public final int exitCode;
  public PingResult(int rttMs, int lossPercent, int exitCode) {
   this.rttMs = rttMs;
   this.lossPercent = lossPercent;
   this.exitCode = exitCode;
  }
  public boolean isReachable() {
   // Exit code 1 counts as well as 0, provided both RTT and loss were parsed. Example: (12, 0, 1)
   // is reachable, while (12, -1, 0) is not.
   return (exitCode == 0 || exitCode == 1) && rttMs != -1 && lossPercent != -1;
  }
 }

 /**
  * Group 1 is the percentage, as in "12.5% packet loss".
  */
 public static final Pattern packetLossPattern =
         Pattern.compile("(\\d+(?:\\.\\d+)?)%\\s*packet\\s*loss", Pattern.CASE_INSENSITIVE);
 /**
  * Matches the slash-separated numbers after "=" on a summary line. Group 2 is the average.
  */
 public static final Pattern rttSummaryPattern =
         Pattern.compile("=\\s*([\\d.]+)/([\\d.]+)/([\\d.]+)/");

 /**
  * Per-reply time such as "time=12.3 ms" or "time<1 ms".
  */
 public static final Pattern timePattern =
         Pattern.compile("time[=<]\\s*([\\d.]+)\\s*ms", Pattern.CASE_INSENSITIVE);

 /**
  * Example: "1 packets transmitted, 1 received" gives group 1 = 1 sent and group 2 = 1 received.
  */
 public static final Pattern packetCountPattern =
         Pattern.compile("(\\d+)\\s+packets\\s+transmitted.*?,\\s*(\\d+)\\s+(?:packets\\s+)?received",
                 Pattern.CASE_INSENSITIVE);

 /**
  * Allows only letters, digits, '.', '_', ':' and '-', so spaces and '%' zone suffixes are
  * rejected.
  */
 public static final Pattern hostPattern = Pattern.compile("^[0-9A-Za-z._:-]+$");

 /**
  * Returns the trimmed host when it fits hostPattern. null, blank or non-matching input gives
  * null.
  */
 public static String normalizeHost(String host) {
  if (host == null) return null;
  String h = host.trim();
  if (h.isEmpty()) return null;

  if (hostPattern.matcher(h).matches()) {
   return h;
  }
  return null;
 }

 public static void pingAsync(String host, PingCallback cb) {
  // Starts a new thread on each call, and cb runs on that thread. An invalid host, an unreachable
  // result or an exception is reported as (-1, -1). cb may be null.
  new Thread(() -> {
   try {
    String safeHost = normalizeHost(host);
    if (safeHost == null) {
     if (cb != null) cb.onResult(-1, -1);
     return;
    }

    PingResult r = pingHost(safeHost, null);
    if (cb != null) {
     if (r.isReachable()) {
      cb.onResult(r.rttMs, r.lossPercent);
     } else {
      cb.onResult(-1, -1);
     }
    }
   } catch (Throwable t) {
    // If printing or the callback throws, the callback is tried once more and the error is
    // rethrown, ending the thread.
    try {
     t.printStackTrace();
     if (cb != null) cb.onResult(-1, -1);
    } catch (Throwable t2) {
     if (cb != null) cb.onResult(-1, -1);
     throw t2;
    }
   }
  }).start();
 }

 /**
  * Fallback order: the first reachable result, else the last result with any parsed field, else
  * the last IOException rethrown, else all -1. InterruptedException is not caught and stops the
  * loop.
  */
 public static PingResult pingHost(String host, String iface) throws IOException, InterruptedException {
  PingResult last = new PingResult(-1, -1, -1);
  IOException lastErr = null;

  for (String[] cmd : (List<String[]>) buildPingCommands(host, iface)) {
   try {
    PingResult r = runPing(cmd);
    if (r.isReachable()) {
     return r;
    }
 // A result with both fields -1 does not overwrite an earlier partial one.
 if (!(r.rttMs == -1 && r.lossPercent == -1)) {
  last = r;
     }
   } catch (IOException e) {
    // An IOException, for instance from exec when ping6 is absent, moves on to the next command.
    lastErr = e;
   }
  }


  if (last.rttMs == -1 && last.lossPercent == -1) {
   if (lastErr != null) throw lastErr;
   return new PingResult(-1, -1, -1);
  }
  return last;
 }

 // Candidate commands, tried in order.
 public static List buildPingCommands(String host, String iface) {
  // Each command sends one echo with numeric output. The first two variants add a one-second -W
  // wait and the third omits it. A non-null iface adds "-I iface" to every variant.
  List cmds = new ArrayList();
  final int count = 1;
  final int timeoutSec = 1;
  // Any colon selects the IPv6 command set.
  boolean isV6 = host.contains(":");

  if (iface == null) {
   if (isV6) {

    cmds.add(new String[] {"ping", "-6", "-n", "-c", String.valueOf(count), "-W", String.valueOf(timeoutSec), host});

    cmds.add(new String[] {"ping6", "-n", "-c", String.valueOf(count), "-W", String.valueOf(timeoutSec), host});

    cmds.add(new String[] {"ping", "-6", "-n", "-c", String.valueOf(count), host});
   } else {

    cmds.add(new String[] {"ping", "-4", "-n", "-c", String.valueOf(count), "-W", String.valueOf(timeoutSec), host});

    cmds.add(new String[] {"ping", "-n", "-c", String.valueOf(count), "-W", String.valueOf(timeoutSec), host});

    cmds.add(new String[] {"ping", "-4", "-n", "-c", String.valueOf(count), host});
   }
   return cmds;
  }

  if (isV6) {
   cmds.add(new String[] {"ping", "-6", "-n", "-I", iface, "-c", String.valueOf(count), "-W", String.valueOf(timeoutSec), host});
   cmds.add(new String[] {"ping6", "-n", "-I", iface, "-c", String.valueOf(count), "-W", String.valueOf(timeoutSec), host});
   cmds.add(new String[] {"ping", "-6", "-n", "-I", iface, "-c", String.valueOf(count), host});
  } else {
   cmds.add(new String[] {"ping", "-4", "-n", "-I", iface, "-c", String.valueOf(count), "-W", String.valueOf(timeoutSec), host});
   cmds.add(new String[] {"ping", "-n", "-I", iface, "-c", String.valueOf(count), "-W", String.valueOf(timeoutSec), host});
   cmds.add(new String[] {"ping", "-4", "-n", "-I", iface, "-c", String.valueOf(count), host});
  }
  return cmds;
 }

 public static PingResult runPing(String[] cmd) throws IOException, InterruptedException {
  Process process = null;
  BufferedReader stdOut = null;
  BufferedReader stdErr = null;

  try {
   // Waits up to 2.5 s for exit. If the process is still running, it is destroyed and given 200 ms
   // more, and if it still has not exited the result is all -1.
   process = Runtime.getRuntime().exec(cmd);

   if (!waitForExit(process, 2500)) {
    process.destroy();

    if (!waitForExit(process, 200)) {
     return new PingResult(-1, -1, -1);
    }
   }

   stdOut = new BufferedReader(new InputStreamReader(process.getInputStream()));
   stdErr = new BufferedReader(new InputStreamReader(process.getErrorStream()));

   int loss = -1;
   int avgRtt = -1;

   float rttSum = 0;
   int rttCount = 0;
   int tx = -1;
   int rx = -1;

   String line;
   // Every parser runs on every line, and a later match overwrites an earlier one. Per-reply times
   // are summed instead.
   while ((line = stdOut.readLine()) != null) {
    int p = parseLossPercent(line);
    if (p != -1) loss = p;

    int aRtt = parseAvgRtt(line);
    if (aRtt != -1) avgRtt = aRtt;

    Float t = parseTime(line);
    if (t != null) {
     rttSum += t;
     rttCount++;
    }

    int[] cc = parseCounts(line);
    if (cc != null) {
     tx = cc[0];
     rx = cc[1];
    }
   }

   // stderr is drained and discarded.
   while (stdErr.readLine() != null) {
   }

   // exitValue cannot throw here, because waitForExit has already seen the process exit.
   int exit = process.exitValue();

   // Without a summary line, the mean of the per-reply times is used. Example: 12.4 ms rounds to
   // 12.
   if (avgRtt == -1 && rttCount > 0) {
    avgRtt = Math.max(0, Math.round((float) rttSum / rttCount));
   }

   // Example: 1 sent and 0 received gives 100. The result is clamped to 0..100.
   if (loss == -1 && tx > 0 && rx >= 0) {
    int received = rx;
    int sent = tx;
    loss = Math.max(0, Math.min(100, Math.round((sent - received) * 100f / sent)));
   }

   // Last resort, used when only reply times were seen: one reply gives 0%, and more than one
   // would go negative and is clamped to 0.
   if (loss == -1 && rttCount > 0) {
    // one echo request is sent
    loss = Math.max(0, Math.min(100, Math.round((1 - rttCount) * 100f / 1f)));
   }

   return new PingResult(avgRtt, loss, exit);

  } finally {
   // Runs on every exit path: destroys the process and closes all three of its streams and both
   // readers, ignoring close errors.
   if (process != null) {
    process.destroy();
    try {
     process.getInputStream().close();
    } catch (IOException ignored) {
    }
    try {
     process.getErrorStream().close();
    } catch (IOException ignored) {
    }
    try {
     process.getOutputStream().close();
    } catch (IOException ignored) {
    }
   }
   if (stdOut != null) {
    try {
     stdOut.close();
    } catch (IOException ignored) {
    }
   }
   if (stdErr != null) {
    try {
     stdErr.close();
    } catch (IOException ignored) {
    }
   }
  }
 }

 /**
  * Requires "min/avg/max" in any letter case. Example: "rtt min/avg/max/mdev = 1.2/3.6/5.0/0.4 ms"
  * gives 4.
  */
 public static int parseAvgRtt(String line) {
  String lower = line.toLowerCase(Locale.US);
  if (!lower.contains("min/avg/max")) {
   return -1;
  }
  Matcher matcher = rttSummaryPattern.matcher(line);
  if (!matcher.find()) {
   return -1;
  }
  try {
   float avg = Float.parseFloat(matcher.group(2));
   return Math.max(0, Math.round(avg));
  } catch (Exception ex) {
   return -1;
  }
 }

 /**
  * Rounds and clamps to 0..100. Example: "33.3% packet loss" gives 33.
  */
 public static int parseLossPercent(String line) {
  Matcher m = packetLossPattern.matcher(line);
  if (!m.find()) return -1;
  try {
   float v = Float.parseFloat(m.group(1));
   return Math.max(0, Math.min(100, Math.round(v)));
  } catch (Exception ignored) {
   return -1;
  }
 }

 /**
  * Polls at most every 20 ms until exit or the deadline. Returns true on exit and false on
  * timeout, and throws InterruptedException, clearing the interrupt flag, when the thread is
  * interrupted.
  */
 public static boolean waitForExit(Process process, long timeoutMs) throws InterruptedException {
  final long start = System.nanoTime();
  final long deadline = start + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
  while (true) {
   if (Thread.interrupted()) {
    throw new InterruptedException();
   }
   try {
    // Throws IllegalThreadStateException while the process is still running, which serves as the
    // liveness probe.
    process.exitValue();
    return true;
   } catch (IllegalThreadStateException ignored) {
   }
   long remaining = deadline - System.nanoTime();
   if (remaining <= 0) {
    return false;
   }

   long sleep = Math.min(remaining, TimeUnit.MILLISECONDS.toNanos(20));
   TimeUnit.NANOSECONDS.sleep(sleep);
  }
 }

 /**
  * Returns {transmitted, received}, or null when the line does not match or a number overflows
  * int.
  */
 public static int[] parseCounts(String line) {
  Matcher m = packetCountPattern.matcher(line);
  if (!m.find()) return null;
  try {
   int tx = Integer.parseInt(m.group(1));
   int rx = Integer.parseInt(m.group(2));
   return new int[] {tx, rx};
  } catch (Exception ignored) {
   return null;
  }
 }

 /**
  * First time on the line. Example: "time=0.85 ms" gives 0.85. Null when it is absent.
  */
 public static Float parseTime(String line) {
  Matcher m = timePattern.matcher(line);
  if (!m.find()) return null;
  try {
   return Float.parseFloat(m.group(1));
  } catch (Exception ignored) {
   return null;
  }
 }
}
