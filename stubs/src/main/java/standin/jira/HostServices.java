// Stand-in host internals (not host API): written for the plug-in's calls.
package standin.jira;

import com.atlassian.jira.component.ComponentAccessor;

import java.math.BigDecimal;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import standin.data.JiraData;

/**
 * Builds the user, permission, sharing, i18n, date, time-tracking, dashboard and plain host
 * services over the loaded data, and registers them with {@link ComponentAccessor}.
 */
public final class HostServices {
    public final AppProperties properties;
    public final I18n i18n;
    public final Auth auth;
    public final Users users;
    public final Permissions permissions;
    public final Sharing sharing;
    public final DateTimes dateTimes;
    public final TimeTracking timeTracking;
    public final Dashboards dashboards;
    public final PlainServices plain;

    /** @param version host version, e.g. "10.0.0"; @param baseUrl the URL the host is served at */
    public HostServices(JiraData data, String version, String baseUrl) {
        properties = new AppProperties(version);
        properties.set("jira.baseurl", baseUrl);
        i18n = new I18n(Locale.ENGLISH);
        auth = new Auth(i18n, Locale.ENGLISH);
        users = new Users(data);
        permissions = new Permissions(users);
        sharing = new Sharing(users);
        dateTimes = new DateTimes(ZoneId.systemDefault(), Locale.ENGLISH);
        timeTracking = new TimeTracking(BigDecimal.valueOf(8), BigDecimal.valueOf(5));
        dashboards = new Dashboards(sharing);
        plain = new PlainServices(properties, properties);
        all().forEach(HostServices::register);
    }

    /** Every service object, e.g. for the parent Spring context. */
    public List<Object> all() {
        return List.of(properties, i18n, auth, users, permissions, sharing, dateTimes, timeTracking, dashboards, plain);
    }

    /** Registers the component with {@link ComponentAccessor} under every interface it implements. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void register(Object component) {
        List<Class<?>> types = new ArrayList<>(List.of(component.getClass().getInterfaces()));
        for (int i = 0; i < types.size(); i++) {
            ComponentAccessor.register((Class) types.get(i), component);
            types.addAll(List.of(types.get(i).getInterfaces()));
        }
    }
}
