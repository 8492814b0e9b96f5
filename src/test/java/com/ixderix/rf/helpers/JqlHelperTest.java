/*
 * Builds the JQL helpers over indexes and a search of the loaded sample data, then checks that a
 * fully validated query prints back as the same text, that its issue count equals a count taken
 * straight from the data, and that an unknown project, or an ORDER BY inside a clause, is
 * rejected. All fields initialise from one data load per test instance.
 */
package com.ixderix.rf.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.jql.util.JqlStringSupport;
import com.atlassian.jira.user.ApplicationUser;
import com.ixderix.rf.collect.SearchHelper;
import com.ixderix.rf.exceptions.validation.JqlClauseValidationException;
import com.ixderix.rf.exceptions.validation.JqlQueryValidationException;
import com.ixderix.rf.query.JqlQuery;
import com.ixderix.rf.query.ValidJqlHelper;
import java.util.Set;
import org.junit.jupiter.api.Test;
import standin.data.JiraData;
import standin.index.IssueIndexes;
import standin.index.IssueSearch;
import standin.jira.HostServices;

/** The plug-in's JQL handling over the stand-in index of the sample data (projects WEB, APP, SUP). */
class JqlHelperTest {
  /**
   * Written in the exact form the printer emits, since the printed query is compared to it
   * verbatim.
   */
  private static final String JQL = "project = WEB AND status in (\"To Do\", Done) ORDER BY created DESC";

  /**
   * Declared first because every later field reads it during initialisation.
   */
  private final JiraData data = load();
  private final ApplicationUser bob = new HostServices(data, "10.0.0", "http://127.0.0.1").users.getUserByName("bob");
  private final IssueIndexes indexes = new IssueIndexes(data, java.util.List.of());
  private final IssueSearch search = new IssueSearch(data, indexes);
  private final JqlHelper jqlHelper = new JqlHelper(new JqlQueryParser(), JqlStringSupport.INSTANCE, search, null,
      null);
  private final ValidJqlHelper validJqlHelper = new ValidJqlHelper(search, jqlHelper);

  @Test
  void parsesPrintsCountsAndRejectsAnUnknownProject() throws Exception {
    JqlQuery query = validJqlHelper.validateQueryFully(JQL, bob, true);
    assertEquals(JQL, jqlHelper.getExactQueryJql(query));

    // Counts issues in project WEB whose status name is To Do or Done; the ORDER BY part cannot
    // change a count.
    long expected = data.issues.stream().filter(i -> i.getProjectObject().getKey().equals("WEB"))
        .filter(i -> Set.of("To Do", "Done").contains(i.getStatus().getName())).count();
    assertEquals(expected, new SearchHelper(search, search, indexes).countIssues(query, bob));

    assertThrows(JqlQueryValidationException.class, () -> validJqlHelper.validateQueryFully("project = NOSUCH", bob, true));
  }

  @Test
  void rejectsAClauseWithAnOrderBy() throws Exception {
    // Surrounding spaces are dropped from the stored clause text.
    assertEquals("project = WEB", validJqlHelper.validateClauseSyntax(" project = WEB ").jqlString);
    assertThrows(JqlClauseValidationException.class, () -> validJqlHelper.validateClauseSyntax(JQL));
  }

  /**
   * Field initialisers cannot throw checked exceptions, so the IOException is rethrown unchecked.
   */
  private static JiraData load() {
    try {
      return JiraData.load();
    } catch (java.io.IOException e) {
      throw new java.io.UncheckedIOException(e);
    }
  }
}
