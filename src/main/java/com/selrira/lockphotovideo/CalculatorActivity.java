/*
 * A calculator screen that builds an arithmetic expression from key presses and evaluates it on
 * the equals action, or opens PasscodeActivity when the typed text equals the calc_code string
 * resource. registerKey routes each key through the placement helpers, which edit the shared value
 * and operators state, and then redraws the display. value and operators must always change
 * together.
 */
package com.selrira.lockphotovideo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.LinkedList;

public class CalculatorActivity extends Activity {
    public static final String ADD = "+";
    public static final String SUB = "−";
    public static final String DIV = "÷";
    public static final String MUL = "✕";
    public String value = "";
    /**
     * Holds the operator symbols in the order they appear in value. calculate pairs the nth one
     * with the operand after it, so this list must stay in step with value.
     */
    public LinkedList<String> operators = new LinkedList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calculator);
    }


    public void registerKey(View view) {
        switch (view.getId()) {
            case R.id.buttonAdd:
                safelyPlaceOperator(ADD);
                break;
            case R.id.buttonSub:
                safelyPlaceOperator(SUB);
                break;
            case R.id.buttonDiv:
                safelyPlaceOperator(DIV);
                break;
            case R.id.buttonMul:
                safelyPlaceOperator(MUL);
                break;
            case R.id.buttonDel:
                deleteFromLeft();
                break;
            case R.id.button0:
                safelyPlaceOperand("0");
                break;
            case R.id.button1:
                safelyPlaceOperand("1");
                break;
            case R.id.button2:
                safelyPlaceOperand("2");
                break;
            case R.id.button3:
                safelyPlaceOperand("3");
                break;
            case R.id.button4:
                safelyPlaceOperand("4");
                break;
            case R.id.button5:
                safelyPlaceOperand("5");
                break;
            case R.id.button6:
                safelyPlaceOperand("6");
                break;
            case R.id.button7:
                safelyPlaceOperand("7");
                break;
            case R.id.button8:
                safelyPlaceOperand("8");
                break;
            case R.id.button9:
                safelyPlaceOperand("9");
                break;

        }
        this.display();
    }


    private void display() {
        ((TextView) findViewById(R.id.textViewAns)).setText(value);
    }

    private void display(String operator) {
        ((TextView) findViewById(R.id.textViewAns)).setText(operator);
    }

    /**
     * Replaces a lone leading zero in the current number. With value "5+0", the last operator is
     * at index 1 and index 2 holds '0', so the zero is removed and key 7 gives "5+7". On empty
     * value or right after an operator, lastOp equals length - 1 and the check is skipped.
     */
    private void safelyPlaceOperand(String op) {
        int lastOp = findLastOperator();
        if (lastOp != value.length() - 1) {
            if (value.charAt(lastOp + 1) == '0') {
                deleteTrailingZero();
            }
        }
        value += op;
    }

    /**
     * An operator right after another one replaces it, so "5+" followed by ✕ gives "5✕". On empty
     * value neither branch runs, so an expression cannot start with an operator.
     */
    private void safelyPlaceOperator(String op) {
        if (this.endsWithOperator()) {
            deleteFromLeft();
            value += op;
            operators.add(op);
        } else if (endsWithNumber()) {
            value += op;
            operators.add(op);
        }
    }

    private void deleteTrailingZero() {
        if (value.endsWith("0")) {
            deleteFromLeft();
        }
    }

    /**
     * Removes the last character of value, first popping the last operator when that character is
     * an operator, so the two stay matched. It does nothing on empty value.
     */
    private void deleteFromLeft() {
        if (value.length() > 0) {
            if (this.endsWithOperator())
                operators.removeLast();
            value = value.substring(0, value.length() - 1);
        }
    }

    private boolean endsWithNumber() {
        return value.length() > 0 && Character.isDigit(value.charAt(value.length() - 1));
    }

    private boolean endsWithOperator() {
        return value.endsWith(ADD) || value.endsWith(SUB)
                || value.endsWith(MUL) || value.endsWith(DIV);
    }

    /**
     * Returns the index of the rightmost operator symbol, or -1 when value has none.
     */
    private int findLastOperator() {
        return Math.max(value.lastIndexOf(ADD), Math.max(value.lastIndexOf(SUB), Math.max(value.lastIndexOf(MUL), value.lastIndexOf(DIV))));
    }

    public void calculate(View view) {

        // This check does not return; the code is cleared from the display, so the arithmetic
        // below finds no operator and stops.
        if (value.equals(getResources().getString(R.string.calc_code))) {
            Intent passActivity = new Intent(CalculatorActivity.this, PasscodeActivity.class);
            startActivity(passActivity);
            resetCalculator();
            display();
        }

        // With no operator there is nothing to evaluate, so the display is left as typed.
        if (operators.isEmpty()) return;
        if (this.endsWithOperator()) {
            display("incorrect format");
            resetCalculator();
            return;
        }
        String[] rands = value.split("\\u002B|\\u2212|\\u00F7|\\u2715");
        double result = Double.parseDouble(rands[0]);
        int index = 0;
        // Applies operators strictly left to right without precedence, so "2+3✕4" gives 5 and then
        // 20.
        for (String operator : operators) {
            result = applyOperation(operator, result, Double.parseDouble(rands[++index]));
        }
        // Shows at most three decimals and no trailing zeros, so 10÷4 shows 2.5 and 1÷3 shows
        // 0.333. The state is then reset, so the shown result is not reused as the next operand.
        DecimalFormat df = new DecimalFormat("0.###");
        display(df.format(result));
        resetCalculator();

    }

    private double applyOperation(String operator, double op1, double op2) {
        if (operator.equals(ADD)) return op1 + op2;
        if (operator.equals(SUB)) return op1 - op2;
        if (operator.equals(MUL)) return op1 * op2;
        if (operator.equals(DIV)) return op1 / op2;
        return 0d;
    }

    private void resetCalculator() {
        value = "";
        operators.clear();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

}
