package unnamed;

/**
 * Another name of ExpireUtils (StateBall's connected duration).
 */
public class TimeUtils extends ExpireUtils {
}
