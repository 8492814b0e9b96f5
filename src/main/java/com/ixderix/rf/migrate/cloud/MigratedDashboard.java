/*
 * Holds one dashboard for the cloud export, written with the fixed property order id, name,
 * description, owner, gadgets. The of factory takes a server portal page and resolves its owner to
 * an account id through MappedDataSupplier. It also orders the already-migrated gadgets by column
 * and then row, so the output layout does not depend on the order the gadgets arrive in.
 */
package com.ixderix.rf.migrate.cloud;

import com.atlassian.jira.portal.PortalPage;
import com.atlassian.jira.user.ApplicationUser;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.ixderix.rf.util.Immutable;
import com.ixderix.rf.util.Utils;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.eclipse.jdt.annotation.Nullable;

@JsonPropertyOrder({ "id", "name", "description", "owner", "gadgets" }) @com.fasterxml.jackson.annotation.JsonPropertyOrder(
    {
        "id", "name", "description", "owner", "gadgets" })
public final class MigratedDashboard {

    @JsonProperty("id") @com.fasterxml.jackson.annotation.JsonProperty("id") public final long dashboardId;

    @JsonProperty("name") @com.fasterxml.jackson.annotation.JsonProperty("name") public final String name;

    // Omitted from the JSON when null or empty, under either Jackson library, and the same holds
    // for owner.
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY) @JsonProperty("description") @com.fasterxml.jackson.annotation.JsonProperty(
        "description") @JsonInclude(JsonInclude.Include.NON_EMPTY) public final @Nullable String description;

    @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY) @JsonProperty("owner") @com.fasterxml.jackson.annotation.JsonProperty("owner")
    @JsonInclude(JsonInclude.Include.NON_EMPTY) public final @Nullable String owner;

    @JsonProperty("gadgets") @com.fasterxml.jackson.annotation.JsonProperty("gadgets") public final List<MigratedGadget> gadgets;

    public MigratedDashboard(long dashboardId, String name, @Nullable String description, @Nullable String owner, List<MigratedGadget> gadgets) {
        this.dashboardId = dashboardId;
        this.name = name;
        this.description = description;
        this.owner = owner;
        this.gadgets = Immutable.immutableListCopy(gadgets);
    }

    public static MigratedDashboard of(PortalPage portalPage, List<MigratedGadget> gadgets, MappedDataSupplier mappings) {
        // Owner is null, and so left out of the JSON, when the page has no owner or the owner's
        // key has no mapped account id.
        String owner = Optional.ofNullable(portalPage.getOwner()).map(ApplicationUser::getKey).flatMap(mappings::getAccountIdForUserKey)
            .orElse(null);

        // Sorts by column first, so gadgets at (col 1, row 0), (col 0, row 2) and (col 0, row 0)
        // come out as (0,0), (0,2), (1,0).
        return new MigratedDashboard(portalPage.getId(), portalPage.getName(), portalPage.getDescription(), owner,
            gadgets.stream().sorted(Comparator.comparing(MigratedGadget::getCol).thenComparing(MigratedGadget::getRow))
                .collect(Utils.toImmutableList()));
    }
}
