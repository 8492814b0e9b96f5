/*
 * Plugin exception for licence problems. LicenseUtils.licenseError builds its message from the
 * licence error key and the plugin name.
 */
package com.ixderix.rf.exceptions.plugin;

import com.ixderix.rf.util.LicenseUtils;
import com.ixderix.rf.util.i18n.Msg;

public class RichPluginLicenceException extends RichPluginException {

    public RichPluginLicenceException(String licenseErrorKey, Msg pluginName) {

        super(LicenseUtils.licenseError(licenseErrorKey, pluginName));
    }
}
