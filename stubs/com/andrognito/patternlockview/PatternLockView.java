// Stand-in for com.andrognito:patternlockview (not served by any registry here):
// a small working 3x3 pattern view written from the app's calls.
// Geometry: cell = (size - paddings) / 3 per axis; dot (row, col) centre at
// (paddingLeft + cellW * (col + 0.5), paddingTop + cellH * (row + 0.5));
// a touch hits a dot within 0.4 * min(cellW, cellH) of its centre.
package com.andrognito.patternlockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import com.andrognito.patternlockview.listener.PatternLockViewListener;
import java.util.ArrayList;
import java.util.List;

public class PatternLockView extends View {

    public enum PatternViewMode { CORRECT, WRONG }

    public static final class Dot {
        private final int row, column;
        private Dot(int row, int column) { this.row = row; this.column = column; }
        public int getId() { return row * 3 + column; }
    }

    /**
     * The grid is fixed at three by three in this stub, whereas the library view takes its dot
     * count from the dotCount attribute.
     */
    private static final Dot[] DOTS = new Dot[9];
    static { for (int i = 0; i < 9; i++) DOTS[i] = new Dot(i / 3, i % 3); }

    private final List<Dot> pattern = new ArrayList<>();
    private final List<PatternLockViewListener> listeners = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private PatternViewMode mode; // null while drawing
    private boolean drawing;
    private int normalColor = Color.WHITE, correctColor = Color.GREEN, wrongColor = Color.RED;

    /**
     * attrs only reach View in this stub: no colours or sizes are read from it, whereas the
     * library view reads styled attributes such as correctStateColor and wrongStateColor.
     */
    public PatternLockView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void addPatternLockListener(PatternLockViewListener l) { listeners.add(l); }

    public void setCorrectStateColor(int color) { correctColor = color; invalidate(); }

    public void setWrongStateColor(int color) { wrongColor = color; invalidate(); }

    public void setViewMode(PatternViewMode m) { mode = m; invalidate(); }

    public void clearPattern() {
        pattern.clear();
        mode = null;
        drawing = false;
        invalidate();
        for (PatternLockViewListener l : listeners) l.onCleared();
    }

    private float cellW() { return (getWidth() - getPaddingLeft() - getPaddingRight()) / 3f; }

    private float cellH() { return (getHeight() - getPaddingTop() - getPaddingBottom()) / 3f; }

    private float cx(Dot d) { return getPaddingLeft() + cellW() * (d.column + 0.5f); }

    private float cy(Dot d) { return getPaddingTop() + cellH() * (d.row + 0.5f); }

    private Dot hit(float x, float y) {
        if (getWidth() == 0 || getHeight() == 0) return null;
        float r = 0.4f * Math.min(cellW(), cellH());
        for (Dot d : DOTS) {
            float dx = x - cx(d), dy = y - cy(d);
            if (dx * dx + dy * dy <= r * r) return d;
        }
        return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cell = Math.min(cellW(), cellH());
        if (cell <= 0) return;
        int color = mode == null ? normalColor : mode == PatternViewMode.WRONG ? wrongColor : correctColor;
        paint.setStyle(Paint.Style.FILL);
        for (Dot d : DOTS) {
            boolean on = pattern.contains(d);
            paint.setColor(on ? color : normalColor);
            canvas.drawCircle(cx(d), cy(d), cell * (on ? 0.12f : 0.08f), paint);
        }
        paint.setColor(color);
        paint.setStrokeWidth(cell * 0.06f);
        for (int i = 1; i < pattern.size(); i++) {
            Dot a = pattern.get(i - 1), b = pattern.get(i);
            canvas.drawLine(cx(a), cy(a), cx(b), cy(b), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!isEnabled()) return false;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pattern.clear();
                mode = null;
                drawing = true;
                add(e);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (drawing) add(e);
                return true;
            case MotionEvent.ACTION_UP:
                if (!drawing) return true;
                add(e);
                drawing = false;
                if (!pattern.isEmpty())
                    for (PatternLockViewListener l : listeners) l.onComplete(new ArrayList<>(pattern));
                return true;
        }
        return super.onTouchEvent(e);
    }

    private void add(MotionEvent e) {
        Dot d = hit(e.getX(), e.getY());
        if (d == null || pattern.contains(d)) return;
        pattern.add(d);
        invalidate();
        for (PatternLockViewListener l : listeners) {
            if (pattern.size() == 1) l.onStarted();
            l.onProgress(new ArrayList<>(pattern));
        }
    }
}
