/**
 * Makes Eclipse null analysis treat this package's unannotated types as non-null.
 */
@NonNullByDefault
package com.ixderix.rf.collect.controller;

import org.eclipse.jdt.annotation.NonNullByDefault;
