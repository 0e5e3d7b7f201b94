// Small stand-in for the gesture lock pattern view library, written for this app.
package net.zj.gmcc.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 3x3 gesture pattern input. The view is split into 3x3 equal cells; a touch within a third of a
 * cell's size from its centre selects that cell, each cell at most once per pattern.
 */
public class LockPatternView extends View {
    private static final int GREY = Color.rgb(0x9e, 0x9e, 0x9e);
    private static final int BLUE = Color.rgb(0x21, 0x96, 0xf3);
    private static final int RED = Color.rgb(0xf4, 0x43, 0x36);

    /** One dot of the grid. */
    public static class Cell {
        private final int row;
        private final int column;

        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public static Cell of(int row, int column) {
            return new Cell(row, column);
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Cell && ((Cell) o).row == row && ((Cell) o).column == column;
        }

        @Override
        public int hashCode() {
            return row * 3 + column;
        }

        @Override
        public String toString() {
            return "(row=" + row + ",column=" + column + ")";
        }
    }

    /** How the current pattern is drawn: Wrong draws it red, the others blue. */
    public enum DisplayMode { Correct, Animate, Wrong }

    /** Receives pattern input events; lists passed are copies. */
    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    private final List<Cell> pattern = new ArrayList<Cell>();
    private final boolean[][] used = new boolean[3][3];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternListener listener;
    private DisplayMode displayMode = DisplayMode.Correct;
    private boolean inProgress;
    private float touchX;
    private float touchY;

    public LockPatternView(Context context) {
        this(context, null);
    }

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    public void setDisplayMode(DisplayMode mode) {
        displayMode = mode;
        invalidate();
    }

    /** Removes the pattern and resets the display mode. */
    public void clearPattern() {
        pattern.clear();
        used[0] = new boolean[3];
        used[1] = new boolean[3];
        used[2] = new boolean[3];
        displayMode = DisplayMode.Correct;
        inProgress = false;
        invalidate();
    }

    /** Parses one digit (row * 3 + column) per cell; null or empty gives an empty list. */
    public static List<Cell> stringToPattern(String string) {
        List<Cell> result = new ArrayList<Cell>();
        if (string != null) {
            for (int i = 0; i < string.length(); i++) {
                int n = string.charAt(i) - '0';
                result.add(Cell.of(n / 3, n % 3));
            }
        }
        return result;
    }

    /** Writes one digit (row * 3 + column) per cell; null gives "". */
    public static String patternToString(List<Cell> pattern) {
        StringBuilder sb = new StringBuilder();
        if (pattern != null) {
            for (Cell cell : pattern) {
                sb.append(cell.getRow() * 3 + cell.getColumn());
            }
        }
        return sb.toString();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                boolean had = !pattern.isEmpty();
                clearPattern();
                if (had && listener != null) {
                    listener.onPatternCleared();
                }
                inProgress = true;
                hit(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getHistorySize(); i++) {
                    hit(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                hit(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                inProgress = false;
                if (listener != null) {
                    if (pattern.isEmpty()) {
                        listener.onPatternCleared();
                    } else {
                        listener.onPatternDetected(new ArrayList<Cell>(pattern));
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                if (listener != null) {
                    listener.onPatternCleared();
                }
                break;
            default:
                return true;
        }
        invalidate();
        return true;
    }

    /** Adds the cell under (x, y) if the point is near its centre and the cell is unused. */
    private void hit(float x, float y) {
        touchX = x;
        touchY = y;
        float cw = getWidth() / 3f;
        float ch = getHeight() / 3f;
        if (cw <= 0 || ch <= 0 || x < 0 || y < 0) {
            return;
        }
        int column = (int) (x / cw);
        int row = (int) (y / ch);
        if (row > 2 || column > 2 || used[row][column]
                || Math.abs(x - (column + 0.5f) * cw) > cw / 3 || Math.abs(y - (row + 0.5f) * ch) > ch / 3) {
            return;
        }
        used[row][column] = true;
        pattern.add(Cell.of(row, column));
        if (listener != null) {
            if (pattern.size() == 1) {
                listener.onPatternStart();
            }
            listener.onPatternCellAdded(new ArrayList<Cell>(pattern));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cw = getWidth() / 3f;
        float ch = getHeight() / 3f;
        float dot = Math.min(cw, ch) / 10;
        int color = displayMode == DisplayMode.Wrong ? RED : BLUE;
        paint.setStyle(Paint.Style.FILL);
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                paint.setColor(used[row][column] ? color : GREY);
                canvas.drawCircle((column + 0.5f) * cw, (row + 0.5f) * ch, used[row][column] ? dot * 2 : dot, paint);
            }
        }
        paint.setColor(color);
        paint.setStrokeWidth(dot / 2);
        for (int i = 0; i < pattern.size(); i++) {
            Cell c = pattern.get(i);
            float x = (c.getColumn() + 0.5f) * cw;
            float y = (c.getRow() + 0.5f) * ch;
            if (i + 1 < pattern.size()) {
                Cell n = pattern.get(i + 1);
                canvas.drawLine(x, y, (n.getColumn() + 0.5f) * cw, (n.getRow() + 0.5f) * ch, paint);
            } else if (inProgress) {
                canvas.drawLine(x, y, touchX, touchY, paint);
            }
        }
    }
}
