package com.ixderix.rf.config.filters;

/**
 * Identifies a user with admin access to a Rich Filter by user key.
 */
public interface AdminUserDef {
    /**
     * The unique user 'key' of the user.
     *
     * @return The key of the user.
     */
    String getUserKey();
}
