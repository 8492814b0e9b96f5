package com.ixderix.rf.plugin.rfttd;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.jql.query.QueryCreationContextImpl;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.operator.Operator;
import com.ixderix.rf.collect.lucene.LuceneQueryHelper;
import com.ixderix.rf.query.WorklogLuceneQuery;

import java.util.Optional;
import java.util.function.BiFunction;

import org.apache.lucene.search.Query;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Represents a worklog time tracking query handler.
 *
 */
@SuppressWarnings("null")
public class WorklogQueryHandler {
  private final CustomField worklogIndexField;
  private final Operator worklogQueryOperator;
  private final Optional<String> worklogIrrelevantOperand;
  /**
   * Stored with wildcard types, although the constructor only accepts functions typed on Lucene
   * Query. Callers recover the types with casts.
   */
  private final BiFunction<String, QueryCreationContext, ?> worklogLuceneQueryFunc;
  private final BiFunction<?, @Nullable ApplicationUser, ?> worklogPermissionsQueryFunc;

  public WorklogQueryHandler(
      CustomField worklogIndexField,
      Operator worklogQueryOperator, @Nullable String worklogIrrelevantOperand,
      BiFunction<String, QueryCreationContext, Query> worklogLuceneQueryFunc,
      BiFunction<Query, @Nullable ApplicationUser, Query> worklogPermissionsQueryFunc) {
    this.worklogIndexField = worklogIndexField;
    this.worklogQueryOperator = worklogQueryOperator;
    // A null irrelevant operand becomes an empty Optional.
    this.worklogIrrelevantOperand = Optional.ofNullable(worklogIrrelevantOperand);
    this.worklogLuceneQueryFunc = worklogLuceneQueryFunc;
    this.worklogPermissionsQueryFunc = worklogPermissionsQueryFunc;
  }

  public CustomField getWorklogIndexField() {
    return this.worklogIndexField;
  }

  public Operator getWorklogQueryOperator() {
    return this.worklogQueryOperator;
  }

  public Optional<String> getWorklogIrrelevantOperand() {
    return this.worklogIrrelevantOperand;
  }

  /**
   * Invokes the worklog index handler function to build a worklog Lucene query from the specified JQL query.
   *
   * @param worklogQuery     the worklog query JQL.
   * @param luceneQueryHelper the Lucene helper to be passed to the handler.
   * @param user             the optional user making the query, to be passed to the handler.
   * @return the worklog Lucene query.
   */
  public @Nullable WorklogLuceneQuery getWorklogLuceneQuery(String worklogQuery,
      LuceneQueryHelper luceneQueryHelper, @Nullable ApplicationUser user) {
    try {
      // The user may be null and is passed to the context unchanged.
      final QueryCreationContext coreCtx = new QueryCreationContextImpl(user);
      final Object helperLuceneQuery = this.worklogLuceneQueryFunc.apply(worklogQuery, coreCtx);
      // A null result from the handler means no worklog query. Any RuntimeException below is
      // treated the same way, so callers cannot tell a failure from an absent query.
      return (null == helperLuceneQuery) ? null : luceneQueryHelper.tryCastForWorklog(helperLuceneQuery);
    } catch (RuntimeException e) {
      // exception means "no Lucene worklog query".
      return null;
    }
  }

  /**
   * Invokes the worklog permissions handler function to AND the permissions queries specific to the user with the
   * specified worklog query.
   *
   * @param worklogLuceneQuery   the worklog Lucene query.
   * @param luceneQueryHelper    the Lucene helper to be passed to the handler.
   * @param user                 the optional user making the query, to be passed to the handler.
   * @return the worklog Lucene query / permissions.
   */
  @SuppressWarnings("unchecked")
  public @Nullable WorklogLuceneQuery addWorklogPermissionsQuery(WorklogLuceneQuery worklogLuceneQuery,
      LuceneQueryHelper luceneQueryHelper, @Nullable ApplicationUser user) {
    try {
      @SuppressWarnings("rawtypes")
      final BiFunction func = (BiFunction) this.worklogPermissionsQueryFunc;
      final Object helperLuceneQuery = func.apply(worklogLuceneQuery.getLuceneQuery(), user);
      // As with getWorklogLuceneQuery, both a null result and a RuntimeException yield null.
      return (null == helperLuceneQuery) ? null : luceneQueryHelper.tryCastForWorklog(helperLuceneQuery);
    } catch (RuntimeException e) {
      // exception means "no Lucene worklog query".
      return null;
    }
  }

}
