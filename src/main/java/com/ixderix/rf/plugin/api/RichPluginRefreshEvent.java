package com.ixderix.rf.plugin.api;

/** Event triggered when a rich plugin should reset important plugin state
 * (event, cached data) - in particular, it will cause the rich-plugins module
 * bridge to drop its cached `RichPluginState`.
 * 
 * <p>
 * Rich plugins should subscribe to this inside their module bridge. */
public final class RichPluginRefreshEvent {
    /** Maximum accepted plugin key length. */
    public static final int MAX_PLUGIN_KEY_LENGTH = 4096;

    /**
     * Listeners compare this by exact equality with their own plugin key.
     */
    private final String richPluginKey;

    /** Creates a refresh event for the plugin whose state should be reset.
     * 
     * <p>
     * Plugin's bridge module should subscribe to this event, and validate the key
     * is correct for itself.
     * 
     * @param richPluginKey plugin key that should be refreshed
     * @throws IllegalArgumentException
     *           if the plugin key is longer than {@link #MAX_PLUGIN_KEY_LENGTH} */
    public RichPluginRefreshEvent(final String richPluginKey) {
        // Keys of exactly 4096 characters pass and 4097 fail. A null key fails here with
        // NullPointerException.
        if (richPluginKey.length() > MAX_PLUGIN_KEY_LENGTH) {
            throw new IllegalArgumentException(String.format(
                    "Plugin key length must be at most %d characters, got %d",
                    MAX_PLUGIN_KEY_LENGTH, richPluginKey.length()));
        }
        this.richPluginKey = richPluginKey;
    }

    /** @return the Rich Plugin key that should be refreshed after this event */
    public String getRichPluginKey() {
        return richPluginKey;
    }

    @Override
    public String toString() {
        return "RichPluginRefreshEvent[" + richPluginKey + "]";
    }
}
