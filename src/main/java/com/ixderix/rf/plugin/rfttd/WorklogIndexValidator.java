package com.ixderix.rf.plugin.rfttd;

import com.atlassian.jira.component.ComponentAccessor;
import com.ixderix.rf.util.Immutable;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.i18n.Msg;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;

/**
 * Class to validate the worklog index. Provides a user message that must be sent to the client if there are any
 * inconsistencies in the index.
 */
public final class WorklogIndexValidator {

  private static final Logger log = Utils.getLogger(WorklogIndexValidator.class);

  private final Msg pluginName;

  /**
   * Supplier for the global warnings in the time tracking issue index. If there are global warnings,
   * then the supplier is pointing to a warning type. If the time tracking issue index is OK, then the supplier points
   * nowhere.
   */
  private final Supplier<Optional<String>> indexWarningTypeSupplier;

  /**
   * Optional function that can find projects with errors in the time tracking index. It takes the keys of the
   * projects in a certain query scope and returns the warning type with the keys of such projects, or null.
   */
  private final Optional<Function<@NonNull String[], @Nullable Pair<String, String[]>>> findIndexErrors;

  /**
   * Free format recovery URL, to help users recover from an index problem. Can be absent if no URL applicable,
   * and can be an absolute URL or a relative URL starting with a slash character.
   */
  private final Optional<String> indexRecoveryUrl;

//------------------------------------------------------------------------------------------------------------------

  public WorklogIndexValidator(Msg pluginName, Supplier<Optional<String>> globalErrorSupplier,
      Optional<Function<@NonNull String[], @Nullable Pair<String, String[]>>> errorProjectsFunc,
      Optional<String> indexRecoveryUrl) {
    this.pluginName = pluginName;
    this.indexWarningTypeSupplier = globalErrorSupplier;
    this.findIndexErrors = errorProjectsFunc;
    this.indexRecoveryUrl = indexRecoveryUrl;
  }

//------------------------------------------------------------------------------------------------------------------

  /**
   * Gets the current worklog index warning type from the time tracking plugin.
   */
  public Optional<IndexWarningType> getIndexWarningType() {
    try {
      // An unknown warning name makes valueOf throw IllegalArgumentException. That exception and
      // any supplier failure are logged and reported as no warning.
      return this.indexWarningTypeSupplier.get().map(IndexWarningType::valueOf);
    } catch (RuntimeException e) {
      log.warn("Unexpected exception validating worklog index consistency.", e);
      return Optional.empty();
    }
  }

  /**
   * Gets the keys of the projects that have errors in their worklog index relevant to the specified projects.
   *
   * @param projectKeys the project keys for the projects that must be checked.
   * @return the status of the time tracking issue index for the specified projects.
   * @throws RuntimeException if the time tracking plugin returns unexpected or no project keys
   */
  public Optional<ProjectIndexWarnings> getIndexErrorProjects(Set<@NonNull String> projectKeys)
      throws RuntimeException {
    // Preconditions, checked only when assertions are enabled: the set is non-empty, no key is
    // blank, and every key resolves to a project by its current key.
    assert CollectionUtils.isNotEmpty(projectKeys);
    assert projectKeys.stream().allMatch(StringUtils::isNotBlank) : projectKeys;
    assert projectKeys.stream()
        .map(ComponentAccessor.getProjectManager()::getProjectByCurrentKey).allMatch(Objects::nonNull) : projectKeys;

    // Without a lookup function, no project warnings are reported.
    if (!this.findIndexErrors.isPresent()) {
      return Optional.empty();
    }

    final @Nullable Pair<String, String[]> result = this.findIndexErrors.get()
        .apply(projectKeys.toArray(new String[0]));
    if (result == null) {
      return Optional.empty();
    }
    final String[] projects = result.getValue();
    // The result must be a non-empty subset of the requested keys. For example, requesting {A, B}
    // and getting [B] yields a warning for {B}, while getting [] or [C] throws.
    if (projectKeys.containsAll(Arrays.asList(projects)) && projects.length > 0) {
      final String warningType = result.getKey();
      // Unlike getIndexWarningType, an unknown warning name here propagates as
      // IllegalArgumentException.
      return Optional.of(new ProjectIndexWarnings(IndexWarningType.valueOf(warningType),
          Immutable.immutableSetCopy(projects)));
    }
    throw new RuntimeException(
        "findIndexErrors("+projectKeys+") returned unexpected keys "+Arrays.asList(projects));
  }

//------------------------------------------------------------------------------------------------------------------

  /**
   * Gets the free format recovery url, an URL that can help users recover from an index problem. Can be absolute or
   * relative (starting with '/').
   */
  public Optional<String> getIndexRecoveryUrl() {
    return this.indexRecoveryUrl;
  }

//------------------------------------------------------------------------------------------------------------------

  public Msg getWarningMsg(IndexWarningType warningType) {
    // Only the two current warning types have messages. A new enum constant fails with
    // AssertionError until a case is added here.
    switch (warningType) {
      case MISSING_WORKLOGS:
        return Msg.text(
            "com.ixderix.qrf.plugin.rfttd.worklog.index.missing.warning", this.pluginName);
      case INCONSISTENCY:
        return Msg.text(
            "com.ixderix.qrf.plugin.rfttd.worklog.index.inconsistent.warning", this.pluginName);
      default:
        throw new AssertionError(warningType);
    }
  }

}
