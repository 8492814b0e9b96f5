// Stand-in host internals (not host API): written for the plug-in's calls.
package standin;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

/** The app store's licence manager of a host where the plug-in has no licence. */
public final class Unlicensed implements PluginLicenseManager {
    @Override
    public Option<PluginLicense> getLicense() {
        return Option.none();
    }
}
