@NonNullByDefault
package com.ixderix.rf.web.rest.service;

import org.eclipse.jdt.annotation.NonNullByDefault;
