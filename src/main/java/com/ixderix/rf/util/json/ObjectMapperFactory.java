/*
 * Picks the mapper variant by the host's major version on first request and caches it statically,
 * so later calls return the same instance.
 */
package com.ixderix.rf.util.json;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.util.BuildUtilsInfo;

import org.eclipse.jdt.annotation.Nullable;

public class ObjectMapperFactory {

    static @Nullable QotiObjectMapper mapper = null;

    public static QotiObjectMapper getObjectMapper() {
        if (mapper != null) {
            return mapper;
        }
        BuildUtilsInfo buildUtilsInfo = ComponentAccessor.getOSGiComponentInstanceOfType(BuildUtilsInfo.class);
        int[] versionNumbers = buildUtilsInfo.getVersionNumbers();
        // Example: versions [9, 4, 0] give 9 < 10, so the Jackson 1 mapper; [10, 0, 0] gives the
        // Jackson 2 one.
        if (versionNumbers[0] >= 10) {
            mapper = new FasterXmlObjectMapper();
        }
        else {
            mapper = new CodehausObjectMapper();
        }
        return mapper;
    }

}
