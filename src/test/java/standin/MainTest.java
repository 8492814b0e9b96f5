package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/** The start: the host starts the plug-in, which serves its REST resources until it is stopped. */
class MainTest {
    @Test
    void startsServesAndStops() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Main main = new Main(port, "10.0.0");
        String base = "http://127.0.0.1:" + port + "/rest/gadget/1.0";
        try {
            HttpResponse<String> licence = get(base + "/rich-filters/license-status");
            assertEquals(200, licence.statusCode(), licence.body());
            assertEquals("{\"valid\":false,\"key\":\"license-missing\"}", licence.body());
            HttpResponse<String> types = get(base + "/fields-info/statistic-types");
            assertEquals(200, types.statusCode(), types.body());
            assertTrue(types.body().startsWith("["), types.body());
        } finally {
            main.stop();
        }
        assertThrows(IOException.class, () -> get(base + "/rich-filters/license-status"));
    }

    private static HttpResponse<String> get(String url) throws Exception {
        String basic = Base64.getEncoder().encodeToString("admin:x".getBytes(StandardCharsets.UTF_8));
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url))
                .header("Authorization", "Basic " + basic).build(), HttpResponse.BodyHandlers.ofString());
    }
}
