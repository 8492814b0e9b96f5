package standin;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.util.Base64;
import java.util.Optional;

import org.joda.time.DateTime;

import standin.siblings.Sibling;

/**
 * Test support: the stand-in host started on a free port, optionally with a licence manager that
 * answers licensed (it lives among the tests alone), and HTTP calls to the plug-in's REST API.
 */
public final class TestHost implements AutoCloseable {
    public final Main main;
    public final String rest;

    private TestHost(Main main, int port) {
        this.main = main;
        this.rest = "http://127.0.0.1:" + port + "/rest/gadget/1.0";
    }

    public static TestHost start(boolean licensed) throws Exception {
        return start(licensed, Sibling.DEFAULT);
    }

    /** As above, with the sibling plug-ins named as the setting {@code standin.siblings} names them ("": none). */
    public static TestHost start(boolean licensed, String siblings) throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String setting = System.setProperty("standin.siblings", siblings);
        try {
            return new TestHost(licensed ? new Main(port, "10.0.0", licensed()) : new Main(port, "10.0.0"), port);
        } finally {
            if (setting == null) {
                System.clearProperty("standin.siblings");
            } else {
                System.setProperty("standin.siblings", setting);
            }
        }
    }

    /** Sends a request as the user (anonymous if null); body is JSON or null. */
    public HttpResponse<String> call(String method, String path, String user, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(rest + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .header("Content-Type", "application/json");
        if (user != null) {
            request.header("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString((user + ":x").getBytes(StandardCharsets.UTF_8)));
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Sends a request for a page of the host (path from the root, e.g. /secure/...) as the user; form is a form body or null. */
    public HttpResponse<String> page(String method, String path, String user, String form) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(rest.replace("/rest/gadget/1.0", "") + path))
                .method(method, form == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(form))
                .header("Content-Type", "application/x-www-form-urlencoded");
        if (user != null) {
            request.header("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString((user + ":x").getBytes(StandardCharsets.UTF_8)));
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Override
    public void close() {
        main.stop();
    }

    private static PluginLicenseManager licensed() {
        PluginLicense license = new PluginLicense() {
            public boolean isValid() { return true; }
            public Option<LicenseError> getError() { return Option.none(); }
            public Option<DateTime> getExpiryDate() { return Option.none(); }
            public Optional<ZonedDateTime> getExpiryZonedDate() { return Optional.empty(); }
            public Option<String> getSupportEntitlementNumber() { return Option.none(); }
        };
        return () -> Option.some(license);
    }
}
