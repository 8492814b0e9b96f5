/*
 * Works out how many issues an export may contain by combining Jira's absolute limit, default
 * limit and unlimited-group properties with what the caller asks for. Each property is read and
 * parsed lazily into a CachedReference from the CacheManager. The event listeners reset those
 * references when properties change, and they receive events only after afterPropertiesSet
 * registers this bean with the EventPublisher. The two getExportLimit overloads turn a requested
 * count or an unlimited flag, plus the user's group membership, into an ExportLimit. That limit
 * can then be reduced with subtractExportedIssues to track what remains across successive exports.
 */
package com.ixderix.rf.collect.export;

import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CachedReference;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.event.config.ApplicationPropertyChangeEvent;
import com.atlassian.jira.event.property.StringApplicationPropertySetEvent;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.Utils;

import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.OptionalInt;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This service asks Jira what the absolute and default limits
 * on number of issues exported at a time are, and applies
 * those limits to the number of issues that the user wants to
 * export.
 */
@JiraComponent
@Profile("jira")
public final class ExportLimitsService
implements InitializingBean, DisposableBean {

    protected static final Logger log = Utils.getLogger(ExportLimitsService.class);

    /**
     * Jira's name for the property used to denote the Jira-wide maximum number of issues
     * that can be exported to Excel or other views at a time.
     */
    protected static final String ABSOLUTE_LIMIT = "jira.search.views.max.limit";

    /**
     * Jira's name for the property used to denote the default maximum number of issues
     * that can be exported to Excel or other views at a time.
     */
    protected static final String DEFAULT_LIMIT = "jira.search.views.default.max";

    /**
     * This is used as the default limit if Jira's DEFAULT_LIMIT property
     * is not defined, or if we cannot parse its value.
     */
    private static final int BUILT_IN_DEFAULT_LIMIT = 1000;

    private final EventPublisher eventPublisher;

    private final GroupManager groupManager;

    /**
     * Trimmed name of the group whose members may exceed the absolute limit; empty when the
     * property is missing or blank.
     */
    private final CachedReference<Optional<String>> lazyUnlimitedGroupName;

    /**
     * Parsed absolute limit: empty means unlimited, and 0 means exports are disabled, which is
     * also the result for an unparsable value.
     */
    private final CachedReference<OptionalInt> lazyAbsoluteLimit;

    /**
     * Parsed default limit; empty when it is missing, unparsable, not positive, or above the
     * absolute limit.
     */
    private final CachedReference<OptionalInt> lazyDefaultLimit;

    @Autowired
    public ExportLimitsService(
            final @JiraImport ApplicationProperties appProperties,
            final @JiraImport EventPublisher eventPublisher,
            final @JiraImport GroupManager groupManager,
            final @JiraImport CacheManager cacheManager
    ) {
        this.eventPublisher = eventPublisher;
        this.groupManager = groupManager;

        this.lazyUnlimitedGroupName =
                cacheManager.getCachedReference(
                        "com.qotilabs.jira.rich-filters-plugin:lazy-unlimited-gorup-name",
                        () -> {
                            final String value = appProperties.getDefaultBackedString("jira.search.views.max.unlimited.group");
                            // trimToNull turns blank values into null, so a whitespace-only name
                            // counts as no group.
                            return Optional.ofNullable(StringUtils.trimToNull(value));
                        });

        this.lazyAbsoluteLimit =
                cacheManager.getCachedReference(
                        "com.qotilabs.jira.rich-filters-plugin:lazy-absolute-limit",
                        () -> {
                            final String absoluteLimitStr = appProperties.getDefaultBackedString(ABSOLUTE_LIMIT);
                            // A missing or blank property is treated as no limit, the same as a
                            // negative value.
                            if (null != absoluteLimitStr && !StringUtils.isBlank(absoluteLimitStr)) {
                                try {
                                    // The text is parsed as a long and narrowed to int;
                                    // non-numeric text lands in the catch below.
                                    final int limit = Long.valueOf(absoluteLimitStr).intValue();
                                    if (limit < 0) {
                                        log.info("Jira property {} is {}, allowing unlimited issue exports.", ABSOLUTE_LIMIT, limit);
                                        return OptionalInt.empty();
                                    } else if (0 == limit) {
                                        log.info("Jira property {} is 0, exporting issues is disabled.", ABSOLUTE_LIMIT);
                                    } else {
                                        log.info("Jira property {} is {}, imposing limit on exporting issues.", ABSOLUTE_LIMIT, limit);
                                    }
                                    // Zero and positive values are both kept, with 0 meaning
                                    // nothing may be exported.
                                    return OptionalInt.of(limit);
                                } catch (final NumberFormatException e) {
                                    log.error("Cannot parse Jira property {} value '{}', exporting issues is disabled.", ABSOLUTE_LIMIT, absoluteLimitStr);
                                    // An unparsable absolute limit closes exports entirely rather
                                    // than lifting the limit.
                                    return OptionalInt.of(0);
                                }
                            } else {
                                log.info("Jira property {} is missing, allowing unlimited issue exports.", ABSOLUTE_LIMIT);
                                return OptionalInt.empty();
                            }
                        });

        this.lazyDefaultLimit =
                cacheManager.getCachedReference(
                        "com.qotilabs.jira.rich-filters-plugin:lazy-default-limit",
                        () -> {
                            final String defaultLimitStr = appProperties.getDefaultBackedString(DEFAULT_LIMIT);

                            if (null != defaultLimitStr && !StringUtils.isBlank(defaultLimitStr)) {
                                try {
                                    final int limit = Long.valueOf(defaultLimitStr).intValue();
                                    // Zero or negative defaults are dropped, so callers fall back
                                    // to their own default.
                                    if (limit <= 0) {
                                        log.debug("Jira property {} is {}, ignoring it.", DEFAULT_LIMIT, limit);
                                        return OptionalInt.empty();
                                    }

                                    // Reading the absolute limit here makes this cached value
                                    // depend on it, which is why setting the absolute property
                                    // also resets the default.
                                    final OptionalInt absolute = getAbsoluteLimit();

                                    // A default above the cap is dropped rather than clamped. For
                                    // example, default 2000 with absolute 1000 gives empty, and
                                    // the userLimit overload then uses min(1000, 1000) = 1000.
                                    if (absolute.isPresent() && limit > absolute.getAsInt()) {
                                        log.warn("Jira property {} is {}; ignoring it because it is greater than absolute limit {}.", DEFAULT_LIMIT, limit, absolute.getAsInt());
                                        return OptionalInt.empty();
                                    }

                                    log.debug("Jira property {} is {}.", DEFAULT_LIMIT, limit);
                                    return OptionalInt.of(limit);
                                } catch (final NumberFormatException e) {
                                    log.warn("Cannot parse Jira property {} value '{}', ignoring it.", DEFAULT_LIMIT, defaultLimitStr);
                                    return OptionalInt.empty();
                                }
                            } else {
                                log.debug("Jira property {} is missing.", DEFAULT_LIMIT);
                            }

                            // Reached only for a missing or blank property, since every parsed
                            // path returns earlier.
                            return OptionalInt.empty();
                        });
    }

    @Override
    public final void afterPropertiesSet() {
        // Until this registration runs, property changes do not reset the cached values.
        this.eventPublisher.register(this);
    }

    @Override
    public final void destroy() {
        // Stops the listeners below from receiving events once the bean is destroyed.
        this.eventPublisher.unregister(this);
    }

    /**
     * Reset all lazily computed values every time Jira properties change.
     */
    @EventListener
    public final void onApplicationPropertyChange(final ApplicationPropertyChangeEvent event) {
        log.debug("onApplicationPropertyChange({})", event);
        this.lazyUnlimitedGroupName.reset();
        this.lazyAbsoluteLimit.reset();
        this.lazyDefaultLimit.reset();
    }

    /**
     * Reset the lazily computed value that belongs to the Jira property that was set.
     */
    @EventListener
    public final void onStringApplicationPropertySet(final StringApplicationPropertySetEvent event) {
        log.debug("onStringApplicationPropertySet({})", event);
        final String key = event.getPropertyKey();

        if ("jira.search.views.max.unlimited.group".equals(key)) {
            this.lazyUnlimitedGroupName.reset();
        } else if (ABSOLUTE_LIMIT.equals(key)) {
            this.lazyAbsoluteLimit.reset();
            // The default limit is validated against the absolute limit inside its loader, so it
            // has to be recomputed as well.
            this.lazyDefaultLimit.reset();
        } else if (DEFAULT_LIMIT.equals(key)) {
            this.lazyDefaultLimit.reset();
        }
    }


    /**
     * Jira's maximum number of issues, or an empty optional if unlimited.
     */
    public final OptionalInt getAbsoluteLimit() {
        return this.lazyAbsoluteLimit.get();
    }

    /**
     * Jira's default maximum number of issues, or an empty optional if unknown.
     */
    public final OptionalInt getDefaultLimit() {
        return this.lazyDefaultLimit.get();
    }


    /**
     * Name of the group whose members may go past the absolute limit.
     */
    public final Optional<String> getUnlimitedGroupName() {
        return this.lazyUnlimitedGroupName.get();
    }

    /**
     * Applies a requested issue count. Below the absolute limit the request is honoured and marked
     * as limited by the user. At or above it, only members of the unlimited group keep their
     * count, and everyone else gets the absolute limit. With absolute 1000, a request of 50 gives
     * 50, while 5000 gives 5000 for a group member and 1000 otherwise. A null or negative request
     * uses the default limit, or 1000, capped by the absolute limit.
     */
    public final ExportLimit getExportLimit(final @Nullable Integer userLimit, final @Nullable ApplicationUser user) {
        final OptionalInt absoluteLimit = getAbsoluteLimit();
        if (absoluteLimit.isPresent()) {
            if (null != userLimit && userLimit >= 0) {
                if (userLimit < absoluteLimit.getAsInt()) {
                    return new ExportLimit(userLimit.intValue(), true);
                } else if (null != user
                        &&
                        getUnlimitedGroupName()
                        .filter(groupName -> {
                            try {
                                return this.groupManager.isUserInGroup(user, groupName);
                            } catch (final RuntimeException e) {
                                log.warn("Unexpected exception", e);
                                log.debug("Exception encountered trying to check for membership of user {} in group {}", user, groupName);
                                return false;
                            }
                        })
                        .isPresent()) {
                    return new ExportLimit(userLimit.intValue(), true);
                } else {
                    // Not marked as limited by the user, because the cap came from Jira rather
                    // than from the request.
                    return new ExportLimit(absoluteLimit, false);
                }
            } else {
                final OptionalInt defaultLimit = getDefaultLimit();
                if (defaultLimit.isPresent()) {
                    return new ExportLimit(Math.min(defaultLimit.getAsInt(), absoluteLimit.getAsInt()), false);
                } else {
                    return new ExportLimit(Math.min(BUILT_IN_DEFAULT_LIMIT, absoluteLimit.getAsInt()), false);
                }
            }
        } else {
            // Without an absolute limit the requested count is ignored and limitedByUser is false.
            return new ExportLimit(getDefaultLimit().orElse(BUILT_IN_DEFAULT_LIMIT), false);
        }
    }

    /**
     * Variant for an all-or-default request. An unlimited request lifts the absolute limit only
     * for members of the unlimited group, which needs a non-null user. Without an absolute limit,
     * an unlimited request gets no limit. Otherwise the default limit is used as is, so an empty
     * default also means no limit here, unlike the 1000 fallback of the other overload.
     */
    public final ExportLimit getExportLimit(final boolean unlimited, final @Nullable ApplicationUser user) {
        final OptionalInt absoluteLimit = getAbsoluteLimit();
        if (absoluteLimit.isPresent()) {
            if (unlimited && null != user) {
                final boolean userInUnlimitedGroup =
                        getUnlimitedGroupName()
                        .filter(groupName -> {
                            try {
                                return this.groupManager.isUserInGroup(user, groupName);
                            } catch (final RuntimeException e) {
                                log.warn("Unexpected exception", e);
                                return false;
                            }
                        })
                        .isPresent();

                if (userInUnlimitedGroup) {
                    return new ExportLimit(OptionalInt.empty(), false);
                }
            }

            // Also reached when unlimited is false, so in this branch a present absolute limit
            // takes precedence over the default.
            return new ExportLimit(absoluteLimit, false);
        } else if (unlimited) {
            return new ExportLimit(OptionalInt.empty(), false);
        } else {
            return new ExportLimit(getDefaultLimit(), false);
        }
    }

    /**
     * Outcome of limit resolution, where an empty maximumIssues means no limit. Instances produced
     * by subtractExportedIssues carry in initialLimit the limit their chain started from.
     */
    public final static class ExportLimit
    extends ReflectionToString {
        public final OptionalInt maximumIssues;
        public final boolean limitedByUser;
        public final @Nullable ExportLimit initialLimit;

        /**
         * The only constructor that sets initialLimit; the others pass null, which marks a
         * starting limit.
         */
        private ExportLimit(final OptionalInt maximumIssues, final boolean limitedByUser, @Nullable final ExportLimit initialLimit) {
            this.maximumIssues = maximumIssues;
            this.limitedByUser = limitedByUser;
            this.initialLimit = initialLimit;
        }

        private ExportLimit(final int maximumIssues, final boolean limitedByUser, @Nullable final ExportLimit initialLimit) {
            this(OptionalInt.of(maximumIssues), limitedByUser, initialLimit);
            // Checked after delegation; subtractExportedIssues clamps at zero, so its results pass
            // this check.
            assert maximumIssues >= 0 : this;
        }

        private ExportLimit(final OptionalInt maximumIssues, final boolean limitedByUser) {
            this(maximumIssues, limitedByUser, null);
        }

        private ExportLimit(final int maximumIssues, final boolean limitedByUser) {
            this(maximumIssues, limitedByUser, null);
        }

        public final OptionalInt optMaximumIssues() {
            return this.maximumIssues;
        }

        public final boolean isPresent() {
            return this.maximumIssues.isPresent();
        }

        /**
         * Throws when there is no limit, so check isPresent first.
         */
        public final int getAsInt() throws NoSuchElementException {
            return this.maximumIssues.getAsInt();
        }

        public final boolean isLimitedByUser() {
            return this.limitedByUser;
        }

        /**
         * True exactly for limits produced by subtractExportedIssues.
         */
        public final boolean isCumulativeLimit() {
            return null != this.initialLimit;
        }

        /**
         * Returns the limit left after exporting some issues. For example, 100 minus 30 gives 70
         * with initialLimit pointing at the 100 limit, and 70 minus 100 then gives 0 rather than a
         * negative number.
         */
        public ExportLimit subtractExportedIssues(final int exportedIssues) {
            if (exportedIssues < 0) {
                throw new IllegalArgumentException(Integer.toString(exportedIssues));
            } else if ((0 == exportedIssues && null != this.initialLimit) || !this.maximumIssues.isPresent()) {
                return this;
            } else {
                final int remainingIssues = this.maximumIssues.getAsInt() - exportedIssues;
                // Utils.defaultIfNull passes this limit's initialLimit, or this one when it has
                // none, so the chain's first limit stays as initialLimit; limitedByUser carries
                // over.
                return new ExportLimit(Math.max(0, remainingIssues), this.limitedByUser, Utils.defaultIfNull(this.initialLimit, this));
            }
        }

        /**
         * Valid only for cumulative limits; call isCumulativeLimit before relying on it.
         */
        public ExportLimit getInitialLimit() throws NoSuchElementException {
            if (null != this.initialLimit) {
                return this.initialLimit;
            } else {
                throw new NoSuchElementException(toString());
            }
        }
    }
}
