// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.query.operand;

public interface OperandVisitor<R> {
    R visit(EmptyOperand empty);

    R visit(FunctionOperand function);

    R visit(MultiValueOperand multiValue);

    R visit(SingleValueOperand singleValueOperand);
}
