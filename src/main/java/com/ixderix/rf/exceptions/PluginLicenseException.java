/*
 * UnauthorizedException variant that always carries a Msg.
 */
package com.ixderix.rf.exceptions;

import com.ixderix.rf.util.i18n.Msg;

public class PluginLicenseException extends UnauthorizedException {

	public PluginLicenseException(Msg message) {
		super(message);
	}
}
