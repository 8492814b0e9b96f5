/*
 * Builds a tally mapper of the chosen type from a shared context; creation may fail with a search
 * exception.
 */
package com.ixderix.rf.collect.tally.mapper;

import com.atlassian.jira.issue.search.SearchException;

import org.eclipse.jdt.annotation.NonNull;

@FunctionalInterface
public interface TallyMapperFactory< MapperType extends TallyMapper > {

	public @NonNull MapperType create( final TallyMapperFactoryContext ctx )
			throws SearchException;

}
