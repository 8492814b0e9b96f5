/*
 * Five fixed gauge kinds, each pairing a short key with a message label and a JQL clause that is
 * built once when the enum initialises and then shared.
 */
package com.ixderix.rf.stats.gauge;

import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.query.clause.Clause;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.i18n.Msg;

import java.util.function.Consumer;

import org.eclipse.jdt.annotation.Nullable;

public enum PredefinedGaugeKind
{
  RESOLVED("resolved", builder -> builder.resolution().isNotEmpty()),
  UNRESOLVED("unresolved", JqlClauseBuilder::unresolved),
  /**
   * The status-category values are Jira's category keys: "new" for To Do, "indeterminate" for In
   * Progress and "done" for Done.
   */
  STATUS_CATEGORY_TODO("todo", "status-category.todo", builder -> builder.statusCategory().eq("new")),
  STATUS_CATEGORY_OPEN("open", "status-category.inprogress", builder -> builder.statusCategory().eq("indeterminate")),
  STATUS_CATEGORY_DONE("done", "status-category.done", builder -> builder.statusCategory().eq("done")),
  ;

  public final String key;
  public final Clause gaugeClause;
  public final Msg gaugeLabel;

  PredefinedGaugeKind(String key, String labelKeyInfix, Consumer<JqlClauseBuilder> gaugeClause)
  {
    this.key = key;
    // Example: infix "status-category.done" gives
    // "com.ixderix.qrf.gadget.pref.gauge.status-category.done.label".
    this.gaugeLabel = Msg.of("com.ixderix.qrf.gadget.pref.gauge." + labelKeyInfix + ".label");
    this.gaugeClause = makeClause(gaugeClause);
  }

  /**
   * Reuses the key as the label infix, so RESOLVED's label key ends in "gauge.resolved.label".
   */
  PredefinedGaugeKind(String key, Consumer<JqlClauseBuilder> gaugeClause)
  {
    this(key, key, gaugeClause);
  }

  /**
   * Each call starts from a fresh builder, so one kind's conditions never leak into another kind's
   * clause.
   */
  private static Clause makeClause(Consumer<JqlClauseBuilder> clauseBuilderConsumer)
  {
    final JqlClauseBuilder clauseBuilder = JqlQueryBuilder.newClauseBuilder();
    clauseBuilderConsumer.accept(clauseBuilder);
    return Utils.nn(clauseBuilder.buildClause());
  }

  public @Nullable Clause getClause()
  {
    return gaugeClause;
  }
}
