/*
 * Servlet filter for requests that carry a reset parameter from a logged-in user. It builds a
 * search request from the qoti-fid and qoti-jql parameters and stores it in the session. When a
 * qoti-columns list is also given, it stores those columns as the user's column layout while the
 * request runs, and restores the previous layout after the rest of the chain finishes. Overlapping
 * requests of one user are tracked in two maps keyed by user key, both guarded by the lock on
 * pendingRestores. Each setUserColumnLayout call is paired with one releaseColumnLayout call
 * through the callback it returns.
 */
package com.ixderix.rf.web.servlet.filter;

import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutManager;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutStorageException;
import com.atlassian.jira.issue.fields.layout.column.EditableUserColumnLayout;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.ixderix.rf.helpers.JqlHelper;
import com.ixderix.rf.query.JqlQuery;
import com.ixderix.rf.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class BulkChangeServletFilter implements Filter {
	private static final Logger log = Utils.getLogger(BulkChangeServletFilter.class);
	
	private final JiraAuthenticationContext authContext;
	private final SearchRequestService searchRequestService;
	private final ColumnLayoutManager columnLayoutManager;
	private final FieldManager fieldManager;
	private final JqlHelper jqlHelper;
	// Keyed by user key; guarded by synchronizing on pendingRestores.
	private final Map<String, Runnable> pendingRestores = new HashMap<>();
	/**
	 * Number of in-flight requests per user key whose column change is not yet released; the
	 * shared restore task runs when this reaches zero.
	 */
	private final Map<String, Integer> activeCounts = new HashMap<>();

	@Autowired
	public BulkChangeServletFilter(@JiraImport JiraAuthenticationContext authContext,
			@JiraImport SearchRequestService searchRequestService,
			@JiraImport ColumnLayoutManager columnLayoutManager,
			@JiraImport FieldManager fieldManager,
			JqlHelper jqlHelper) {
		this.authContext = authContext;
		this.searchRequestService = searchRequestService;
		this.columnLayoutManager = columnLayoutManager;
		this.fieldManager = fieldManager;
		this.jqlHelper = jqlHelper;
	}

	@Override
	public void init(@Nullable FilterConfig filterConfig) {
	}

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
	{
		// Set only when the layout was changed. It runs in the finally block after the chain, so
		// the temporary columns are in place while the request is handled and are released even if
		// the chain throws.
		Runnable postChainCallback = null;
		
		if(null != request.getParameter("reset")
				&& request instanceof HttpServletRequest)
		{
			final HttpServletRequest httpRequest = (HttpServletRequest) request;
			final HttpSession session = httpRequest.getSession();
			final ApplicationUser user = authContext.getLoggedInUser();
			
			if(null != session
					&& null != user)
			{
				try
				{
					
					final String filterIdStr = request.getParameter("qoti-fid");
					final String jqlStr = request.getParameter("qoti-jql");
					
					if(null != filterIdStr
							|| null != jqlStr)
					{
						// Null means the parameters gave nothing usable, for example a non-numeric
						// filter id or JQL that does not parse; the session is then left
						// unchanged.
						final SearchRequest searchRequest = getSearchRequestFromParams(filterIdStr, jqlStr, user);
						
						if(null != searchRequest)
						{
							try
							{
								final String columnsStr = request.getParameter("qoti-columns");
								
								// Null for a missing or blank parameter or when no column
								// resolves; in that case the layout is untouched and no callback
								// is registered.
								final List<NavigableField> columns = getColumnsFromFarams(columnsStr);
								
								if(null != columns)
								{
									postChainCallback = setUserColumnLayout(user, columns);
									
									// Stops the search request from applying columns of its own
									// over the user layout just stored.
									searchRequest.setUseColumns(false);
								}
							}
							catch(RuntimeException e)
							{
								// A column failure is only logged; the search request is still
								// stored in the session below.
								log.warn("Unexpected exception, ignored", e);
							}
							
							log.debug("Storing search request session attribute: {}", searchRequest);
							String searchRequestAttribute = "jira.issue.navigator.search.request";
							session.setAttribute(searchRequestAttribute, searchRequest);
						}
					}
				}
				catch(Exception e)
				{
					// Catch all for blanket safety - though in general, specific exception handling should be used
					log.warn("Unexpected exception", e);
				}
			}
		}
		
		try
		{
			chain.doFilter(request, response);
		}
		finally
		{
			if(null != postChainCallback)
			{
				try
				{
					log.debug("Running postChainCallback: {}", postChainCallback);
					// Restore failures are logged and swallowed so they do not replace the chain's
					// own outcome.
					postChainCallback.run();
				}
				catch(Exception e)
				{
					log.warn("Unexpected exception, ignoring", e);
				}
			}
		}
	}

	/**
	 * The restore task is chosen before the new columns are stored. A user with their own layout
	 * gets it stored back. Otherwise the user is reset to the default layout. Overlapping requests
	 * of one user share the first request's restore task, which runs when the last one finishes.
	 */
	private Runnable setUserColumnLayout(ApplicationUser user, List<NavigableField> columns)
			throws ColumnLayoutStorageException
	{
		synchronized(pendingRestores)
		{
			final String userKey = user.getKey();
			Runnable restoreTask = pendingRestores.get(userKey);
			
			try
			{
				// Only the first overlapping request captures what to restore. Later ones reuse
				// it, because by then the stored layout is already the temporary one.
				if(null == restoreTask)
				{
					restoreTask = new RestoreDefaultLayoutTask(user, columnLayoutManager);
					
					// A user with no layout of their own, or whose editable layout comes back
					// null, keeps the default-reset task.
					if(columnLayoutManager.hasColumnLayout(user))
					{
						final EditableUserColumnLayout layout = columnLayoutManager.getEditableUserColumnLayout(user);
						
						if(null != layout)
						{
							restoreTask = new RestoreOriginalLayoutTask(layout, columnLayoutManager);
						}
					}
				}
			}
			finally
			{
				log.debug("Setting columns to {}", columns);
				final EditableUserColumnLayout columnLayout = columnLayoutManager.getEditableUserColumnLayout(user);
				columnLayout.setColumns(columns);
				columnLayoutManager.storeEditableUserColumnLayout(columnLayout);
				
			}
			
			pendingRestores.put(userKey, restoreTask);
			final Integer activeCount = activeCounts.get(userKey);
			// Example: a second overlapping request finds a count of 1 and raises it to 2; the
			// first release then only lowers it back to 1.
			activeCounts.put(userKey, null == activeCount ? 1 : activeCount + 1);
			
			return new Runnable()
			{
				@Override
				public void run()
				{
					releaseColumnLayout(userKey);
				}
			};
		}
	}

	private void releaseColumnLayout(String userKey)
	{
		synchronized(pendingRestores)
		{
			// Precondition: setUserColumnLayout has registered a count for this user.
			final int activeCount = activeCounts.get(userKey) - 1;
			
			if(activeCount > 0)
			{
				activeCounts.put(userKey, activeCount);
				return;
			}
			
			// Both entries are removed before the restore runs, so a restore that throws leaves no
			// stale state; its exception reaches the catch in doFilter. Because the lock is held,
			// a new request from the same user waits until the old layout is back.
			activeCounts.remove(userKey);
			pendingRestores.remove(userKey).run();
		}
	}

	/**
	 * Parses a comma-separated list of field ids into navigable fields, putting issue key and
	 * summary first when the list omits them. Blank entries, unknown ids and ids whose lookup
	 * throws are skipped. Example: "status,,priority" gives issuekey, summary, status, priority,
	 * and "summary,status" gives issuekey, summary, status.
	 */
	private @Nullable List<NavigableField> getColumnsFromFarams(@Nullable final String columnsStr)
	{
		if(null != columnsStr
				&& StringUtils.isNotBlank(columnsStr))
		{
			final String[] columnIds = columnsStr.split(",");
			
			{
				// The extra two slots leave room for the issue key and summary that may be
				// prepended.
				final List<NavigableField> columns = new ArrayList<>(columnIds.length + 2);
				
				if(false == Arrays.asList(columnIds).contains("issuekey"))
				{
					columns.add(Utils.nn(fieldManager.getNavigableField("issuekey")));
				}
				
				if(false == Arrays.asList(columnIds).contains("summary"))
				{
					columns.add(Utils.nn(fieldManager.getNavigableField("summary")));
				}
				
				for(String columnId: columnIds)
				{
					if(StringUtils.isNotBlank(columnId))
					{
						try
						{
							final NavigableField field = fieldManager.getNavigableField(columnId);
							
							if(null != field)
							{
								columns.add(field);
							}
						}
						catch(RuntimeException e)
						{
							log.warn("Unexpected exception", e);
							log.debug("Ignoring column '{}'", columnId);
						}
					}
				}
				
				// Returning null rather than an empty list tells doFilter to leave the layout
				// alone.
				if(CollectionUtils.isNotEmpty(columns))
				{
					return columns;
				}
			}
		}
		
		return null;
	}

	/**
	 * Loads the filter id first. A JQL parameter then replaces that filter's query, or yields a
	 * new unsaved request when no filter was loaded. Example: qoti-fid=12 with qoti-jql gives
	 * filter 12 carrying the new query, while a non-numeric qoti-fid with qoti-jql gives a request
	 * built from the JQL alone. JQL that fails to parse makes the result null even when the filter
	 * was found.
	 */
	private @Nullable SearchRequest getSearchRequestFromParams(@Nullable final String filterIdStr,
			@Nullable final String jqlStr, final ApplicationUser user)
	{
		final SearchRequest searchRequest;
		
		if(null == filterIdStr)
		{
			searchRequest = null;
		}
		else
		{
			searchRequest = getSearchRequestFromFilter(filterIdStr, user);
		}
		
		if(null != jqlStr)
		{
			return getSearchRequestFromJql(searchRequest, jqlStr);
		}
		else
		{
			return searchRequest;
		}
	}

	private @Nullable SearchRequest getSearchRequestFromFilter(final String filterIdStr,
			final @Nullable ApplicationUser user)
	{
		final Long filterId;
		
		try
		{
			// A non-numeric id makes Long.valueOf throw NumberFormatException, which yields null
			// rather than an error.
			filterId = Long.valueOf(filterIdStr);
		}
		catch(RuntimeException e)
		{
			return null;
		}
		
		final SearchRequest searchRequest = searchRequestService.getFilter(new JiraServiceContextImpl(user), filterId);
		return searchRequest;
	}

	private @Nullable SearchRequest getSearchRequestFromJql(final @Nullable SearchRequest baseRequest,
			final String jqlStr)
	{
		try
		{
			final JqlQuery query = jqlHelper.parseJqlQuery(jqlStr);
			
			if(null != baseRequest)
			{
				// The loaded filter object itself is changed to carry the parsed query.
				baseRequest.setQuery(query);
				return baseRequest;
			}
			else
			{
				return new SearchRequest(query);
			}
		}
		catch (JqlParseException e)
		{
			log.warn("Exception parsing jql parameter", e);
			return null;
		}
	}

	private static class RestoreOriginalLayoutTask implements Runnable
	{
		private final EditableUserColumnLayout originalColumnLayout;
		private final ColumnLayoutManager columnLayoutManager;

		public RestoreOriginalLayoutTask(EditableUserColumnLayout originalColumnLayout,
				ColumnLayoutManager columnLayoutManager)
		{
			this.originalColumnLayout = originalColumnLayout;
			this.columnLayoutManager = columnLayoutManager;
		}

		@Override
		public void run()
		{
			try
			{
				columnLayoutManager.storeEditableUserColumnLayout(originalColumnLayout);
			}
			catch (ColumnLayoutStorageException e)
			{
				// Runnable cannot throw the checked storage exception, so it is wrapped;
				// releaseColumnLayout passes it on to doFilter, which logs it.
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Used when the user had no layout of their own; it resets them through
	 * restoreUserColumnLayout.
	 */
	private static class RestoreDefaultLayoutTask implements Runnable
	{
		private final ApplicationUser user;
		private final ColumnLayoutManager columnLayoutManager;

		public RestoreDefaultLayoutTask(ApplicationUser user, ColumnLayoutManager columnLayoutManager)
		{
			this.user = user;
			this.columnLayoutManager = columnLayoutManager;
		}

		@Override
		public void run()
		{
			try
			{
				columnLayoutManager.restoreUserColumnLayout(user);
			}
			catch (ColumnLayoutStorageException e)
			{
				// Wrapped for the same reason as in RestoreOriginalLayoutTask.
				throw new RuntimeException(e);
			}
		}
	}
}
