/*
 * Carries a cloud account id in the stored admin user's user key slot and exposes it under the
 * JSON name accountId for both Jackson libraries.
 */
package com.ixderix.rf.migrate.cloud;

import com.ixderix.rf.config.filters.impl.StoredAdminUser;

import org.codehaus.jackson.annotate.JsonProperty;

class MigratedAdminUser extends StoredAdminUser {
    public MigratedAdminUser(@JsonProperty("accountId") @com.fasterxml.jackson.annotation.JsonProperty("accountId") String accountId) {
        super(accountId);
    }

    @JsonProperty("accountId") @com.fasterxml.jackson.annotation.JsonProperty("accountId") @Override public String getUserKey() {
        return super.getUserKey();
    }
}
