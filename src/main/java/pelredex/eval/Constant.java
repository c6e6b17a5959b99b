package pelredex.eval;

/**
 * A fixed number. BinaryOperation.simplify folds operations on constants into one of these.
 */
public class Constant implements Expression {

    private final double value;

    private int type = 0;            // 结果类型。 0 默认类型，无其他事先说明   2 表达式的结果是对象   3 表达式的结果为字符串
    private int mode = 0;            // 模式。 0 表达式正常   1 表达式异常
    private Object data = null;     // 结果对象
    private String dataStr = null;   // 结果字符串
    private int booleanResult = -1;  // true = 1,false = 0, -1 不是boolean结果

    public Constant(double value) {
        this.value = value;
    }

    @Override
    public double evaluate() {
        return value;
    }

    @Override
    public boolean isConstant() {
        return true;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }

    @Override
    public int getType() {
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
        return booleanResult;
    }
}
