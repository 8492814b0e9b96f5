/*
 * Three named modes for how JQL is validated.
 */
package com.ixderix.rf.query;

public enum JqlValidationMode {
    SYNTAX,
    FULL,
    FULL_NO_LENGTH;
}
