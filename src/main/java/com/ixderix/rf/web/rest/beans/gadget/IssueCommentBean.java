/*
 * Turns a Jira comment into a JSON-ready bean holding its id, a body supplied by the caller, a
 * "created" entry and an optional "updated" entry. Each entry pairs the acting user with a date
 * formatted for the current request user. The nested date type gets that user through the
 * user-details type, which falls back to an anonymous entry when the user is null. It also looks
 * up avatar URLs as the current user sees them. Every property carries both codehaus and fasterxml
 * Jackson annotations, so either library writes the same property names.
 */
package com.ixderix.rf.web.rest.beans.gadget;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.user.ApplicationUser;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.rest.RequestCtx;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.map.annotate.JsonSerialize.Inclusion;
import org.eclipse.jdt.annotation.Nullable;

import static com.atlassian.jira.datetime.DateTimeStyle.COMPLETE;
import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL;
import static com.ixderix.rf.util.Utils.nn;

public class IssueCommentBean extends ReflectionToString
{
	/**
	 * NON_NULL under both libraries leaves the property out of the output when it is null, rather
	 * than writing a null value.
	 */
	@JsonSerialize(include = Inclusion.NON_NULL)
	@JsonProperty("id")
	@com.fasterxml.jackson.annotation.JsonProperty("id")
	@JsonInclude(NON_NULL)
	final @Nullable Long id;

	@JsonSerialize(include = Inclusion.NON_NULL)
	@JsonProperty("created")
	@com.fasterxml.jackson.annotation.JsonProperty("created")
	@JsonInclude(NON_NULL)
	final IssueCommentDate created;

	@JsonSerialize(include = Inclusion.NON_NULL)
	@JsonProperty("updated")
	@com.fasterxml.jackson.annotation.JsonProperty("updated")
	@JsonInclude(NON_NULL)
	final @Nullable IssueCommentDate updated;

	@JsonSerialize(include = Inclusion.NON_NULL)
	@JsonProperty("body")
	@com.fasterxml.jackson.annotation.JsonProperty("body")
	@JsonInclude(NON_NULL)
	final @Nullable String body;

	/**
	 * The comment's own body is not read here, so whatever text the caller passes is what gets
	 * written; a null body drops "body" from the JSON.
	 */
	public IssueCommentBean(final Comment comment, final AvatarService avatarService,
			final @Nullable String body, final RequestCtx ctx)
	{
		this.id = comment.getId();

		final Date created = nn(comment.getCreated());
		this.created = new IssueCommentDate(comment.getAuthorApplicationUser(), avatarService, created, ctx);

		// When the update time equals the creation time, the comment is treated as never edited,
		// so updated stays null and "updated" is omitted. A later update time adds a second entry
		// that names the update author instead of the creator.
		this.updated = comment.getUpdated().equals(comment.getCreated()) ?
				null :
				new IssueCommentDate(comment.getUpdateAuthorApplicationUser(), avatarService,
						nn(comment.getUpdated()), ctx);

		this.body = body;
	}

	private static class IssueCommentDate extends ReflectionToString
	{
		@JsonSerialize(include = Inclusion.NON_NULL)
		@JsonProperty("by")
		@com.fasterxml.jackson.annotation.JsonProperty("by")
		@JsonInclude(NON_NULL)
		final @Nullable UserDetails by;

		@JsonSerialize(include = Inclusion.NON_NULL)
		@JsonProperty("at")
		@com.fasterxml.jackson.annotation.JsonProperty("at")
		@JsonInclude(NON_NULL)
		final @Nullable String at;

		public IssueCommentDate(final @Nullable ApplicationUser by, final AvatarService avatarService,
				final Date at, final RequestCtx ctx)
		{
			// A null user gives an anonymous entry instead of failing; its avatar is still
			// resolved for the current request user.
			if (by == null)
			{
				this.by = UserDetails.anonymousUser(avatarService, ctx);

			} else
			{
				this.by = UserDetails.applicationUser(ctx.getUser(), by, avatarService);
			}

			// The timestamp is formatted with the current request user's date-time settings in
			// COMPLETE style, so two viewers can receive different strings for the same comment.
			this.at = ctx.dateTimeFormat.forUser(ctx.getUser()).withStyle(COMPLETE).format(at);
		}
	}

	private static class UserDetails extends ReflectionToString
	{
		/**
		 * These fields carry no NON_NULL rule of their own, unlike the outer bean's fields.
		 */
		@JsonProperty("anonymous")
		@com.fasterxml.jackson.annotation.JsonProperty("anonymous")
		final boolean anonymous;

		@JsonProperty("userName")
		@com.fasterxml.jackson.annotation.JsonProperty("userName")
		final @Nullable String userName;

		@JsonProperty("displayName")
		@com.fasterxml.jackson.annotation.JsonProperty("displayName")
		final @Nullable String displayName;

		@JsonProperty("avatarUrl")
		@com.fasterxml.jackson.annotation.JsonProperty("avatarUrl")
		final @Nullable String avatarUrl;

		/**
		 * Author form: anonymous is false, the names are copied from the author, and the avatar is
		 * resolved for currentUser viewing that author.
		 */
		private UserDetails(final @Nullable ApplicationUser currentUser, final ApplicationUser author, final AvatarService avatarService)
		{
			this.anonymous = false;
			this.userName = author.getUsername();
			this.displayName = author.getDisplayName();
			this.avatarUrl = getAvatarUrl(currentUser, author, avatarService);
		}

		/**
		 * Anonymous form: anonymous is true, both names are null, and the avatar is requested with
		 * a null author for the request user.
		 */
		private UserDetails(final AvatarService avatarService, final RequestCtx ctx)
		{
			this.anonymous = true;
			this.userName = null;
			this.displayName = null;
			this.avatarUrl = getAvatarUrl(ctx.getUser(), null, avatarService);
		}

		public static UserDetails anonymousUser(final AvatarService avatarService, final RequestCtx ctx)
		{
			return new UserDetails(avatarService, ctx);
		}

		public static UserDetails applicationUser(final @Nullable ApplicationUser currentUser, final ApplicationUser author,
				final AvatarService avatarService)
		{
			return new UserDetails(currentUser, author, avatarService);
		}

		/**
		 * The avatar is resolved as the current user sees it; a null author gives the anonymous
		 * avatar. Any exception gives a null URL, so one avatar lookup cannot fail the whole comment.
		 */
		private static @Nullable String getAvatarUrl(final @Nullable ApplicationUser currentUser, final @Nullable ApplicationUser author,  final AvatarService avatarService)
		{
			try
			{
				return avatarService.getAvatarURL(currentUser, author, Avatar.Size.SMALL).toString();

			} catch (final Exception ignored)
			{
				return null;
			}
		}
	}
}
