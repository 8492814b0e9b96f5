/**
 * Makes declarations in this package non-null by default unless overridden.
 */
@NonNullByDefault
package com.ixderix.rf.collect.common;

import org.eclipse.jdt.annotation.NonNullByDefault;
