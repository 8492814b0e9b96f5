// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.beehive;

import java.util.concurrent.TimeUnit;

public interface ClusterLock {
    boolean tryLock(long time, TimeUnit unit) throws InterruptedException;

    void unlock();

    boolean isHeldByCurrentThread();
}
