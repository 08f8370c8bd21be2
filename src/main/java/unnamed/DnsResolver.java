package unnamed;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

/**
 * Name resolution for the hotspot relays. The flag each method takes is "IPv6 sharing disabled":
 * while it is set, only IPv4 answers are handed out and AAAA queries are answered locally with
 * no records, so clients fall back to IPv4.
 */
public final class DnsResolver {
    private DnsResolver() {
    }

    /**
     * Every address of the host in resolver order, IPv4 only when ipv4Only is set. Throws
     * UnknownHostException when nothing usable is left.
     */
    public static InetAddress[] resolveAll(String host, boolean ipv4Only) throws UnknownHostException {
        checkHost(host, ipv4Only);
        ArrayList<InetAddress> result = new ArrayList<>();
        for (InetAddress address : InetAddress.getAllByName(host)) {
            if (!ipv4Only || address instanceof Inet4Address) {
                result.add(address);
            }
        }
        if (result.isEmpty()) {
            throw new UnknownHostException(host);
        }
        return result.toArray(new InetAddress[0]);
    }

    /**
     * An empty host, or an IPv6 literal while IPv6 is disabled, is refused before any lookup.
     */
    public static void checkHost(String host, boolean ipv4Only) throws UnknownHostException {
        if (host == null || host.trim().isEmpty()) {
            throw new UnknownHostException("empty host");
        }
        if (ipv4Only && host.indexOf(':') >= 0) {
            throw new UnknownHostException("IPv6 sharing disabled: " + host);
        }
    }

    /**
     * Returns a reply for a DNS query that is answered here, or null when it has to go upstream.
     * Only a single-question AAAA query while IPv6 is disabled is answered: the reply copies the
     * header and question and carries no records (NOERROR).
     */
    public static byte[] resolveLocally(byte[] query, boolean ipv4Only) {
        if (!ipv4Only || query == null || query.length < 12 || (query[2] & 0x80) != 0) {
            return null;
        }
        int questions = ((query[4] & 0xFF) << 8) | (query[5] & 0xFF);
        if (questions != 1) {
            return null;
        }
        int offset = 12;
        // Labels end at a zero byte; compression pointers cannot appear in a question.
        while (offset < query.length && query[offset] != 0) {
            offset += (query[offset] & 0xFF) + 1;
        }
        int questionEnd = offset + 5;
        if (questionEnd > query.length) {
            return null;
        }
        int type = ((query[offset + 1] & 0xFF) << 8) | (query[offset + 2] & 0xFF);
        if (type != 28) {
            return null;
        }
        byte[] reply = new byte[questionEnd];
        System.arraycopy(query, 0, reply, 0, questionEnd);
        // QR=1 and RD kept from the query; RA=1, RCODE=0; no answer, authority or additional records.
        reply[2] = (byte) (0x80 | (query[2] & 0x01));
        reply[3] = (byte) 0x80;
        for (int i = 6; i < 12; i++) {
            reply[i] = 0;
        }
        return reply;
    }
}
