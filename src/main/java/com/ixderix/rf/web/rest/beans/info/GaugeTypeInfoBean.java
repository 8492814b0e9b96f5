/*
 * Serializes a GaugeType as its key and its label resolved for the request. For SLA success gauges
 * it also writes the success state as "sla". That state is extracted once in the constructor and
 * is null for every other gauge type. OPTIONS_COMPARATOR uses that state, the predefined order of
 * keys, the display name and the key string, in that order.
 */
package com.ixderix.rf.web.rest.beans.info;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.ixderix.rf.stats.gauge.GaugeType;
import com.ixderix.rf.stats.gauge.GaugeTypeKey;
import com.ixderix.rf.stats.gauge.SlaSuccessGaugeType;
import com.ixderix.rf.stats.sla.SlaSuccessState;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.cmp.CaseInsensitiveFirstComparator;
import com.ixderix.rf.util.rest.RequestCtx;

import java.util.Comparator;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.eclipse.jdt.annotation.Nullable;

public final class GaugeTypeInfoBean {
	/**
	 * Uses the SLA state first, via Utils.compareNullFirst, and then
	 * GaugeTypeKey.comparePredefined. Next comes the case-insensitive display name, and finally
	 * the raw key string, so distinct keys never compare equal.
	 */
	public static final Comparator<GaugeTypeInfoBean> OPTIONS_COMPARATOR = (a, b) -> {
		final int slaCmp = Utils.compareNullFirst(a.slaSuccessState, b.slaSuccessState);
		if (0 != slaCmp) {
			return slaCmp;
		}
		final int preCmp = GaugeTypeKey.comparePredefined(a.getKey(), b.getKey());
		if (0 != preCmp) {
			return preCmp;
		}
		final int nameCmp = CaseInsensitiveFirstComparator.NON_NULL.compare(a.displayName, b.displayName);
		if (0 != nameCmp) {
			return nameCmp;
		}
		return a.getKey().keyString.compareTo(b.getKey().keyString);
	};
	
	/**
	 * The gauge type is not serialized itself; only its key reaches the JSON through getKey.
	 */
	@JsonIgnore
	@com.fasterxml.jackson.annotation.JsonIgnore
	protected final GaugeType gaugeType;
	@JsonIgnore
	@com.fasterxml.jackson.annotation.JsonIgnore
	protected final String displayName;

	@JsonIgnore
	@com.fasterxml.jackson.annotation.JsonIgnore
	protected final @Nullable SlaSuccessState slaSuccessState;

	/**
	 * Only a SlaSuccessGaugeType supplies a success state; any other type leaves it null, which
	 * drops "sla" from the JSON.
	 */
	private GaugeTypeInfoBean(GaugeType gaugeType, String displayName) {
		this.gaugeType = gaugeType;
		this.displayName = displayName;
		if (this.gaugeType instanceof SlaSuccessGaugeType) {
			slaSuccessState = ((SlaSuccessGaugeType) this.gaugeType).getSuccessState();
		} else {
			slaSuccessState = null;
		}
	}

	public static GaugeTypeInfoBean of(GaugeType gaugeType, RequestCtx ctx) {
		// The gauge's label, resolved with ctx, becomes the display name.
		return new GaugeTypeInfoBean(gaugeType, gaugeType.getLabel().get(ctx));
	}

	@JsonProperty("key")
	@com.fasterxml.jackson.annotation.JsonProperty("key")
	public GaugeTypeKey getKey() {
		return gaugeType.getKey();
	}

	@JsonProperty("displayName")
	@com.fasterxml.jackson.annotation.JsonProperty("displayName")
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Despite the is prefix, this returns the success state object rather than a boolean. It is
	 * left out of the JSON when null, under both Jackson versions.
	 */
	@Nullable
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	@JsonProperty("sla")
	@com.fasterxml.jackson.annotation.JsonProperty("sla")
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public SlaSuccessState isSla() {
		return slaSuccessState;
	}

}
