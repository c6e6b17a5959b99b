/*
 * Adapts a two-argument double function to Function: it evaluates argument 0, then argument 1,
 * returns the first NaN it meets without evaluating further, and otherwise delegates to eval(left,
 * right).
 */
package pelredex.eval;

import java.util.List;

public abstract class BinaryFunction implements Function {

    @Override
    public double eval(List<Expression> args) {
        double left = args.get(0).evaluate();
        if (Double.isNaN(left)) return left;
        double right = args.get(1).evaluate();
        if (Double.isNaN(right)) return right;
        
        return eval(left,right);
    }

    protected abstract double eval(double arg0, double arg1);

    @Override
    public int getNumberOfArguments() {
        return 2;
    }
    
    @Override
    public boolean isNaturalFunction() {
        return true;
    }
}
