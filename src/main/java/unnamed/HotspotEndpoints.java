/*
 * Resolves the host and SOCKS port of a hotspot proxy. The host comes from HotspotPrefs.
 * discoverEndpoint then probes discovery ports over TCP for a one-line JSON reply that gives the
 * SOCKS port, gateway IP and IPv6 support. Discovered ports are cached in the default
 * SharedPreferences, keyed by host and identifier, so later rounds try the saved port first.
 * Callers get an EndpointState whose valid flag tells whether host and port are usable. Resolution
 * blocks on socket I/O and sleeps between rounds.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.galsatro.app.hotspot.DiscoveryServer;
import com.galsatro.app.hotspot.HotspotPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;

import org.json.JSONObject;

public abstract class HotspotEndpoints {
 /**
  * Result of one successful probe. ipv6Supported is null when the reply held no boolean for it.
  */
 public static final class DiscoveredEndpoint {
  public final Boolean ipv6Supported;
  public final int discoveryPort;
  public final int socksPort;
  public final String gatewayIp;

  public DiscoveredEndpoint(int discoveryPort, int socksPort, String gatewayIp, Boolean ipv6Supported) {
   this.ipv6Supported = ipv6Supported;
   this.discoveryPort = discoveryPort;
   this.socksPort = socksPort;
   this.gatewayIp = gatewayIp;
  }
 }

 /**
  * Outcome of resolution. The constructor trims the host, turning null into "", and zeroes any
  * port outside 1..65535 before valid is computed.
  */
 public static final class EndpointState {
  public final Boolean ipv6Supported;
  public final String host;
  public final int port;
  public final boolean discovered;
  public final int discoveryPort;
  public final boolean fallback;
  /** A host and a port: an endpoint to connect to. */
  public final boolean valid;

  public EndpointState(String host, int port, boolean discovered, int discoveryPort) {
   this(host, port, discovered, discoveryPort, false, null);
  }

  public EndpointState(String host, int port, boolean discovered, int discoveryPort, boolean fallback) {
   this(host, port, discovered, discoveryPort, fallback, null);
  }

  public EndpointState(String host, int port, boolean discovered, int discoveryPort, boolean fallback, Boolean ipv6Supported) {
   this.ipv6Supported = ipv6Supported;
   this.host = trimHost(host);
   this.port = sanitizePort(port);
   this.discovered = discovered;
   this.discoveryPort = discoveryPort;
   this.fallback = fallback;
   this.valid = !this.host.isEmpty() && this.port > 0;
  }
 }

 /**
  * Same as resolveEndpointFull with the default-endpoint fallback turned off.
  */
 public static EndpointState resolveEndpoint(Context context, boolean transparent, String defaultHost, int defaultPort) {
  return resolveEndpointFull(context, transparent, defaultHost, defaultPort, false);
 }

 /**
  * In transparent mode the host is the stored default and the port comes only from discovery, with
  * an optional fallback to defaultHost and defaultPort. Otherwise the host comes from getHostFor
  * and the port is the clamped defaultPort.
  */
 public static EndpointState resolveEndpointFull(Context context, boolean transparent, String defaultHost, int defaultPort, boolean allowDefaultEndpointFallback) {
  Context appContext = context.getApplicationContext();
  String base = transparent ? HotspotPrefs.getDefaultHost(appContext) : HotspotPrefs.getHostFor(appContext, defaultHost);

  // When the fallback is allowed, an empty stored default host is replaced by the trimmed
  // defaultHost.
  if (transparent && TextUtils.isEmpty(base) && allowDefaultEndpointFallback) {
   base = trimText(defaultHost);
  }
  if (TextUtils.isEmpty(base)) {
   // No host means an invalid state with an empty host and port 0.
   return new EndpointState("", 0, false, 0);
  }
  if (!transparent) {

   // Discovery still runs here and may take seconds, but it only supplies ipv6Supported, and only
   // when its SOCKS port equals defaultPort. For example, defaultPort 1080 with a discovered 1081
   // gives null.
   DiscoveredEndpoint discovered = discoverEndpoint(appContext, base);
   return new EndpointState(base, clampPort(defaultPort), false, 0, false,
           discovered != null && discovered.socksPort == defaultPort ? discovered.ipv6Supported : null);
  }


  DiscoveredEndpoint discovered = discoverEndpoint(appContext, base);
  if (discovered != null && discovered.socksPort > 0) {
   // Caches both ports so the next discovery for this host tries this discovery port first.
   saveEndpoint(appContext, base, discovered.discoveryPort, discovered.socksPort);
   return new EndpointState(base, discovered.socksPort, true, discovered.discoveryPort, false, discovered.ipv6Supported);
  }


  // Fallback state: fallback is true and discovered is false. A defaultHost that is empty, or that
  // HotspotPreferences.isBlank accepts, is replaced by base.
  if (allowDefaultEndpointFallback && isValidPort(defaultPort)) {
   String fallbackHost = trimText(defaultHost);
   if (TextUtils.isEmpty(fallbackHost) || HotspotPreferences.isBlank(fallbackHost)) {
    fallbackHost = base;
   }
   if (!TextUtils.isEmpty(fallbackHost)) {
    return new EndpointState(fallbackHost, defaultPort, false, 0, true);
   }
  }

  // Discovery failed and no fallback applied: valid is false, but host still carries base.
  return new EndpointState(base, 0, false, 0);
 }

 /**
  * Always runs discovery on the host from getHostFor and prefers the reply's gatewayIp as host.
  * Unlike resolveEndpointFull, it returns an empty invalid state when discovery fails.
  */
 public static EndpointState refreshEndpoint(Context context, String defaultHost) {
  Context appContext = context.getApplicationContext();
  String base = HotspotPrefs.getHostFor(appContext, defaultHost);
  if (TextUtils.isEmpty(base)) {
   return new EndpointState("", 0, false, 0);
  }
  DiscoveredEndpoint discovered = discoverEndpoint(appContext, base);
  if (discovered == null || discovered.socksPort <= 0) {
   return new EndpointState("", 0, false, 0);
  }
  // A gatewayIp that trims to empty falls back to the probed base host. The cache stays keyed by
  // base.
  String resolvedHost = trimText(discovered.gatewayIp);
  if (TextUtils.isEmpty(resolvedHost)) {
   resolvedHost = base;
  }
  saveEndpoint(appContext, base, discovered.discoveryPort, discovered.socksPort);
  return new EndpointState(resolvedHost, discovered.socksPort, true, discovered.discoveryPort, false, discovered.ipv6Supported);
 }

 // Tries the saved discovery port first, then the known ones, up to three rounds.
 public static DiscoveredEndpoint discoverEndpoint(Context context, String hotspotIp) {
  // Returns the first probe whose SOCKS port is positive, or null. In the worst case this is three
  // rounds of probes, each allowing 180 ms to connect and 3.5 s per read, plus two 180 ms pauses.
  for (int attempt = 0; attempt < 3; attempt++) {
   Integer savedDiscoveryPort = loadDiscoveryPort(context, hotspotIp);
   // Insertion order puts the saved port first. The set drops a saved port that also appears in
   // DiscoveryServer.discoveryPorts, so no port is probed twice in a round.
   LinkedHashSet<Integer> candidates = new LinkedHashSet<Integer>();
   if (savedDiscoveryPort != null && savedDiscoveryPort > 0) {
    candidates.add(savedDiscoveryPort);
   }
   for (int port : DiscoveryServer.discoveryPorts) {
    candidates.add(port);
   }
   for (int discoveryPort : candidates) {
    DiscoveredEndpoint endpoint = probeEndpoint(hotspotIp, discoveryPort);
    if (endpoint != null && endpoint.socksPort > 0) {
     return endpoint;
    }
   }
   // There is no pause after the final round.
   if (attempt < 2) {
    SystemClock.sleep(180L);
   }
  }
  return null;
 }

 /**
  * Accepts only a reply that is a JSON object with success true and socksPort in 1..65535. Any
  * exception, such as a refused connection, a timeout or malformed JSON, yields null.
  */
 public static DiscoveredEndpoint probeEndpoint(String hotspotIp, int discoveryPort) {
  try (Socket socket = new Socket()) {
   socket.connect(new InetSocketAddress(hotspotIp, discoveryPort), 180);
   socket.setSoTimeout(3500);
   String response = readResponse(socket.getInputStream());
   if (TextUtils.isEmpty(response)) {
    return null;
   }
   JSONObject json = new JSONObject(response);
   if (!json.optBoolean("success", false)) {
    return null;
   }
   int socksPort = json.optInt("socksPort", 0);
   if (!isValidPort(socksPort)) {
    return null;
   }
   String gatewayIp = trimText(json.optString("gatewayIp", hotspotIp));
   // Checking opt first means a missing or non-boolean value gives null, not the false that
   // optBoolean alone would return.
   Boolean ipv6Supported = json.opt("ipv6Supported") instanceof Boolean
           ? json.optBoolean("ipv6Supported")
           : null;
   return new DiscoveredEndpoint(discoveryPort, socksPort, gatewayIp, ipv6Supported);
  } catch (Throwable ignored) {
   return null;
  }
 }

 // Reads up to the first newline, stopping once at least 512 bytes are read.
 public static String readResponse(InputStream inputStream) throws IOException {
  // The newline itself and any bytes after it in the same chunk are dropped, and the rest is
  // decoded as UTF-8 and trimmed. Example: with no newline, 128-byte chunks stop after the fourth,
  // at 512 bytes.
  ByteArrayOutputStream buffer = new ByteArrayOutputStream();
  byte[] chunk = new byte[128];
  int total = 0;
  while (true) {
   int read = inputStream.read(chunk);
   if (read == -1) {
    break;
   }
   if (read <= 0) {
    continue;
   }
   boolean readNewline = false;
   for (int i = 0; i < read; i++) {
    if (chunk[i] == '\n') {
     readNewline = true;
     // Shortens the count to the bytes before the newline.
     read = i;
     break;
    }
   }
   buffer.write(chunk, 0, read);
   total += read;
   if (readNewline || total >= 512) {
    break;
   }
  }
  return buffer.toString(StandardCharsets.UTF_8.name()).trim();
 }

 public static void saveEndpoint(Context context, String hotspotIp, int discoveryPort, int socksPort) {
  // A port is written only when usable: a positive discovery port, or a SOCKS port in 1..65535.
  // When neither is usable, nothing is edited. apply writes asynchronously.
  if (discoveryPort <= 0 && !isValidPort(socksPort)) {
   return;
  }
  android.content.SharedPreferences.Editor editor = prefs(context).edit();
  if (discoveryPort > 0) {
   editor.putInt(discoveryPortKey(context, hotspotIp), discoveryPort);
  }
  if (isValidPort(socksPort)) {
   editor.putInt(socksPortKey(context, hotspotIp), socksPort);
  }
  editor.apply();
 }

 public static Integer loadDiscoveryPort(Context context, String hotspotIp) {
  int value = prefs(context).getInt(discoveryPortKey(context, hotspotIp), 0);
  // A stored 0 and a missing key both come back as null.
  return value > 0 ? value : null;
 }

 public static String discoveryPortKey(Context context, String hotspotIp) {
  return "hotspot_endpoint_discovery_port_" + endpointKeySuffix(context, hotspotIp);
 }

 public static String socksPortKey(Context context, String hotspotIp) {
  return "hotspot_endpoint_socks_port_" + endpointKeySuffix(context, hotspotIp);
 }

 public static String endpointKeySuffix(Context context, String hotspotIp) {
  String identifier = HotspotPrefs.getIdentifier(context);
  return sanitizeKeyPart(hotspotIp) + "_" + sanitizeKeyPart(identifier);
 }

 public static String sanitizeKeyPart(String value) {
  // Characters other than letters, digits, '_', '.' and '-' become '_', so IPv6 colons also turn
  // into '_'. null becomes "".
  return trimText(value).replaceAll("[^A-Za-z0-9_.-]", "_");
 }

 public static String trimHost(String host) {
  return trimText(host);
 }

 public static int sanitizePort(int port) {
  return clampPort(port);
 }

 public static String trimText(String value) {
  return value == null ? "" : value.trim();
 }

 public static int clampPort(int port) {
  // Example: 70000 and -1 both become 0, while 1080 is kept.
  return port > 0 && port <= 65535 ? port : 0;
 }

 public static boolean isValidPort(int port) {
  return port > 0 && port <= 65535;
 }

 public static SharedPreferences prefs(Context context) {
  // The application's default SharedPreferences, where cached ports live.
  return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
 }
}
