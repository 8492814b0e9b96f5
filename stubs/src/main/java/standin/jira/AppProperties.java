// Stand-in host internals (not host API): written for the plug-in's calls.
package standin.jira;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.util.BuildUtilsInfo;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Host settings in a map (e.g. "jira.baseurl"), and the host version, e.g. "10.0.0". */
public final class AppProperties implements ApplicationProperties, BuildUtilsInfo {
    private final Map<String, String> values = new ConcurrentHashMap<>();
    private final String version;

    public AppProperties(String version) {
        this.version = version;
    }

    /** Sets a property; null removes it. */
    public void set(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public String getString(String key) {
        return values.get(key);
    }

    @Override
    public String getDefaultBackedString(String key) {
        return values.get(key);
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public int[] getVersionNumbers() {
        return Arrays.stream(version.split("\\.")).mapToInt(Integer::parseInt).toArray();
    }

    @Override
    public String getBuildInformation() {
        return version;
    }
}
