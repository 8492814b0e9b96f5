/*
 * Resolves the Lucene field name for a statistics mapper in a way that works across Jira versions.
 * The constructor checks the running Jira version once. From 10.7 on it looks up
 * StatisticsMapper.field by reflection, and on earlier versions the document constant is used
 * instead.
 */
package com.ixderix.rf.helpers;

import com.atlassian.jira.issue.search.LuceneFieldSorter;
import com.atlassian.jira.issue.statistics.StatisticsMapper;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.ixderix.rf.util.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Optional;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
@Profile(value = {"jira"})
public class StatsMapperHelper {

	protected static final Logger log = Utils.getLogger(StatsMapperHelper.class);

	private final Optional<Method> fieldMethod;

	@Autowired
	public StatsMapperHelper(@JiraImport final BuildUtilsInfo buildUtilsInfo) {
		final int[] versionNumbers = buildUtilsInfo.getVersionNumbers();
		// For example, 10.7 and 11.0 pass while 10.6 and 9.12 do not. The second version number is
		// read only when the major version is exactly 10.
		final boolean isAtLeastJira10_7 = (versionNumbers[0] > 10)
				|| ((versionNumbers[0] == 10) && (versionNumbers[1] >= 7));
		if (isAtLeastJira10_7) {
			try {
				fieldMethod = Optional.of(StatisticsMapper.class.getMethod("field"));
			} catch (NoSuchMethodException e) {
				// If a version that passed the check lacks the method, construction fails instead
				// of quietly falling back.
				throw new AssertionError("Expected field method.");
			}
		} else {
			fieldMethod = Optional.empty();
		}
	}

	public String getForMapper(final StatisticsMapper<@Nullable ?> mapper) {
		// If invoking field fails, the mapper's own getDocumentConstant is used. Without the
		// method, the mapper is read through LuceneFieldSorter, so it must implement that
		// interface.
		return fieldMethod.map(m -> {
			try {
				return (String) m.invoke(mapper);
			} catch (IllegalAccessException | InvocationTargetException e) {
				return mapper.getDocumentConstant();
			}
		}).orElseGet(((LuceneFieldSorter) mapper)::getDocumentConstant);
	}
}
