package pelredex.eval;

import java.util.List;

/**
 * Implements all the logic for a function. This includes both calculating the
 * result as well as any optimization for the expression.
 */
public interface Function {
	/**
	 * Evaluate the function with the given arguments. This can, but does not have
	 * to evaluate the argument expressions
	 * 
	 * @param args
	 *            the arguments. The size of this array must be equal to the number
	 *            of arguments
	 * @return the result of this operation.
	 */
	double eval(List<Expression> args);

	/**
	 * Fixed argument count that eval expects; BinaryFunction returns 2 and reads exactly args 0
	 * and 1.
	 */
	int getNumberOfArguments();
	
	/**
	 * Return true, iff this function is just a natural function (sin, cos, tan, exp, ...)
	 * and does not have any side effects.
	 */
	boolean isNaturalFunction();
}
