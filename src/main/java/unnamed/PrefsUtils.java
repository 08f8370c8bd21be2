package unnamed;

/**
 * Another name of SpUtils (ShopFragment): the same store.
 */
public class PrefsUtils extends SpUtils {
}
