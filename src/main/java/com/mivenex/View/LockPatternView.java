package com.mivenex.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A 3 x 3 grid of dots that the user joins with a finger to draw an unlock pattern. The listener
 * hears each added dot and the finished pattern when the finger lifts.
 */
public class LockPatternView extends View {

    /** One dot of the grid. */
    public static class Cell {
        public final int row, column;

        Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public static Cell of(int row, int column) {
            return new Cell(row, column);
        }
    }

    public enum DisplayMode {
        Correct, Animate, Wrong
    }

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    private final List<Cell> _pattern = new ArrayList<>();
    private final boolean[][] _used = new boolean[3][3];
    private DisplayMode _mode = DisplayMode.Correct;
    private OnPatternListener _listener;
    private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LockPatternView(Context context) {
        this(context, null);
    }

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        _listener = listener;
    }

    public void setDisplayMode(DisplayMode mode) {
        _mode = mode;
        invalidate();
    }

    public void clearPattern() {
        _pattern.clear();
        for (boolean[] row : _used)
            Arrays.fill(row, false);
        _mode = DisplayMode.Correct;
        invalidate();
        if (_listener != null)
            _listener.onPatternCleared();
    }

    private float cellSize() {
        return Math.min(getWidth(), getHeight()) / 3f;
    }

    private float left() {
        return (getWidth() - cellSize() * 3) / 2;
    }

    private float top() {
        return (getHeight() - cellSize() * 3) / 2;
    }

    /** The dot under a point, when the point is near its centre. */
    private Cell hit(float x, float y) {
        float size = cellSize();
        if (size <= 0)
            return null;
        int col = (int) ((x - left()) / size), row = (int) ((y - top()) / size);
        if (row < 0 || row > 2 || col < 0 || col > 2)
            return null;
        float cx = left() + (col + 0.5f) * size, cy = top() + (row + 0.5f) * size;
        if (Math.hypot(x - cx, y - cy) > size / 3)
            return null;
        return Cell.of(row, col);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                clearPattern();
                if (_listener != null)
                    _listener.onPatternStart();
                add(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                add(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
                add(event.getX(), event.getY());
                if (!_pattern.isEmpty() && _listener != null)
                    _listener.onPatternDetected(new ArrayList<>(_pattern));
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void add(float x, float y) {
        Cell c = hit(x, y);
        if (c == null || _used[c.row][c.column])
            return;
        _used[c.row][c.column] = true;
        _pattern.add(c);
        invalidate();
        if (_listener != null)
            _listener.onPatternCellAdded(new ArrayList<>(_pattern));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = cellSize();
        int on = _mode == DisplayMode.Wrong ? Color.RED : Color.rgb(0x33, 0x99, 0xFF);
        _paint.setStrokeWidth(size / 12);
        _paint.setColor(on);
        for (int i = 1; i < _pattern.size(); i++) {
            Cell a = _pattern.get(i - 1), b = _pattern.get(i);
            canvas.drawLine(left() + (a.column + 0.5f) * size, top() + (a.row + 0.5f) * size,
                    left() + (b.column + 0.5f) * size, top() + (b.row + 0.5f) * size, _paint);
        }
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                _paint.setColor(_used[r][c] ? on : Color.LTGRAY);
                canvas.drawCircle(left() + (c + 0.5f) * size, top() + (r + 0.5f) * size, size / 6, _paint);
            }
        }
    }
}
