// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.event.property;

public class StringApplicationPropertySetEvent {
    private final String propertyKey;

    public StringApplicationPropertySetEvent(String propertyKey) {
        this.propertyKey = propertyKey;
    }

    public String getPropertyKey() {
        return propertyKey;
    }
}
