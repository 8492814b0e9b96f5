// Stand-in for a sibling plug-in (not the real one): written from the plug-in's calls, called members only.
package standin.siblings;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.index.indexers.impl.CustomFieldIndexer;
import com.atlassian.jira.issue.search.searchers.information.SearcherInformation;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.Named;
import com.atlassian.query.operand.FunctionOperand;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operator.Operator;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.fasterxml.jackson.databind.JsonNode;
import com.ixderix.rf.plugin.rfsdd.ServiceDeskDashboardsBridge;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.MatchNoDocsQuery;
import org.apache.lucene.search.Query;

import standin.data.JiraData;
import standin.index.ClauseSearcher;
import standin.index.IssueIndexes;

import static standin.index.IssueIndexes.millis;
import static standin.index.IssueIndexes.term;

/**
 * The service desk with its dashboards plug-in, from the data file's "serviceDesk" part: the service desk's
 * fields (SLA, request type, organizations, request participants, satisfaction) and the plug-in's SLA index
 * field, their values on the issues, their terms in the issue index, and the parameters the plug-in hands the
 * bridge through its SLA index field type. Times in the file are hours, dates local.
 */
public final class ServiceDesk extends Sibling {
    private static final String TYPES = "com.atlassian.servicedesk:";
    private static final String SLA = TYPES + "sd-sla";
    private static final String REQUEST_TYPE = TYPES + "sd-request-type";
    private static final String ORGANIZATIONS = TYPES + "sd-organizations";
    private static final String PARTICIPANTS = TYPES + "sd-request-participants";
    private static final String FEEDBACK = TYPES + "sd-request-feedback";
    private static final String SEARCHER = "-searcher";
    /** An SLA's index fields: prefix, the SLA field's numeric id, suffix. */
    private static final String SLA_PREFIX = "sla_", MET = "_done_met", ELAPSED = "_done_elapsed", STOP = "_done_stop";
    /** The JQL function on the SLA index field: the SLA's stop time, of the SLA field id and a date-time. */
    private static final String STOP_FUNCTION = "slaStopTime";

    private final List<CustomField> fields = new ArrayList<>();
    private final Map<String, Map<String, String>> requestTypes = new HashMap<>();
    private final Map<Integer, String> organizations = new HashMap<>();
    private final CustomField indexField;

    public ServiceDesk(JiraData data, PluginLicenseManager licences) {
        super(ServiceDeskDashboardsBridge.RFSDD_PLUGIN_KEY, "Service desk dashboards", "1.0.0");
        JsonNode part = data.serviceDesk;
        Map<String, Object> parameters = new HashMap<>();
        CustomFieldType<?, ?> indexType = addFieldType(ServiceDeskDashboardsBridge.INDEX_FIELD_TYPE_COMPLETE_KEY, () -> parameters);
        for (JsonNode f : part.path("fields")) {
            String module = f.get("type").asText();
            CustomFieldType<?, ?> type = ServiceDeskDashboardsBridge.INDEX_FIELD_TYPE_KEY.equals(module) ? indexType
                    : new CustomFieldType<>(TYPES + module);
            String id = "customfield_" + f.get("id").asLong();
            SearcherInformation indexer = new SearcherInformation(List.of(new CustomFieldIndexer(id)));
            CustomField field = new CustomField(f.get("id").asLong(), f.get("name").asText(), type, type == indexType
                    ? new StopTimeSearcher(type.getKey() + SEARCHER, indexer) : new CustomFieldSearcher(type.getKey() + SEARCHER, indexer));
            for (JsonNode p : f.path("projects")) {
                field.projectIds.add(data.projects.stream().filter(x -> x.getKey().equals(p.asText())).findFirst().orElseThrow().getId());
            }
            data.customFields.add(field);
            fields.add(field);
        }
        indexField = fields.stream().filter(f -> f.getCustomFieldType() == indexType).findFirst().orElse(null);
        for (JsonNode t : part.path("requestTypes")) {
            requestTypes.put(t.get("key").asText(), Map.of("name", t.get("name").asText(),
                    "projectKey", t.get("projectKey").asText(), "iconId", t.get("iconId").asText()));
        }
        for (JsonNode o : part.path("organizations")) organizations.put(o.get("id").asInt(), o.get("name").asText());
        part.path("issues").fields().forEachRemaining(e -> {
            Issue issue = data.issues.stream().filter(i -> i.getKey().equals(e.getKey())).findFirst().orElseThrow();
            e.getValue().fields().forEachRemaining(v -> {
                CustomField field = fields.stream().filter(f -> f.getName().equals(v.getKey())).findFirst().orElseThrow();
                issue.customFieldValues.put(field.getId(), value(data, field, v.getValue()));
            });
        });

        parameters.put("service-desk-available", !requestTypes.isEmpty());
        parameters.put("license-error-key-supplier", licenceErrorKey(licences));
        parameters.put("sla-index-field", indexField);
        parameters.put("sla-field-type-module-key", SLA);
        parameters.put("sla-lucene-field-parts", Map.of("sla:prefix", SLA_PREFIX, "sla:done:met", MET,
                "sla:done:elapsed", ELAPSED, "sla:done:stop-time:stats", STOP));
        parameters.put("sla-duration-formatter-long", (BiFunction<Long, ApplicationUser, String>) (millis, user) -> duration(millis));
        parameters.put("sla-date-operand-func-j10:done:stop", (BiFunction<CustomField, ZonedDateTime, FunctionOperand>)
                (sla, at) -> new FunctionOperand(STOP_FUNCTION, sla.getIdAsLong().toString(), at.toOffsetDateTime().toString()));
        parameters.put("request-participants-searcher-module-key", PARTICIPANTS + SEARCHER);
        parameters.put("organization-searcher-module-key", ORGANIZATIONS + SEARCHER);
        parameters.put("organization-name-func", (BiFunction<Integer, ApplicationUser, String>) (id, user) -> organizations.get(id));
        parameters.put("request-type-searcher-module-key", REQUEST_TYPE + SEARCHER);
        parameters.put("request-type-name-func", (Function<String, String>)
                key -> requestTypes.containsKey(key) ? requestTypes.get(key).get("name") : null);
        parameters.put("request-type-info-func", (Function<String, Map<String, String>>) requestTypes::get);
        parameters.put("req-feedback-rating-searcher-module-key", FEEDBACK + SEARCHER);
        parameters.put("req-feedback-rating-func", (Function<CustomField, Function<Issue, Number>>) field -> issue ->
                issue.getCustomFieldValue(field) instanceof Feedback ? ((Feedback) issue.getCustomFieldValue(field)).rate : null);
        parameters.put("req-feedback-lucene-key", (Function<CustomField, String>) CustomField::getId);
        parameters.put("req-feedback-comment-func", (BiFunction<Issue, ApplicationUser, String>)
                (issue, user) -> feedback(issue) == null ? null : feedback(issue).comment);
        parameters.put("req-feedback-date-func", (Function<Issue, Date>) issue -> feedback(issue) == null ? null : feedback(issue).date);
    }

    /** The terms of the service desk's fields: the SLA's done state, elapsed millis and stop time; ids and keys of the others. */
    @Override
    public void index(Issue issue, Document d) {
        for (CustomField field : fields) {
            Object v = issue.getCustomFieldValue(field);
            if (v instanceof Sla) {
                Sla sla = (Sla) v;
                String at = SLA_PREFIX + field.getIdAsLong();
                term(d, at + MET, sla.met);
                term(d, at + ELAPSED, sla.elapsed);
                millis(d, at + STOP, sla.stop);
            } else if (v instanceof Feedback) {
                term(d, field.getId(), ((Feedback) v).rate);
            } else if (v instanceof Collection) {
                for (Object o : (Collection<?>) v) term(d, field.getId(), o instanceof Org ? ((Org) o).id : ((ApplicationUser) o).getKey());
            } else if (v != null) {
                term(d, field.getId(), v);
            }
        }
    }

    private Object value(JiraData data, CustomField field, JsonNode v) {
        switch (field.getCustomFieldType().getKey()) {
            case SLA: return new Sla(v.get("met").asBoolean(), Math.round(v.get("elapsed").asDouble() * 3_600_000), date(v.get("stop")));
            case FEEDBACK: return new Feedback(v.get("rating").asInt(), 5, v.path("comment").asText(null), date(v.get("date")));
            case ORGANIZATIONS: {
                List<Org> orgs = new ArrayList<>();
                for (JsonNode o : v) {
                    organizations.entrySet().stream().filter(e -> e.getValue().equals(o.asText()))
                            .forEach(e -> orgs.add(new Org(e.getKey(), e.getValue())));
                }
                return orgs;
            }
            case PARTICIPANTS: {
                List<ApplicationUser> users = new ArrayList<>();
                for (JsonNode u : v) users.add(data.user(u.asText()));
                return users;
            }
            default: return v.asText();
        }
    }

    /** The issue's satisfaction, from the first feedback field that has one. */
    private Feedback feedback(Issue issue) {
        return fields.stream().map(issue::getCustomFieldValue).filter(Feedback.class::isInstance).map(Feedback.class::cast)
                .findFirst().orElse(null);
    }


    private static Date date(JsonNode n) {
        return Date.from(LocalDateTime.parse(n.asText()).atZone(ZoneId.systemDefault()).toInstant());
    }

    /** Hours and minutes, e.g. "8h 20m". */
    private static String duration(Long millis) {
        long minutes = millis / 60_000;
        return minutes / 60 + "h " + minutes % 60 + "m";
    }

    /** An SLA's completed cycle: met or breached, the elapsed millis and the stop time. */
    private record Sla(boolean met, long elapsed, Date stop) {
        @Override
        public String toString() {
            return duration(elapsed) + (met ? "" : " (breached)");
        }
    }

    /** The SLA index field's searcher: {@code slaStopTime(<SLA field id>, <date-time>)} compares the SLA's stop time with the date-time. */
    private static final class StopTimeSearcher extends CustomFieldSearcher implements ClauseSearcher {
        StopTimeSearcher(String completeKey, SearcherInformation information) {
            super(completeKey, information);
        }

        @Override
        public Query query(String clauseName, Operator operator, Operand operand, ApplicationUser user, MessageSet messages,
                boolean validating) {
            FunctionOperand function = operand instanceof FunctionOperand ? (FunctionOperand) operand : null;
            if (function == null || !STOP_FUNCTION.equalsIgnoreCase(function.getName()) || function.getArgs().size() != 2) {
                messages.addErrorMessage("The field '" + clauseName + "' takes " + STOP_FUNCTION + "(<SLA field id>, <date-time>).");
                return new MatchNoDocsQuery();
            }
            String point = IssueIndexes.POINT + SLA_PREFIX + function.getArgs().get(0) + STOP;
            long t = OffsetDateTime.parse(function.getArgs().get(1)).toInstant().toEpochMilli();
            switch (operator) {
                case EQUALS: case LESS_THAN: case LESS_THAN_EQUALS: case GREATER_THAN: case GREATER_THAN_EQUALS:
                    return IssueIndexes.compare(point, operator, t);
                default:
                    messages.addErrorMessage("The operator '" + operator.getDisplayString() + "' is not supported by the '" + clauseName + "' field.");
                    return new MatchNoDocsQuery();
            }
        }
    }

    /** An organization of customers. */
    private record Org(int id, String name) implements Named {
        @Override
        public String getName() {
            return name;
        }
    }

    /** A satisfaction rating (of the scale), with its comment and date; shown as "rate/scale". */
    public static final class Feedback {
        private final int rate;
        private final int scale;
        private final String comment;
        private final Date date;

        Feedback(int rate, int scale, String comment, Date date) {
            this.rate = rate;
            this.scale = scale;
            this.comment = comment;
            this.date = date;
        }

        public Integer getRate() {
            return rate;
        }

        public Integer getScale() {
            return scale;
        }

        @Override
        public String toString() {
            return rate + "/" + scale;
        }
    }
}
