package unnamed;

/**
 * Another name of ExpireUtils (HomeFragment).
 */
public class ExpireTimeUtils extends ExpireUtils {
}
