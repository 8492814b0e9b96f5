package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** The start: the host starts the plug-in, which serves its REST resources until it is stopped. */
class MainTest {
    @Test
    void startsServesAndStops() throws Exception {
        TestHost host = TestHost.start(false);
        try {
            HttpResponse<String> licence = host.call("GET", "/rich-filters/license-status", "admin", null);
            assertEquals(200, licence.statusCode(), licence.body());
            assertEquals("{\"valid\":false,\"key\":\"license-missing\"}", licence.body());
            HttpResponse<String> types = host.call("GET", "/fields-info/statistic-types", "admin", null);
            assertEquals(200, types.statusCode(), types.body());
            assertTrue(types.body().startsWith("["), types.body());
        } finally {
            host.close();
        }
        assertThrows(IOException.class, () -> host.call("GET", "/rich-filters/license-status", "admin", null));
    }
}
