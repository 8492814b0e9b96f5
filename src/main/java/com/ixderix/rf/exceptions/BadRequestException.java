/*
 * Checked exception carrying an ErrorBean whose toString becomes the exception message.
 */
package com.ixderix.rf.exceptions;

import com.ixderix.rf.web.rest.beans.ErrorBean;

public class BadRequestException extends Exception {
	private final ErrorBean errors;

	public BadRequestException(ErrorBean errors) {
		super(errors.toString());
		// With assertions on, an ErrorBean holding no errors fails here.
		assert(errors.hasAnyErrors()) : errors;
		this.errors = errors;
	}

	public ErrorBean getErrorBean() {
		return errors;
	}
}
