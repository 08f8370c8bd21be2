/*
 * Checks that a list of rules and a list of domain strings form an acceptable configuration, and
 * returns false at the first problem it finds. Every rule must be enabled, unrestricted and in
 * mode "Unset" or "Plain". Each of a rule's servers needs a non-empty host and port 0 or 53. The
 * given Checker is called only after all of these structural checks pass. It is then asked about
 * each distinct server host and each distinct domain, in the order they were first seen.
 */
package com.galsatro.app.service;

public abstract class ConfigValidator {
    public interface Checker {
        boolean checkServer(String host, boolean listenIpv6);

        boolean checkDomain(String domain);
    }

    public static final class Rule {
        public final java.util.List servers;
        public final String mode;
        public final boolean disabled;
        public final boolean restricted;

        public Rule(java.util.List servers, String mode, boolean disabled, boolean restricted) {
            this.servers = servers;
            this.mode = mode;
            this.disabled = disabled;
            this.restricted = restricted;
        }
    }

    public static final class DnsServer {
        public final String host;
        public final long port;

        public DnsServer(String host, long port) {
            this.host = host;
            this.port = port;
        }
    }

    public static boolean validateRules(java.util.List rules, java.util.List servers, Checker checker) {
        // A null checker, rule list or domain list fails outright rather than throwing.
        if (checker == null || rules == null || servers == null) return false;

        // The LinkedHashSet drops repeated hosts but keeps first-seen order, so checkServer runs
        // once per distinct host.
        java.util.Set<String> serverHosts = new java.util.LinkedHashSet<>();
        for (Object item : rules) {
            Rule rule = (Rule) item;
            if (rule == null || rule.servers == null ||
                    rule.disabled || rule.restricted) return false;
            if (!"Unset".equals(rule.mode) && !"Plain".equals(rule.mode)) return false;
            for (Object serverItem : rule.servers) {
                DnsServer server = (DnsServer) serverItem;
                if (server == null || server.host == null || server.host.isEmpty()
                        || (server.port != 0L && server.port != 53L)) return false;
                serverHosts.add(server.host);
            }
        }
        // This fails when there are no rules or every rule has an empty server list, so at least
        // one host is required.
        if (serverHosts.isEmpty()) return false;

        java.util.Set<String> domains = new java.util.LinkedHashSet<>();
        for (Object item : servers) {
            String domain = (String) item;
            // An empty domain list passes, but one null or empty entry fails the whole call.
            if (domain == null || domain.isEmpty()) return false;
            domains.add(domain);
        }

        for (String host : serverHosts) {
            if (!checker.checkServer(host, host.indexOf(':') >= 0)) return false;
        }
        for (String domain : domains) {
            if (!checker.checkDomain(domain)) return false;
        }
        return true;
    }
}
