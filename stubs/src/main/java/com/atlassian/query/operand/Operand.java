// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.query.operand;

public interface Operand {
    String getName();

    String getDisplayString();

    <R> R accept(OperandVisitor<R> visitor);
}
