// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.query.operator;

public enum Operator {
    EQUALS("="), NOT_EQUALS("!="), LIKE("~"), NOT_LIKE("!~"), GREATER_THAN(">"), GREATER_THAN_EQUALS(">="),
    LESS_THAN("<"), LESS_THAN_EQUALS("<="), IN("in"), NOT_IN("not in"), IS("is"), IS_NOT("is not"),
    WAS("was"), WAS_NOT("was not"), WAS_IN("was in"), WAS_NOT_IN("was not in"), CHANGED("changed"),
    NOT_CHANGED("not changed"), FROM("from"), TO("to"), BY("by"), BEFORE("before"), AFTER("after"),
    DURING("during"), ON("on");

    private final String displayString;

    Operator(String displayString) {
        this.displayString = displayString;
    }

    public String getDisplayString() {
        return displayString;
    }

    @Override
    public String toString() {
        return displayString;
    }
}
