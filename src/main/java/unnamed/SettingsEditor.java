package unnamed;

/**
 * Chainable settings editor; changes are applied by {@link #commit()}.
 *
 */
public interface SettingsEditor {
	/**
	 * Keys are resource ids; each edit returns this so calls can be chained before commit.
	 */
	public SettingsEditor putFloat(int resourceId, float value);
	public SettingsEditor clearKey(int resourceId);
	public SettingsEditor removeKey(int resourceId);
	public void commit();
}
