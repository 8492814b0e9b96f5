/*
 * Wraps an ApplicationUser as a flat JSON object built from an ordered map. Serialization emits
 * only the map's entries through the any-getter, and the user object itself is ignored. of()
 * writes key, username and displayName; withAvatar() writes the same three and adds avatarUrl when
 * the avatar lookup succeeds.
 */
package com.ixderix.rf.web.rest.beans.rf;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.user.ApplicationUser;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.Utils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.eclipse.jdt.annotation.Nullable;

public class UserOutputBean extends ReflectionToString {

  @JsonIgnore
  @com.fasterxml.jackson.annotation.JsonIgnore
  private final ApplicationUser user;

  @JsonIgnore
  @com.fasterxml.jackson.annotation.JsonIgnore
  private final Map<String, ?> json;

  public UserOutputBean(ApplicationUser user, final Map<String, ?> json) {
    this.user = user;
    this.json = json;
  }

  /**
   * Each map entry becomes a top-level JSON property of this bean.
   */
  @JsonAnyGetter
  @com.fasterxml.jackson.annotation.JsonAnyGetter
  public Map<String, ?> toJson(){
    return json;
  }
  

  public static UserOutputBean of(ApplicationUser user) {
    // LinkedHashMap keeps insertion order, so the JSON keys come out as key, username,
    // displayName.
    Map<String, Object> json = new LinkedHashMap<>();
    json.put("key", Utils.nn(user.getKey()));
    json.put("username", Utils.nn(user.getUsername()));
    json.put("displayName", Utils.nn(user.getDisplayName()));
    return new UserOutputBean(user, json);
  }
  
  /**
   * currentUser may be null, and it is passed on as the viewer for the avatar lookup.
   */
  public static UserOutputBean withAvatar(ApplicationUser targetUser, 
      AvatarService avatarService, @Nullable ApplicationUser currentUser) {
    Map<String, Object> json = new LinkedHashMap<>();
    json.put("key", Utils.nn(targetUser.getKey()));
    json.put("username", Utils.nn(targetUser.getUsername()));
    json.put("displayName", Utils.nn(targetUser.getDisplayName()));
    // Any exception from the avatar lookup only leaves avatarUrl out, and the three basic fields
    // are still returned.
    try {
      String avatarUrl = 
          avatarService.getAvatarURL(currentUser, targetUser, Avatar.Size.SMALL).toString();
      json.put("avatarUrl", avatarUrl);
    } catch (Exception e) {
      // ignore
    }
    return new UserOutputBean(targetUser, json);
  }

}
