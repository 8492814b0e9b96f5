// Stand-in host internals (not host API): written for the plug-in's calls.
package standin;

import com.atlassian.beehive.ClusterLock;
import com.atlassian.beehive.ClusterLockService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/** Cluster locks of a one-node cluster: one reentrant lock per name. */
public final class Locks implements ClusterLockService {
    /**
     * A JVM-local ReentrantLock per name: it excludes only threads of this process, never other
     * cluster nodes as the host's locks do.
     */
    private final Map<String, ClusterLock> locks = new ConcurrentHashMap<>();

    @Override
    public ClusterLock getLockForName(String lockName) {
        return locks.computeIfAbsent(lockName, name -> {
            ReentrantLock lock = new ReentrantLock();
            return new ClusterLock() {
                @Override
                public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
                    return lock.tryLock(time, unit);
                }

                @Override
                public void unlock() {
                    lock.unlock();
                }

                @Override
                public boolean isHeldByCurrentThread() {
                    return lock.isHeldByCurrentThread();
                }
            };
        });
    }
}
