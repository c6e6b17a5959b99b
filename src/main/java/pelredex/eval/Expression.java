package pelredex.eval;

/**
 * An expression is a functor like object to evaluate the value of an expression. It 
 * can be evaluated again and again, even if the underlying values change.
 */
public interface Expression {

	/**
	 * Evaluate the expression with the actual values of the variables and the 
	 * functions.
	 * 
	 * @return the result of the evaluation.
	 */
	double evaluate();

	/**
	 * Determines whether this expression is constant.
	 * 
	 * @return true if the expression is constant, false otherwise.
	 */
	default boolean isConstant() {
		return false;
	}
	
	/**
	 * Check whether this expression can be folded. e.g. simplify the expression by either 
	 * or aggregating constants. The returned expression should evaluate to the same 
	 * value as this one, but it can be cheaper and must be constant iff this is constant.
	 * 
	 * @return a simpler expression or this.
	 */
	default Expression simplify() {
		return this;
	}
	
	
	/**
	 * Negative values mark a failed evaluation; BinaryOperation passes them upward as both its
	 * type and its result.
	 */
	int getType();

	/** 设置表达式输出结果类型
	 * @param t 结果类型。 0 默认类型，无其他事先说明   2 表达式的结果是对象   3 表达式的结果为字符串
	 */
	void setType(int t);

	int getMode();

	/** 设置结果 模式
	 * @param m 模式(是否为正常表达式)。 0 表达式正常   1 表达式异常
	 */
	void setMode(int m);

	/**
	 * Holds the result when getType() is 2, as getDataStr does when it is 3; evaluate()'s double
	 * is then not the value.
	 */
	Object getData();

	void setData(Object data);

	String getDataStr();

	void setDataStr(String dataStr);

	/** 设置结果类型为 Boolean
	 * @param b 为真 true =1, 为假 false =0
	 */
	int setBoolean(int b);

	/** 当前boolean结果为真 还是假
	 * @return null= -1,true = 1,false = 0
	 */
	int isBoolean();
}
