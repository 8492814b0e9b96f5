// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.upm.api.license.entity;

public enum LicenseError {
    EXPIRED, TYPE_MISMATCH, USER_MISMATCH, VERSION_MISMATCH
}
