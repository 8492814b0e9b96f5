// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.jql.parser;

public class JqlParseException extends Exception {
    private final JqlParseErrorMessage parseErrorMessage;

    public JqlParseException(JqlParseErrorMessage parseErrorMessage) {
        super(parseErrorMessage.toString());
        this.parseErrorMessage = parseErrorMessage;
    }

    public JqlParseErrorMessage getParseErrorMessage() {
        return parseErrorMessage;
    }
}
