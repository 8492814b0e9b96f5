/*
 * A typed preference key for worklog attributes. Instances come only from parse, which gives empty
 * for null or invalid strings, and keys that start with "tempo_" count as Tempo attributes.
 */
package com.ixderix.rf.plugin.rfttd.attr;

import com.ixderix.rf.util.data.PrefKey;

import java.util.Optional;

import org.eclipse.jdt.annotation.Nullable;

public final class WorklogAttrKey extends PrefKey {

	private WorklogAttrKey(String keyString) {
		super(keyString);
	}

	public static final Optional<WorklogAttrKey> parse(@Nullable String keyString) {
		return Optional.ofNullable(keyString).filter(PrefKey::isValidPrefKey).map(WorklogAttrKey::new);
	}

	public final boolean isTempoAttribute() {
		return keyString.startsWith("tempo_");
	}
}
