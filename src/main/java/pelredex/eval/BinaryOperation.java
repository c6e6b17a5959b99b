/*
 * A binary node of an expression tree: it combines two child Expressions under one Op and, beside
 * its double value, keeps a result type, an object or string payload and a boolean marker.
 * evaluate() evaluates both children first and stops on a negative child type. It then takes the
 * plain numeric switch when both children are numeric, or hands off to addJiaFa, dengyu, budengyu,
 * the string tests or qitashuzi when either child reports an object (2) or string (3) result.
 * Comparison and logic outcomes are recorded through setBoolean, and parents read them through
 * isBoolean before they look at a child's type. simplify() folds constant subtrees and moves
 * constants to the left in multiplication.
 */
package pelredex.eval;

import com.h.y.tool.Aid_String;

public class BinaryOperation implements Expression {

    /**
     * Tolerance for numeric EQ, NEQ, LT_EQ and GT_EQ; e.g. 0.1 + 0.2 gives 0.30000000000000004,
     * which differs from 0.3 by about 5.6e-17, so EQ reports 1.
     */
    public static final double EPSILON = 1E-10;

    /**
     * NEGATION has the highest priority (7) and AND and OR the lowest (1); comparisons sit at 2,
     * arithmetic at 3 to 5, and CZ, CZQ and CZH share 6.
     */
    public enum Op {
        ADD(3),
        SUBTRACT(3),
        MULTIPLY(4),
        DIVIDE(4),
        MODULO(4),
        POWER(5),
        LT(2),
        LT_EQ(2),
        EQ(2),
        GT_EQ(2),
        GT(2),
        NEQ(2),
        AND(1),
        OR(1),
        CZ(6),
        CZQ(6),
        CZH(6),
        NEGATION(7);
        private final int priority;

        private Op(int priority) {
            this.priority = priority;
        }

        public int getPriority() {
            return priority;
        }
    }

    private final Op op;
    /**
     * The children are not final because setLeft and simplify() reassign them.
     */
    private Expression left;
    private Expression right;

    private boolean sealed = false;

    /**
     * Beyond the listed codes, a negative value marks a failed evaluation; evaluate() copies a
     * child's negative type into this node and returns it as the value.
     */
    private int type = 0;            // 结果类型。 0 默认类型，无其他事先说明   2 表达式的结果是对象   3 表达式的结果为字符串
    private int mode = 0;            // 模式。 0 表达式正常   1 表达式异常，抛出异常的位置位于表达式中
    private Object data = null;     // 结果对象
    private String dataStr = null;   // 结果字符串
    /**
     * Set through setBoolean and put back to -1 at the start of each evaluate(); getExpressionOjb
     * checks a child's value here before its type.
     */
    private int booleanResult = -1;  // true = 1,false = 0, -1 当前不是计算boolean结果

    public BinaryOperation(Op op, Expression left, Expression right) {
        this.op = op;
        this.left = left;
        this.right = right;
    }

    public Op getOp() {
        return op;
    }

    public Expression getLeft() {
        return left;
    }

    public void setLeft(Expression left) {
        this.left = left;
    }

    public Expression getRight() {
        return right;
    }

    public void seal() {
        this.sealed = true;
    }

    public boolean isSealed() {
        return sealed;
    }

    /**
     * 逻辑运算之等于运算
     */
    private double dengyu(int leftT, int rightT, double left, double right) {
        // Both sides become objects through getExpressionOjb, so a child that last produced a
        // comparison arrives as the text true or false. Two nulls are equal. If either side is not
        // a Number, both are compared as text after mapping true to 1 and false to 0;
        // String.valueOf turns a lone null into the word "null", so null against the string "null"
        // yields 1.
        Object leftOjb = getExpressionOjb(this.left, leftT, left);
        Object rightOjb = getExpressionOjb(this.right, rightT, right);

        if (leftOjb == null && rightOjb == null) {
            return setBoolean(1);
        }

        if (!(leftOjb instanceof Number) || !(rightOjb instanceof Number)) {
            String leftStr = String.valueOf(leftOjb);
            if ("true".equals(leftStr)) {
                leftStr = "1";
            } else if ("false".equals(leftStr)) {
                leftStr = "0";
            }
            String rightStr = String.valueOf(rightOjb);
            if ("true".equals(rightStr)) {
                rightStr = "1";
            } else if ("false".equals(rightStr)) {
                rightStr = "0";
            }
            return setBoolean(leftStr.equals(rightStr) ? 1 : 0);
        } else {
            // Two Numbers are compared exactly with ==, without the EPSILON tolerance used in the
            // numeric switch.
            return setBoolean(((Number) leftOjb).doubleValue() == ((Number) rightOjb).doubleValue() ? 1 : 0);
        }
    }

    /**
     * 逻辑运算之不等于运算
     */
    private double budengyu(int leftT, int rightT, double left, double right) {
        // Mirrors dengyu with each outcome inverted: two nulls give 0, and the text or exact
        // numeric comparison gives 1 when the sides differ.
        Object leftOjb = getExpressionOjb(this.left, leftT, left);
        Object rightOjb = getExpressionOjb(this.right, rightT, right);
        if (leftOjb == null && rightOjb == null) {
            return setBoolean(0);
        }

        if (!(leftOjb instanceof Number) || !(rightOjb instanceof Number)) {
            String leftStr = String.valueOf(leftOjb);
            if ("true".equals(leftStr)) {
                leftStr = "1";
            } else if ("false".equals(leftStr)) {
                leftStr = "0";
            }
            String rightStr = String.valueOf(rightOjb);
            if ("true".equals(rightStr)) {
                rightStr = "1";
            } else if ("false".equals(rightStr)) {
                rightStr = "0";
            }
            return setBoolean(!leftStr.equals(rightStr) ? 1 : 0);
        } else {
            return setBoolean(((Number) leftOjb).doubleValue() != ((Number) rightOjb).doubleValue() ? 1 : 0);
        }
    }

    /**
     * 两个字符串相加，或两个数相加，或一个数量一个字符串之间具有加法性质的运算
     */
    private double addJiaFa(int leftT, int rightT, double left, double right) {
        // When either child's mode is 1, no object or string handling is attempted and the
        // operands go through qitashuzi as plain numbers.
        if (this.left.getMode() == 1 || this.right.getMode() == 1) {
            return qitashuzi(leftT, rightT, left, right);
        }

        //获取表达左右矢量实际对象
        Object leftOjb = getExpressionOjb(this.left, leftT, left);
        Object rightOjb = getExpressionOjb(this.right, rightT, right);

        // When both sides are null the result stays null, but its type follows the operands:
        // string (3) if either side was a string, object (2) otherwise. The returned 0 carries no
        // meaning on its own.
        if (leftOjb == null && rightOjb == null) {
            if (leftT == 3 || rightT == 3) {
                setType(3);
                setDataStr(null);
            } else {
                setType(2);
                setData(null);
            }
            return 0;
        }

        boolean leftIsDouble = leftOjb instanceof Number;
        boolean rightIsDouble = rightOjb instanceof Number;

        // Two Numbers add as doubles. A Number and a string that matches the signed decimal
        // pattern are parsed and added, e.g. 2 + "3.5" gives 5.5.
        if (leftIsDouble && rightIsDouble) {
            return ((Number) leftOjb).doubleValue() + ((Number) rightOjb).doubleValue();
        } else {
            String rightStr = String.valueOf(rightOjb);
            if (leftIsDouble && rightStr.matches("[-+]?\\d*(\\.\\d+)?")) {
                try {
                    double lefts = ((Number) leftOjb).doubleValue();
                    double rights = Double.parseDouble(rightStr);
                    return lefts + rights;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            String leftStr = String.valueOf(leftOjb);
            if (rightIsDouble && leftStr.matches("[-+]?\\d*(\\.\\d+)?")) {
                try {
                    double lefts = Double.parseDouble(leftStr);
                    double rights = ((Number) rightOjb).doubleValue();
                    return lefts + rights;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // In every other case the result is text concatenation with type 3, e.g. "ab" + "c"
            // gives "abc" and null + "x" gives "nullx". Callers must read getDataStr, because the
            // returned 0 is only a placeholder.
            setType(3);
            setDataStr(leftStr + rightStr);
            return 0;
        }
    }

    /**
     * 加法运算之外的其他数学运算(减、乘、除、幂计算、逻辑运算 小于、小于等于、大于、大于等于)
     */
    private double qitashuzi(int leftT, int rightT, double leftExp, double rightExp) {
        //T_0或T_1类型的数值为原数值
        double left = getExpression(this.left, leftT, leftExp);
        // getExpression sets the type to -1 when a numeric-looking payload fails to parse;
        // checking after each side stops before the operator runs and returns that negative type
        // as the value.
        if (type < 0) return type;

        //T_0或T_1类型的数值为原数值
        double right = getExpression(this.right, rightT, rightExp);
        if (type < 0) return type;

        //执行运算
        switch (op) {
            // Same arithmetic as the numeric switch in evaluate(), applied after getExpression has
            // converted object and string operands to doubles.
            case ADD:
                return left + right;
            case SUBTRACT:
                return left - right;
            case MULTIPLY:
            	return left * right;
            case DIVIDE:
                return left / right;
            case MODULO:
                return left % right;
            case POWER:
                return Math.pow(left, right);
            case LT:
                return setBoolean(left < right ? 1 : 0);
            case LT_EQ:
                // LT_EQ and GT_EQ count values within EPSILON as equal, so 1.00000000001 <= 1
                // gives 1, while LT and GT stay strict.
                return setBoolean(left < right || Math.abs(left - right) < EPSILON ? 1 : 0);
            case GT_EQ:
                return setBoolean(left > right || Math.abs(left - right) < EPSILON ? 1 : 0);
            case GT:
                return setBoolean(left > right ? 1 : 0);
            case AND:
            	// AND and OR treat any nonzero value, negative ones included, as true, e.g. -2 AND
            	// 3 gives 1.
            	return setBoolean(Math.abs(left) > 0 && Math.abs(right) > 0 ? 1 : 0);
            case OR:
            	return setBoolean(Math.abs(left) > 0 || Math.abs(right)  > 0 ? 1 : 0);
            // Operators with no numeric meaning here mark this node with type -1 and return -1,
            // which a parent's evaluate() then passes upward.
            default:
                //非法运算 不该抛异常
                setType(-1);
                return -1;
        }
    }

    /**
     * 获取表达式结果
     */
    private Object getExpressionOjb(Expression expression, int expressionT, double expressionExp) {
        // A recorded boolean result takes precedence over the type code, so a comparison child
        // becomes the text "true" or "false" for the equality checks.
        int b = expression.isBoolean();
        if (b >= 0) {
            if (b == 0) {
                return "false";
            } else {
                return "true";
            }
        }
        if (expressionT == 2) {
            return expression.getData();
        } else if (expressionT == 3) {
            return expression.getDataStr();
        } else {
            // Numeric children are boxed as long when Aid_String.isInteger accepts the value and
            // as Double otherwise. This decides how they print in text comparisons, e.g. a long 1
            // prints as 1 rather than 1.0.
            return Aid_String.isInteger(expressionExp) ? (Object) (long) (expressionExp) : (Object) expressionExp;
        }
    }

    /**
     * 获取数值运算表达式、字符串转数值运算表达式 结果
     */
    private double getExpression(Expression expression, int expressionT, double expressionExp) {
        // Converts a child to a double for qitashuzi. Numeric types 0 and 1 pass through
        // unchanged. Object and string payloads are converted when they are Numbers or match the
        // signed decimal pattern. Anything else falls back to the double the child's evaluate()
        // returned.
        if (expressionT == 0 || expressionT == 1) {
            return expressionExp;
        } else if (expressionT == 2) {
            Object obj = expression.getData();
            if (obj != null) {
                if (obj instanceof Number) {
                    return ((Number) obj).doubleValue();
                }
                String str = obj.toString();
                if (str.matches("[-+]?\\d*(\\.\\d+)?")) {
                    try {
                        return Double.parseDouble(str);
                    } catch (Exception e) {
                        // When a matching string fails to parse, this node is flagged with type -1
                        // and 0 is returned; qitashuzi detects this through its type checks.
                        setType(-1);
                        return 0;
                    }
                }
            }
            return expressionExp;
        } else if (expressionT == 3) {
            String str = expression.getDataStr();
            if (str != null && str.matches("[-+]?\\d*(\\.\\d+)?")) {
                try {
                    return Double.parseDouble(str);
                } catch (Exception e) {
                    setType(-1);
                    return 0;
                }
            } else {
                return expressionExp;
            }
        } else {
            return expressionExp;
        }
    }

    /**
     * 获取表达式结果(字符串结果)
     */
    private String getExpressionStr_evaluate(Expression expression, int expressionT, double expressionExp) {
        // Text form used by CZ, CZQ and CZH; numeric children print as doubles, e.g. 12 becomes
        // "12.0", and null payloads become "null".
        if (expressionT == 2) {
            return String.valueOf(expression.getData());
        } else if (expressionT == 3) {
            return String.valueOf(expression.getDataStr());
        } else {
            return String.valueOf(expressionExp);
        }
    }

    /**
     * 该方法计算结果依赖于表达式左右，类型发生异常时，抛到父层-1异常
     */
    @Override
    public double evaluate() {
        // Parents read the type and the boolean marker right after evaluate(), so both are reset
        // here to keep results of the previous evaluation from carrying over.
        type = 0; booleanResult = -1;   // 每次计算前清除上次的结果类型
        // Both children are evaluated before any type check, including the left side of NEGATION,
        // whose value is then ignored.
        double left = this.left.evaluate();
        double right = this.right.evaluate();
        // Types are read only after evaluating, because each child sets its type during its own
        // evaluate().
        int leftT = this.left.getType();
        int rightT = this.right.getType();
        if (leftT < 0) {
            setType(leftT);
            return leftT;
        }
        if (rightT < 0) {
            setType(rightT);
            return rightT;
        }
        // Any object or string operand leaves the numeric switch. ADD may concatenate, EQ and NEQ
        // compare as objects or text, CZ, CZQ and CZH test substrings, NEGATION tests the right
        // payload, and the remaining operators convert to numbers in qitashuzi.
        if (leftT == 3 || rightT == 3 || leftT == 2 || rightT == 2) {
            if (op == Op.ADD) {
                return addJiaFa(leftT, rightT, left, right);
            } else if (op == Op.EQ) {
                return dengyu(leftT, rightT, left, right);
            } else if (op == Op.NEQ) {
                return budengyu(leftT, rightT, left, right);
            }
            //左右两边类型不同，且不是加、等于、不等于，只能用于逻辑计算结果
            else if (op == Op.CZ) {
                // CZ is contains, CZQ startsWith and CZH endsWith, applied to the text forms of
                // the two children.
                return setBoolean(getExpressionStr_evaluate(this.left, leftT, left).contains(getExpressionStr_evaluate(this.right, rightT, right)) ? 1 : 0);
            } else if (op == Op.CZQ) {
                return setBoolean(getExpressionStr_evaluate(this.left, leftT, left).startsWith(getExpressionStr_evaluate(this.right, rightT, right)) ? 1 : 0);
            } else if (op == Op.CZH) {
                return setBoolean(getExpressionStr_evaluate(this.left, leftT, left).endsWith(getExpressionStr_evaluate(this.right, rightT, right)) ? 1 : 0);
            } else if (op == Op.NEGATION) {
                // NEGATION looks only at the right side. A null payload or the text null, false, 0
                // or 0.0 yields 1, and any other payload yields 0; a numeric right side yields 1
                // only when it equals 0.
                if (rightT == 2) {
                    Object rightObj = this.right.getData();
                    if (rightObj == null) return setBoolean(1);
                    String s = String.valueOf(rightObj);
                    if ("null".equals(s) || "false".equals(s) || "0".equals(s) || "0.0".equals(s)) {
                        return setBoolean(1);
                    } else {
                        return setBoolean(0);
                    }
                } else if (rightT == 3) {
                    String str = this.right.getDataStr();
                    if (str == null || "null".equals(str) || "false".equals(str) || "0".equals(str) || "0.0".equals(str)) {
                        return setBoolean(1);
                    } else {
                        return setBoolean(0);
                    }
                }
                return setBoolean(right == 0 ? 1 : 0);
            } else {        // 左右两边类型不同，且不是加、等于、不等于，只能用于逻辑计算结果
                return qitashuzi(leftT, rightT, left, right);
            }
        }
        // With both children numeric, the doubles are combined directly; comparison and logic
        // operators return 1 or 0 through setBoolean, so parents can also read them as booleans.
        switch (op) {
            case ADD:
                return left + right;
            case SUBTRACT:
                return left - right;
            case MULTIPLY:
            	return left * right;
            case DIVIDE:
                return left / right;
            case MODULO:
                return left % right;
            case POWER:
                return Math.pow(left, right);
            case LT:
                return setBoolean(left < right ? 1 : 0);
            case LT_EQ:
                return setBoolean(left < right || Math.abs(left - right) < EPSILON ? 1 : 0);
            case EQ:
                // Numeric EQ and NEQ use the EPSILON tolerance, unlike the exact comparison in
                // dengyu and budengyu.
                return setBoolean(Math.abs(left - right) < EPSILON ? 1 : 0);
            case GT_EQ:
                return setBoolean(left > right || Math.abs(left - right) < EPSILON ? 1 : 0);
            case GT:
                return setBoolean(left > right ? 1 : 0);
            case NEQ:
                return setBoolean(Math.abs(left - right) > EPSILON ? 1 : 0);
            case AND:
            	return setBoolean(Math.abs(left) > 0 && Math.abs(right) > 0 ? 1 : 0);
            case OR:
            	return setBoolean(Math.abs(left) > 0 || Math.abs(right)  > 0 ? 1 : 0);
            case CZ:
                // The numeric string tests compare double text. For example, 123 CZ 23 gives 1
                // because "123.0" contains "23.0", but 123 CZQ 12 gives 0 because "123.0" does not
                // start with "12.0".
                return setBoolean(String.valueOf(left).contains(String.valueOf(right)) ? 1 : 0);
            case CZQ:
                return setBoolean(String.valueOf(left).startsWith(String.valueOf(right)) ? 1 : 0);
            case CZH:
                return setBoolean(String.valueOf(left).endsWith(String.valueOf(right)) ? 1 : 0);
            case NEGATION:
                return setBoolean(right == 0 ? 1 : 0);  // 当前右值不是左右比较的时候，  condition-> true
            default:
                throw new UnsupportedOperationException(String.valueOf(op));
        }
    }

    @Override
    public Expression simplify() {
        // Children are replaced in place, so this node changes even when it is itself the node
        // returned.
        left = left.simplify();
        right = right.simplify();
        // Two constant children fold into a Constant holding this node's evaluate() result.
        if (left.isConstant() && right.isConstant()) return new Constant(evaluate());

        if (op == Op.MULTIPLY) {
            // For multiplication a constant right side is swapped to the left, e.g. (3 * x) * 2
            // becomes 2 * (3 * x), which trySimplifyRightSide then reduces to 6 * x.
            if (right.isConstant()) {
                // reorder so constant is always at the left
                Expression tmp = right;
                right = left;
                left = tmp;
            }
            if (right instanceof BinaryOperation) {
                Expression expression = trySimplifyRightSide();
                if (expression != null) return expression;
            }
        }

        return Expression.super.simplify();
    }


    private Expression trySimplifyRightSide() {
        // The caller has checked that right is a BinaryOperation. With the same op on both nodes
        // and both leading operands constant they merge, e.g. 2 * (3 * x) becomes 6 * x. When only
        // the right child's left operand is constant it is hoisted, e.g. x * (3 * y) becomes 3 *
        // (x * y). Otherwise null means no change.
        BinaryOperation bop = (BinaryOperation) right;
        // b * z * a => (b * a) * z => a*b et. al are constants => c* z
        if (op != bop.op) return null;

        if (left.isConstant() && bop.left.isConstant()) {
            if (op == Op.ADD) {
                return new BinaryOperation(op, new Constant(left.evaluate() + bop.left.evaluate()), bop.right);
            }
            if (op == Op.MULTIPLY) {
                return new BinaryOperation(op, new Constant(left.evaluate() * bop.left.evaluate()), bop.right);
            }
        }
        if (bop.left.isConstant()) {
            // move constant to left (and recursively simplify)
            return new BinaryOperation(op, bop.left, new BinaryOperation(op, left, bop.right));
        }
        return null;
    }

    @Override
    public String toString() {
        // Prints the node fully parenthesised with the enum name, e.g. (a MULTIPLY b) for children
        // printing a and b.
        return "(" + left.toString() + " " + op + " " + right + ")";
    }

    /******************************** 其他方法 */
    @Override
    public int getType() {
        // Parents read this right after evaluate(); a negative value stops their own evaluation.
        return type;
    }

    @Override
    public void setType(int type) {
        this.type = type;
    }

    @Override
    public int getMode() {
        return mode;
    }

    @Override
    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public Object getData() {
        return data;
    }

    @Override
    public void setData(Object data) {
        this.data = data;
    }

    @Override
    public String getDataStr() {
        return dataStr;
    }

    @Override
    public void setDataStr(String dataStr) {
        this.dataStr = dataStr;
    }

    @Override
    public int setBoolean(int isBoolean) {
        this.booleanResult = isBoolean;
        return isBoolean;
    }

    @Override
    public int isBoolean() {
        // Stays -1 until a comparison or logic operator calls setBoolean during the current
        // evaluate().
        return booleanResult;
    }
}
