/*
 * Converts a JQL query into a tree of plain beans that Jackson can write, with a where part and an
 * orderBy part. The where clause goes through a visitor from QueryToBeanVisitor, which produces
 * SerializedClause nodes of three shapes: terminal (field, operator, operand), terminal with extra
 * operator and operand predicates, and nested (an operator over child clauses). The order-by
 * clause becomes a list of field and direction pairs, with field names passed through JqlHelper.
 * Null parts are left out by the NON_NULL settings, so a query with neither clause serializes as
 * an empty object.
 */
package com.ixderix.rf.web.rest.beans.gadget;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.clause.Property;
import com.atlassian.query.order.OrderBy;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.ixderix.rf.helpers.JqlHelper;
import com.ixderix.rf.query.JqlQuery;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.jql.QueryToBeanVisitor;

import io.atlassian.fugue.Option;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class SerializedQueryBean extends ReflectionToString {
    /**
     * A zero-length array has no elements to change, so this one instance can be shared by every
     * caller that needs an empty array of these beans.
     */
    public static final @NonNull SerializedQueryBean[] EMPTY = new SerializedQueryBean[0];

    @Nullable
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    @JsonProperty(value = "where")
    @com.fasterxml.jackson.annotation.JsonProperty(value = "where")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public SerializedClause where;

    @Nullable
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    @JsonProperty(value = "orderBy")
    @com.fasterxml.jackson.annotation.JsonProperty(value = "orderBy")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public SerializedOrderBy orderBy;

    /**
     * Builds the bean from parts that are already serialized. Either part may be null and is then
     * omitted from the JSON.
     */
    public SerializedQueryBean(final @Nullable SerializedClause clauses, @Nullable final SerializedOrderBy orderBy) {
        this.where = clauses;
        this.orderBy = orderBy;
    }

    /**
     * Each part of the query is converted only if the query has it. A missing where or order-by
     * clause leaves that field null, so its key is omitted. The where visitor is built with the
     * helper and user passed to this call.
     */
    public SerializedQueryBean(final JqlQuery quickFilterClauses, final JqlHelper jqlHelper, final @Nullable ApplicationUser user) {
        where = Optional.ofNullable(quickFilterClauses.getWhereClause()).map(w -> w.accept(QueryToBeanVisitor.jqlVisitor(jqlHelper, user))).orElse(null);
        orderBy = Optional.ofNullable(quickFilterClauses.getOrderByClause()).map(c -> new SerializedOrderBy(c, jqlHelper)).orElse(null);
    }

    /**
     * The order-by part of the query, holding one element per sort field in the order the clause
     * lists them.
     */
    public static class SerializedOrderBy extends ReflectionToString {
        @Nullable
        @JsonProperty(value = "fields")
        @com.fasterxml.jackson.annotation.JsonProperty(value = "fields")
        public List<JqlQueryOrderByClauseElement> fields;

        private SerializedOrderBy(final @Nullable List<JqlQueryOrderByClauseElement> fields) {
            this.fields = fields;
        }

        /**
         * Keeps the order of getSearchSorts. Each field name goes through
         * jqlHelper.encodeFieldName, and each direction is passed on as given, which may be null.
         */
        public SerializedOrderBy(final OrderBy orderByClause, final JqlHelper jqlHelper) {
            this(orderByClause.getSearchSorts().stream()
                    .map(f -> new JqlQueryOrderByClauseElement(jqlHelper.encodeFieldName(f.getField()), f.getOrder()))
                    .collect(Collectors.toList()));
        }

        /**
         * One sort entry: an encoded field name and an optional direction.
         */
        public static class JqlQueryOrderByClauseElement extends ReflectionToString {
            @JsonProperty(value = "field")
            @com.fasterxml.jackson.annotation.JsonProperty(value = "field")
            public SerializedClause.EncodedName field;

            @Nullable
            @JsonProperty(value = "direction")
            @com.fasterxml.jackson.annotation.JsonProperty(value = "direction")
            public String direction;

            public JqlQueryOrderByClauseElement(final String field, final @Nullable String direction) {
                this.field = new SerializedClause.EncodedName(field);
                // The direction is lower-cased, so DESC becomes desc. A null direction stays null.
                this.direction = Optional.ofNullable(direction).map(String::toLowerCase).orElse(null);
            }
        }
    }

    /**
     * One node of the where tree. The private constructor and the factory methods fix which fields
     * each kind of node fills, and the other fields stay null so they are omitted from the JSON.
     */
    public static class SerializedClause extends ReflectionToString {
        @Nullable
        @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
        @JsonProperty(value = "field")
        @com.fasterxml.jackson.annotation.JsonProperty(value = "field")
        @JsonInclude(JsonInclude.Include.NON_NULL)
        public final EncodedName field;

        @JsonProperty(value = "operator")
        @com.fasterxml.jackson.annotation.JsonProperty(value = "operator")
        public final String operator;

        @Nullable
        @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
        @JsonProperty(value = "operand")
        @com.fasterxml.jackson.annotation.JsonProperty(value = "operand")
        @JsonInclude(JsonInclude.Include.NON_NULL)
        public final EncodedValue operand;

        @Nullable
        @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
        @JsonProperty(value = "predicates")
        @com.fasterxml.jackson.annotation.JsonProperty(value = "predicates")
        @JsonInclude(JsonInclude.Include.NON_NULL)
        public final List<OperatorAndOperand> predicates;

        @Nullable
        @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
        @JsonProperty(value = "clauses")
        @com.fasterxml.jackson.annotation.JsonProperty(value = "clauses")
        @JsonInclude(JsonInclude.Include.NON_NULL)
        public final List<SerializedClause> clauses;

        /**
         * A leaf comparison such as field, operator, operand. Its clauses and predicates are null.
         */
        public static SerializedClause terminalClause(
                final @Nullable EncodedName field,
                final String operator,
                final @Nullable EncodedValue operand) {
            return new SerializedClause(field, operator, operand, null, null);
        }

        /**
         * Like a terminal clause, with a list of extra operator and operand pairs attached. Its
         * clauses field is null.
         */
        public static SerializedClause predicateCause(
                final @Nullable EncodedName field,
                final String operator,
                final @Nullable EncodedValue operand,
                final @Nullable List<OperatorAndOperand> predicates) {
            return new SerializedClause(field, operator, operand, null, predicates);
        }

        /**
         * A nested node writes only its operator and child clauses. For example,
         * nestedClause("AND", [a, b]) gives an operator of and with the clauses a and b.
         */
        public static SerializedClause nestedClause(final String operator, final @Nullable List<SerializedClause> clauses) {
            return new SerializedClause(null, operator, null, clauses, null);
        }

        @SuppressWarnings("null")
        public static SerializedClause worklogTerminalClause(final String field, final String operator, final String operand) {
            // Packs the whole worklog condition into one quoted operand string. For example, field
            // timeSpent, operator >, operand 2h gives 'timeSpent > 2h', including the single
            // quotes.
            final String worklogOperand = String.format("'%s %s %s'", field, operator, operand);
            // The packed condition is placed under the field name rfWorklog with the ~ operator,
            // so it takes the shape of a terminal clause.
            return new SerializedClause(new EncodedName("rfWorklog"), "~", new EncodedValue(worklogOperand), null, null);
        }

        private SerializedClause(
                final @Nullable EncodedName field,
                final String operator,
                final @Nullable EncodedValue operand,
                final @Nullable List<SerializedClause> clauses,
                final @Nullable List<OperatorAndOperand> predicates) {
            super();
            this.field = field;
            // Every node stores its operator lower-cased, so factories may pass it in any case.
            // The operator must not be null, or toLowerCase throws here.
            this.operator = operator.toLowerCase();
            this.operand = operand;
            this.clauses = clauses;
            this.predicates = predicates;
        }

        /**
         * A name wrapper written as name and encodedName. The constructor sets both to the same
         * string.
         */
        public static class EncodedName extends ReflectionToString {
            @JsonProperty(value = "name")
            @com.fasterxml.jackson.annotation.JsonProperty(value = "name")
            public final String name;

            @JsonProperty(value = "encodedName")
            @com.fasterxml.jackson.annotation.JsonProperty(value = "encodedName")
            public final String encodedValue;

            public EncodedName(final String name) {
                super();
                this.name = name;
                this.encodedValue = name;
            }
        }

        /**
         * A field name that can carry entity property lookups. The property list is written only
         * when a property is given.
         */
        public static class Field extends EncodedName {
            @Nullable
            @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
            @JsonProperty(value = "property")
            @com.fasterxml.jackson.annotation.JsonProperty(value = "property")
            @JsonInclude(JsonInclude.Include.NON_NULL)
            public final List<PropertyBean> property;

            @SuppressWarnings("null")
            public Field(final String name, final Option<Property> propertyOption) {
                // When a property is present, the stored name is the field name followed by the
                // property's string form; otherwise it is the field name alone. getOrNull turns an
                // empty Option into null, so Optional falls back to name.
                super(Optional.ofNullable(propertyOption.getOrNull())
                        .map(p -> name + p)
                        .orElse(name));

                property = propertyOption
                        .map(prop -> {
                            final List<PropertyBean> properties = new ArrayList<>();
                            // Keys and object references are paired by index, so the references
                            // list must have at least as many entries as the keys list, or get
                            // throws. Each PropertyBean takes the plain field name as its entity,
                            // not the combined name passed to super.
                            for (int i = 0; i < prop.getKeys().size(); ++i) {
                                final String key = prop.getKeys().get(i);
                                final String value = prop.getObjectReferences().get(i);

                                properties.add(new PropertyBean(name, key, value));
                            }

                            // Without a property, the map is skipped and getOrNull leaves property
                            // null, so the key is omitted.
                            return properties;
                        })
                        .getOrNull();
            }

            /**
             * One property lookup: the field it belongs to, the property key, and the object
             * reference from the same index stored as path.
             */
            public static class PropertyBean {
                @JsonProperty(value = "entity")
                @com.fasterxml.jackson.annotation.JsonProperty(value = "entity")
                public final String entity;

                @JsonProperty(value = "key")
                @com.fasterxml.jackson.annotation.JsonProperty(value = "key")
                public final String key;

                @JsonProperty(value = "path")
                @com.fasterxml.jackson.annotation.JsonProperty(value = "path")
                public final String path;

                public PropertyBean(final String entity, final String key, final String path) {
                    this.entity = entity;
                    this.key = key;
                    this.path = path;
                }
            }
        }

        /**
         * An operand wrapper. The Java field name is written under the JSON key value, and the
         * same string is also written as encodedValue.
         */
        public static class EncodedValue extends ReflectionToString {
            @JsonProperty(value = "value")
            @com.fasterxml.jackson.annotation.JsonProperty(value = "value")
            public final String name;

            @JsonProperty(value = "encodedValue")
            @com.fasterxml.jackson.annotation.JsonProperty(value = "encodedValue")
            public final String encodedValue;

            public EncodedValue(final String name) {
                super();
                this.name = name;
                this.encodedValue = name;
            }
        }

        public static class OperatorAndOperand extends ReflectionToString {
            @JsonProperty(value = "operator")
            @com.fasterxml.jackson.annotation.JsonProperty(value = "operator")
            public final String operator;

            @JsonProperty(value = "operand")
            @com.fasterxml.jackson.annotation.JsonProperty(value = "operand")
            public final EncodedValue operand;

            /**
             * An extra operator and operand pair for predicate clauses. Unlike the operator of the
             * clause itself, this operator is kept in the case it was given.
             */
            public OperatorAndOperand(final String operator, final String operand) {
                this.operator = operator;
                this.operand = new EncodedValue(operand);
            }
        }
    }
}
