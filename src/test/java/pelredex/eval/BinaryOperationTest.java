/*
 * Builds BinaryOperation trees from Constant leaves and checks evaluate's numeric, comparison and
 * string results. It also checks simplify's constant folding and how evaluating again resets the
 * result type. A Constant given type 3 and a data string acts as text, and the same type 3 marks a
 * string result.
 */
package pelredex.eval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import pelredex.eval.BinaryOperation.Op;

public class BinaryOperationTest {

    private static Expression num(double v) {
        return new Constant(v);
    }

    private static Expression str(String s) {
        Constant c = new Constant(0);
        c.setType(3);
        c.setDataStr(s);
        return c;
    }

    private static BinaryOperation op(Op op, Expression l, Expression r) {
        return new BinaryOperation(op, l, r);
    }

    @Test
    public void evaluatesArithmeticAndComparisons() {
        // (2 + 3) * 4 - 7 % 4
        BinaryOperation sum = op(Op.SUBTRACT, op(Op.MULTIPLY, op(Op.ADD, num(2), num(3)), num(4)), op(Op.MODULO, num(7), num(4)));
        // Traced: 2 + 3 = 5, 5 * 4 = 20, 7 % 4 = 3, and 20 - 3 = 17.
        assertEquals(17, sum.evaluate(), 0);
        assertEquals(1024, op(Op.POWER, num(2), num(10)).evaluate(), 0);

        BinaryOperation lt = op(Op.LT, num(2), num(3));
        // A comparison evaluates to 1 for true and 0 for false, and isBoolean reports 1 on a
        // comparison node.
        assertEquals(1, lt.evaluate(), 0);
        assertEquals(1, lt.isBoolean());
        assertEquals(0, op(Op.GT, num(2), num(3)).evaluate(), 0);
        // 0.1 + 0.2 == 0.3 within EPSILON
        assertEquals(1, op(Op.EQ, op(Op.ADD, num(0.1), num(0.2)), num(0.3)).evaluate(), 0);
        // a comparison's result reads as true/false text beside a string
        assertEquals(1, op(Op.EQ, op(Op.GT, num(3), num(2)), str("1")).evaluate(), 0);
    }

    @Test
    public void concatenatesStringsAndTestsContains() {
        // With a text operand, ADD concatenates: the number 3 is appended as "3" and the result
        // takes type 3, so the text is read through getDataStr.
        BinaryOperation cat = op(Op.ADD, str("第"), num(3));
        cat.evaluate();
        assertEquals(3, cat.getType());
        assertEquals("第3", cat.getDataStr());
        // a number plus numeric text adds
        assertEquals(5, op(Op.ADD, num(2), str("3")).evaluate(), 0);

        // CZ tests containment anywhere, while CZQ and CZH test the start and the end of the left
        // text.
        assertEquals(1, op(Op.CZ, str("hello"), str("ell")).evaluate(), 0);
        assertEquals(0, op(Op.CZ, str("hello"), str("xyz")).evaluate(), 0);
        assertEquals(1, op(Op.CZQ, str("hello"), str("he")).evaluate(), 0);
        assertEquals(1, op(Op.CZH, str("hello"), str("lo")).evaluate(), 0);
    }

    @Test
    public void simplifyFoldsAConstantProduct() {
        Expression folded = op(Op.MULTIPLY, num(6), num(7)).simplify();
        assertTrue(folded.isConstant());
        assertEquals(42, folded.evaluate(), 0);

        // 2 * (3 * x) becomes 6 * x
        Expression x = new Constant(5) {
            @Override
            public boolean isConstant() {
                return false;
            }
        };
        // x is a Constant whose isConstant is false, so simplify cannot fold it but it still
        // evaluates to 5. Only 2 and 3 combine, giving 6 on the left, and evaluation gives 6 * 5 =
        // 30.
        Expression e = op(Op.MULTIPLY, num(2), op(Op.MULTIPLY, num(3), x)).simplify();
        BinaryOperation b = (BinaryOperation) e;
        assertTrue(b.getLeft().isConstant());
        assertEquals(6, b.getLeft().evaluate(), 0);
        assertEquals(30, e.evaluate(), 0);
    }

    @Test
    public void evaluatingAgainDropsTheLastResultsType() {
        BinaryOperation e = op(Op.ADD, str("a"), num(1));
        e.evaluate();
        assertEquals("a1", e.getDataStr());

        // After a string result, putting a number on the left and evaluating again gives 2 + 1 = 3
        // with type 0, so the earlier string type does not stick.
        e.setLeft(num(2));
        assertEquals(3, e.evaluate(), 0);
        assertEquals(0, e.getType());
    }
}
