package unnamed;

/**
 * Called before UpgradeService builds its notification channel. NotificationChannelFactory
 * creates channels directly, so there is nothing to prepare.
 */
public abstract class NotificationChannelSupport {
    public static void prepare() {
    }
}
