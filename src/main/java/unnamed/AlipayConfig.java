/*
 * Process-wide payment gateway settings held in non-final public statics, so any code can change
 * them: the endpoint, a public key string and a debug flag that starts false.
 */
package unnamed;

public abstract class AlipayConfig {
    public static String gatewayUrl = "https://mobilegw.alipay.com/mgw.htm";
    public static String alipayPublicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDENksAVqDoz5SMCZq0bsZwE+I3NjrANyTTwUVSf1+ec1PfPB4tiocEpYJFCYju9MIbawR8ivECbUWjpffZq5QllJg+19CB7V5rYGcEnb/M7CS3lFF2sNcRFJUtXUUAqyR3/l7PmpxTwObZ4DLG258dhE2vFlVGXjnuLs+FI2hg4QIDAQAB";
    public static boolean debugEnabled = false;
}
