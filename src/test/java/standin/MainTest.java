/*
 * Starts Main on a free port for Jira 10 and then Jira 9. For each, it checks that the licensing
 * helper bean matches the version and that the REST module is registered, and that stop removes
 * the module.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ixderix.rf.helpers.LicensingHelper;
import com.ixderix.rf.helpers.LicensingHelperJira10;
import com.ixderix.rf.helpers.LicensingHelperJira9;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;
import org.springframework.aop.support.AopUtils;

/** The start: the plug-in loads its components and modules on Jira 10 and on Jira 9, and its stop unloads the modules. */
class MainTest {
    @Test
    void loadsOnJira10And9AndStopUnloads() throws Exception {
        for (String version : new String[] {"10.0.0", "9.12.0"}) {
            int port;
            // Port 0 makes the system pick a free port; the socket is closed before Main binds it.
            try (ServerSocket free = new ServerSocket(0)) {
                port = free.getLocalPort();
            }
            Main main = new Main(port, version);
            try {
                // getTargetClass unwraps a Spring proxy so that the implementation class itself is
                // compared.
                assertEquals(version.startsWith("10") ? LicensingHelperJira10.class : LicensingHelperJira9.class,
                        AopUtils.getTargetClass(Host.pluginContext().getBean(LicensingHelper.class)), version);
                assertNotNull(Host.getModuleDescriptor("qrf-rest"), version);
            } finally {
                main.stop();
            }
            assertNull(Host.getModuleDescriptor("qrf-rest"), version);
        }
    }
}
