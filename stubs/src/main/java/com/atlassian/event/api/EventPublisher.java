// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.event.api;

public interface EventPublisher {
    void publish(Object event);

    void register(Object listener);

    void unregister(Object listener);
}
