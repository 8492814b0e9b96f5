// Stand-in host internals (not host API): written for the plug-in's calls.
package standin;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutItem;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutManager;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.jql.util.JqlStringSupport;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.ExecutingHttpRequest;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.webresource.api.data.WebResourceDataProvider;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import webwork.action.PrepareAction;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * The host's {@code /secure} pages. The filters of the registered {@code servlet-filter} modules run in front of
 * the requests on their url-patterns. Then {@code /secure/<alias>[!<command>].jspa} runs the web action of a
 * registered {@code webwork1} module: its {@code roles-required} ("admin": the administer permission, any other:
 * a signed-in user), prepare, the request parameters through its setters, the command's supported methods and XSRF
 * check ({@code atl_token}, one per user), the command, then its view rendered with Velocity ({@code $action},
 * {@code $i18n}, {@code $atl_token}) and the data of the web-resource contexts it required written into the page.
 * Under {@code /secure/views/bulkedit/} is the host's bulk-edit page: the session's search request and the user's
 * columns. Sessions follow the {@code JSESSIONID} cookie.
 */
final class Actions implements HttpHandler {
    private static final Logger log = LoggerFactory.getLogger(Actions.class);
    private static final Pattern ACTION = Pattern.compile("/secure/([^/!]+)(?:!([^/]+))?\\.jspa");
    private static final String SEARCH = "jira.issue.navigator.search.request";
    private final Map<String, Map<String, Object>> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final VelocityEngine velocity = new VelocityEngine();

    private record Page(int status, String location, String body) {
    }

    Actions() {
        velocity.setProperty(RuntimeConstants.RESOURCE_LOADERS, "class");
        velocity.setProperty("resource.loader.class.class", ClasspathResourceLoader.class.getName());
        velocity.init();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parameters(exchange);
        Host.signIn(Host.basicUser(exchange.getRequestHeaders().getFirst("Authorization")));
        HttpServletRequest request = request(exchange, params);
        ExecutingHttpRequest.set(request);
        Page[] page = new Page[1];
        try {
            FilterChain chain = (req, res) -> {
                try {
                    page[0] = dispatch(path, exchange.getRequestMethod(), params, request);
                } catch (Exception e) {
                    throw new ServletException(e);
                }
            };
            // Filters run in the order their modules are registered, with the first one outermost.
            // The host instead orders servlet-filter modules by their location and weight
            // attributes, which are ignored here.
            List<Filter> filters = filters(path);
            for (int i = filters.size() - 1; i >= 0; i--) {
                Filter filter = filters.get(i);
                FilterChain next = chain;
                chain = (req, res) -> filter.doFilter(req, res, next);
            }
            // Each filter gets a null response here, whereas a servlet container gives every
            // filter a real ServletResponse. A filter that writes to or wraps the response
            // therefore fails, and the request ends in the 500 page.
            chain.doFilter(request, null);
        } catch (Exception e) {
            log.warn("Failed: {} {}", exchange.getRequestMethod(), path, e);
            page[0] = new Page(500, null, html("Error", StringEscapeUtils.escapeHtml4(String.valueOf(e))));
        } finally {
            ComponentAccessor.getComponent(WebResources.class).takeRequiredContexts();
            ExecutingHttpRequest.set(null);
            Host.signIn(null);
        }
        Page answer = page[0] != null ? page[0] : new Page(200, null, "");
        byte[] body = answer.body().getBytes(UTF_8);
        if (answer.location() != null) {
            exchange.getResponseHeaders().set("Location", answer.location());
        }
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(answer.status(), body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Page dispatch(String path, String method, Map<String, String> params, HttpServletRequest request) throws Exception {
        Matcher matcher = ACTION.matcher(path);
        Element action = matcher.matches() ? element("webwork1", "action", "alias", matcher.group(1)) : null;
        if (action == null) {
            return path.startsWith("/secure/views/bulkedit/") ? bulkEdit(request) : new Page(404, null, html("Not found", path));
        }
        ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        for (String role : action.getAttribute("roles-required").split(",")) {
            boolean has = "admin".equals(role.trim()) ? ComponentAccessor.getComponent(GlobalPermissionManager.class)
                    .hasPermission(GlobalPermissionKey.ADMINISTER, user) : role.isBlank() || user != null;
            if (!has) {
                return violation(user);
            }
        }
        JiraWebActionSupport instance = (JiraWebActionSupport) create(action.getAttribute("name"));
        if (instance instanceof PrepareAction) {
            ((PrepareAction) instance).prepare();
        }
        for (Map.Entry<String, String> param : params.entrySet()) {
            for (Method setter : instance.getClass().getMethods()) {
                if (setter.getName().equals("set" + capitalized(param.getKey())) && setter.getParameterCount() == 1
                        && setter.getParameterTypes()[0] == String.class) {
                    setter.invoke(instance, param.getValue());
                }
            }
        }
        String command = matcher.group(2);
        // The SupportedMethods and RequiresXsrfCheck annotations are checked only when a !command
        // is named. With no command nothing is checked here, whereas the host also checks the
        // annotations of doExecute, the method a plain request runs.
        if (command != null) {
            Method run;
            try {
                run = instance.getClass().getMethod("do" + capitalized(command));
            } catch (NoSuchMethodException e) {
                return new Page(404, null, html("Not found", "No command " + StringEscapeUtils.escapeHtml4(command)));
            }
            SupportedMethods supported = run.getAnnotation(SupportedMethods.class);
            if (supported != null && Arrays.stream(supported.value()).noneMatch(m -> m.name().equals(method))) {
                return new Page(405, null, html("Method not allowed", method + " is not allowed here."));
            }
            if (run.isAnnotationPresent(RequiresXsrfCheck.class) && !token(user).equals(params.get("atl_token"))) {
                return new Page(403, null, html("XSRF security token missing", "The form's security token is missing or wrong."));
            }
        }
        instance.setCommand(command);
        String result = instance.execute();
        if (instance.getRedirectUrl() != null) {
            return new Page(302, instance.getRedirectUrl(), "");
        }
        if ("permissionviolation".equals(result)) {
            Page violation = violation(user);
            return new Page(violation.status(), null, withPageData(violation.body()));
        }
        String template = children(action, "view").stream().filter(v -> v.getAttribute("name").equals(result))
                .map(v -> v.getTextContent().trim()).findFirst()
                .orElseThrow(() -> new IllegalStateException("No view " + result + " for action " + matcher.group(1)));
        VelocityContext context = new VelocityContext();
        context.put("action", instance);
        context.put("i18n", ComponentAccessor.getJiraAuthenticationContext().getI18nHelper());
        context.put("atl_token", token(user));
        StringWriter out = new StringWriter();
        velocity.getTemplate(template, "UTF-8").merge(context, out);
        return new Page(200, null, withPageData(out.toString()));
    }

    /**
     * The page with the data of the data providers of the web resources in the contexts required on it, and of
     * their dependencies, written as the host writes page data.
     */
    private static String withPageData(String html) throws Exception {
        Set<String> contexts = ComponentAccessor.getComponent(WebResources.class).takeRequiredContexts();
        Deque<String> keys = new ArrayDeque<>();
        for (Module module : Host.modules()) {
            if ("web-resource".equals(module.element.getTagName())
                    && children(module.element, "context").stream().anyMatch(c -> contexts.contains(c.getTextContent().trim()))) {
                keys.add(module.getCompleteKey());
            }
        }
        ObjectMapper json = new ObjectMapper();
        StringBuilder data = new StringBuilder();
        Set<String> seen = new HashSet<>();
        while (!keys.isEmpty()) {
            String key = keys.poll();
            for (Module module : Host.modules()) {
                if (module.getCompleteKey().equals(key) && seen.add(key)) {
                    children(module.element, "dependency").forEach(d -> keys.add(d.getTextContent().trim()));
                    for (Element provider : children(module.element, "data")) {
                        StringWriter value = new StringWriter();
                        ((WebResourceDataProvider) create(provider.getAttribute("class"))).get().write(value);
                        data.append("WRM._unparsedData[").append(json.writeValueAsString(key + "." + provider.getAttribute("key")))
                                .append("]=").append(json.writeValueAsString(value.toString()).replace("</", "<\\/")).append(";\n");
                    }
                }
            }
        }
        if (data.length() == 0) {
            return html;
        }
        String script = "<script>window.WRM=window.WRM||{};WRM._unparsedData=WRM._unparsedData||{};\n" + data + "</script>\n";
        int head = html.indexOf("</head>");
        return head < 0 ? script + html : html.substring(0, head) + script + html.substring(head);
    }

    /** The host's bulk-edit page: the search request of the session and the user's columns. */
    private static Page bulkEdit(HttpServletRequest request) throws Exception {
        ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        if (user == null) {
            return violation(null);
        }
        HttpSession session = request.getSession(false);
        SearchRequest search = session == null ? null : (SearchRequest) session.getAttribute(SEARCH);
        StringBuilder body = new StringBuilder("<p id=\"search\">")
                .append(search == null ? "" : StringEscapeUtils.escapeHtml4(JqlStringSupport.INSTANCE.generateJqlString(search.getQuery()))).append("</p>\n<ol id=\"columns\">");
        for (ColumnLayoutItem column : ComponentAccessor.getComponent(ColumnLayoutManager.class).getColumnLayout(user, search)
                .getColumnLayoutItems()) {
            body.append("<li>").append(StringEscapeUtils.escapeHtml4(column.getNavigableField().getId())).append("</li>");
        }
        return new Page(200, null, html("Bulk edit", body.append("</ol>").toString()));
    }

    private static Page violation(ApplicationUser user) {
        return new Page(user == null ? 401 : 403, null, html("Permission violation", "You do not have permission to see this page."));
    }

    private static String html(String title, String body) {
        return "<html>\n<head><title>" + title + "</title></head>\n<body>\n<h1>" + title + "</h1>\n" + body + "\n</body>\n</html>\n";
    }

    private String token(ApplicationUser user) {
        return tokens.computeIfAbsent(user == null ? "" : user.getKey(), k -> UUID.randomUUID().toString());
    }

    /** The filters of the registered servlet-filter modules with a url-pattern matching the path. */
    private static List<Filter> filters(String path) {
        List<Filter> filters = new ArrayList<>();
        for (Module module : Host.modules()) {
            if ("servlet-filter".equals(module.element.getTagName()) && children(module.element, "url-pattern").stream()
                    .map(p -> p.getTextContent().trim())
                    .anyMatch(p -> p.endsWith("/*") ? (path + "/").startsWith(p.substring(0, p.length() - 1))
                            : p.startsWith("*.") ? path.endsWith(p.substring(1)) : p.equals(path))) {
                filters.add((Filter) module.getModule());
            }
        }
        return filters;
    }

    /** The first {@code <tag attribute=value>} in a registered module of the type. */
    private static Element element(String type, String tag, String attribute, String value) {
        for (Module module : Host.modules()) {
            if (type.equals(module.element.getTagName())) {
                var nodes = module.element.getElementsByTagName(tag);
                for (int i = 0; i < nodes.getLength(); i++) {
                    if (value.equals(((Element) nodes.item(i)).getAttribute(attribute))) {
                        return (Element) nodes.item(i);
                    }
                }
            }
        }
        return null;
    }

    private static List<Element> children(Element element, String tag) {
        List<Element> found = new ArrayList<>();
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && tag.equals(n.getNodeName())) {
                found.add((Element) n);
            }
        }
        return found;
    }

    private static Object create(String className) {
        return Host.create(Host.load(className));
    }

    private static String capitalized(String name) {
        return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    /** The query's parameters, then a form body's; the first value of a name counts. */
    private static Map<String, String> parameters(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String form = type != null && type.startsWith("application/x-www-form-urlencoded")
                ? new String(exchange.getRequestBody().readAllBytes(), UTF_8) : null;
        for (String query : new String[] {exchange.getRequestURI().getRawQuery(), form}) {
            for (String pair : query == null ? new String[0] : query.split("&")) {
                int eq = pair.indexOf('=');
                if (!pair.isEmpty()) {
                    params.putIfAbsent(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
                }
            }
        }
        return params;
    }

    /** The host's request of the exchange, with its parameters and its session. */
    private HttpServletRequest request(HttpExchange exchange, Map<String, String> params) {
        HttpServletRequest base = Host.servletRequest(exchange);
        String[] session = {null};
        return (HttpServletRequest) Proxy.newProxyInstance(Actions.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getParameter":
                            return params.get((String) args[0]);
                        case "getSession":
                            return session(exchange, args == null || (Boolean) args[0], session);
                        default:
                            try {
                                return method.invoke(base, args);
                            } catch (InvocationTargetException e) {
                                throw e.getCause();
                            }
                    }
                });
    }

    /** The request's session (its id kept in the holder): the JSESSIONID cookie's, a new one (and cookie) if asked to. */
    private HttpSession session(HttpExchange exchange, boolean create, String[] holder) {
        String id = holder[0];
        for (String cookies : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : cookies.split(";")) {
                if (id == null && cookie.trim().startsWith("JSESSIONID=") && sessions.containsKey(cookie.trim().substring(11))) {
                    id = cookie.trim().substring(11);
                }
            }
        }
        if (id == null) {
            if (!create) {
                return null;
            }
            id = UUID.randomUUID().toString();
            sessions.put(id, Collections.synchronizedMap(new HashMap<>()));
            exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/; HttpOnly");
        }
        holder[0] = id;
        Map<String, Object> attributes = sessions.get(id);
        // Only getAttribute and setAttribute work on this session; every other HttpSession method
        // throws UnsupportedOperationException. A servlet container's session also supports getId,
        // removeAttribute, invalidate and the rest.
        return (HttpSession) Proxy.newProxyInstance(Actions.class.getClassLoader(), new Class<?>[] {HttpSession.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getAttribute":
                            return attributes.get(args[0]);
                        case "setAttribute":
                            attributes.put((String) args[0], args[1]);
                            return null;
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }
}
