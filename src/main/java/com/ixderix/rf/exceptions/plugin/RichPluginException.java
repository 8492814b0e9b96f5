/*
 * Carries either a ready Msg or one built from an error key and a plugin name.
 */
package com.ixderix.rf.exceptions.plugin;

import com.ixderix.rf.exceptions.MsgException;
import com.ixderix.rf.util.PluginUtils;
import com.ixderix.rf.util.i18n.Msg;

/**
 * Exception indicating a problem with Rich Filters plugin itself.
 */
public class RichPluginException extends MsgException {

    public RichPluginException(Msg errorMessage) {

        super(errorMessage);
    }

    /**
     * PluginUtils.pluginError builds the Msg from both arguments, and the other constructor then
     * stores it.
     */
    public RichPluginException(String pluginErrorKey, Msg pluginName) {

        this(PluginUtils.pluginError(pluginErrorKey, pluginName));
    }
}
