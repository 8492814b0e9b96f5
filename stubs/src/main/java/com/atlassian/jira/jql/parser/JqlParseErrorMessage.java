// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.jql.parser;

import com.atlassian.jira.util.I18nHelper;

public final class JqlParseErrorMessage {
    private final String message;
    private final int lineNumber;
    private final int columnNumber;

    public JqlParseErrorMessage(String message, int lineNumber, int columnNumber) {
        this.message = message;
        this.lineNumber = lineNumber;
        this.columnNumber = columnNumber;
    }

    public String getLocalizedErrorMessage(I18nHelper i18n) {
        return "Error in the JQL Query: " + message + " (line " + lineNumber + ", character " + columnNumber + ")";
    }

    @Override
    public String toString() {
        return getLocalizedErrorMessage(null);
    }
}
