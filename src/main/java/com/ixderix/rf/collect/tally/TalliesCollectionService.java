/*
 * Entry point for tally collection. builder and multiBuilder wrap mapper factories into operation
 * builders, which the caller fills with readers. run then executes a gadget query as the given
 * user and returns the filled mapper, or a MultiTallyMapper for the keyed form.
 */
package com.ixderix.rf.collect.tally;

import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.user.ApplicationUser;
import com.ixderix.rf.collect.tally.mapper.TallyMapper;
import com.ixderix.rf.collect.tally.mapper.TallyMapperFactory;
import com.ixderix.rf.query.GadgetQuery;

import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Both run overloads may throw SearchException from the search, and the user argument may be null.
 */
public interface TalliesCollectionService {
    <T extends TallyMapper> TalliesOperationBuilder<T> builder(final TallyMapperFactory<T> mapperFactory);

    <K, T extends TallyMapper> MultiTalliesOperationBuilder<K, T> multiBuilder(
            Map<@NonNull K, @NonNull ? extends TallyMapperFactory<T>> mapperFactories);

    <T extends TallyMapper> @NonNull T run(GadgetQuery gadgetQuery,
            TalliesOperationBuilder<T> resultsOperationBuilder,
            @Nullable ApplicationUser user) throws SearchException;

    <K, T extends TallyMapper> MultiTallyMapper<K, T> run(GadgetQuery gadgetQuery,
            MultiTalliesOperationBuilder<K, T> multiOperationsBuilder,
            @Nullable ApplicationUser user) throws SearchException;
}
