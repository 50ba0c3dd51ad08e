/*
 * Paints a terminal selection onto a Canvas: a translucent filled outline over the rows between
 * the start and end handles, then the two handle bitmaps. It can instead draw a single paste
 * cursor bitmap. The fill color is derived once in the constructor from the color scheme, and all
 * geometry is read from a TerminalSelection at draw time. Each drawSelect call tells the
 * OnInverseHandlersListener whether either handle was drawn with the other handle's bitmap, so
 * that listener must be set before the first draw.
 */
package com.valmenex.terminal.selective;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.valmenex.terminal.BufferElementManager;
import com.valmenex.terminal.settings.TerminalColorScheme;

public class TerminalSelectionDrawing {

    /**
     * The fill alpha is ALPHA/FULL, 150/255, which matches the 0.588235294 in initPainter and the
     * 150 passed to Color.argb.
     */
    private static final float FULL = 255;
    private static final float ALPHA = 150.0f;

    private Bitmap startPointer;
    private Bitmap endPointer;
    private Bitmap pastePointer;

    private Paint selectPaint;
    private Paint pointerPaint;

    private OnInverseHandlersListener mOnInverseHandlers;

    public TerminalSelectionDrawing(Bitmap startPointer, Bitmap endPointer, Bitmap pasteCursor, TerminalColorScheme mScheme) {
        this.startPointer = startPointer;
        this.endPointer = endPointer;
        this.pastePointer = pasteCursor;

        selectPaint = new Paint();
        pointerPaint = new Paint();

        initPainter(mScheme);
    }

    private void initPainter(TerminalColorScheme mScheme) {
        selectPaint.setStyle(Paint.Style.FILL);

        // Derive the overlay color that, drawn with this alpha over the background, yields the scheme's select color
        float alpha = 0.588235294f;

        int finalColor = mScheme.getSelectColor();
        int rFinal = Color.red(finalColor);
        int gFinal = Color.green(finalColor);
        int bFinal = Color.blue(finalColor);


        int initialColor = mScheme.getBackgroundColor(BufferElementManager.DEFAULT_BACK_COLOR - 40);
        int rInitial = Color.red(initialColor);
        int gInitial = Color.green(initialColor);
        int bInitial = Color.blue(initialColor);

        // Solves final = alpha * overlay + (1 - alpha) * background for the overlay, per channel.
        // E.g. select red 100 over background red 0 gives 100 / 0.588 = 170, and 0.588 * 170 is
        // about 100 again.
        int r = (int) ((rFinal - (1 - alpha) * rInitial) / alpha);
        int g = (int) ((gFinal - (1 - alpha) * gInitial) / alpha);
        int b = (int) ((bFinal - (1 - alpha) * bInitial) / alpha);

        // Targets the overlay cannot reach give values outside 0..255. E.g. select red 10 over
        // background red 200 gives (10 - 82.4) / 0.588, about -123, which is clamped to 0.
        r = clampColor(r);
        g = clampColor(g);
        b = clampColor(b);

        selectPaint.setColor(Color.argb(150, r, g, b));
    }

    private int clampColor(int c) {
        if (c < 0) c = 0;
        if (c > 255) c = 255;

        return c;
    }

    public void drawSelect(Canvas c, TerminalSelection mSelection) {

        drawSelectionArea(c, mSelection);

        drawPointer(c, mSelection.getStartPointerPos().x, mSelection.getStartPointerPos().y,
                mSelection.getEndPointerPos().x, mSelection.getEndPointerPos().y, mSelection);
    }

    /**
     * Centers the paste cursor horizontally on the paste point, with its top at the point's y.
     */
    public void drawPaste(Canvas c, TerminalSelection mSelection) {
        c.drawBitmap(this.pastePointer, mSelection.getPasterPointerPos().x - this.pastePointer.getWidth() / 2, mSelection.getPasterPointerPos().y, pointerPaint);
    }

    private void drawSelectionArea(Canvas c, TerminalSelection mSelection) {
        c.drawPath(constructPath(mSelection), selectPaint);
    }

    /**
     * Builds one closed polygon: from the start x to the right edge on the first row, full width
     * for the rows between, and from the left edge to the end x on the last row. The first row
     * spans sy to sy + cHeight and the last row spans ey - cHeight to ey.
     */
    private Path constructPath(TerminalSelection mSelection) {
        int sx = mSelection.getStartPointerPos().x;
        int sy = mSelection.getStartPointerPos().y;
        int ex = mSelection.getEndPointerPos().x;
        int ey = mSelection.getEndPointerPos().y;
        int cHeight = mSelection.getCharHeight();
        int maxX = mSelection.getTerminalWidth();

        // A start above the view is pinned one row above the top, and an end below the view one
        // row past the bottom, so the cut-off edges stay off screen.
        if (sy < 0) {
            sy = -mSelection.getCharHeight();
        }

        if (ey > mSelection.getTerminalHeight()) {
            ey = mSelection.getTerminalHeight() + mSelection.getCharHeight();
        }

        Path path = new Path();
        path.moveTo(sx, sy);
        path.lineTo(maxX, sy);
        path.lineTo(maxX, ey - cHeight);
        path.lineTo(ex, ey - cHeight);
        path.lineTo(ex, ey);
        path.lineTo(0, ey);
        path.lineTo(0, sy + cHeight);
        path.lineTo(sx, sy + cHeight);
        path.lineTo(sx, sy);

        path.close();

        return path;
    }

    /**
     * The start handle normally sits left of chLeft, hanging below the start row. When that would
     * cross the left edge, the end bitmap is drawn at chLeft instead and the listener is told
     * true. The end handle mirrors this at the right edge, using the start bitmap placed left of
     * nchLeft.
     */
    private void drawPointer(Canvas c, int chLeft, int chTop, int nchLeft, int nchTop, TerminalSelection selection) {
        if (chLeft - startPointer.getWidth() < 0) {
            c.drawBitmap(endPointer, chLeft, chTop + selection.getCharHeight(), pointerPaint);

            mOnInverseHandlers.onInverseStartHandlers(true);
        } else {
            c.drawBitmap(startPointer, chLeft - startPointer.getWidth(), chTop + selection.getCharHeight(), pointerPaint);

            mOnInverseHandlers.onInverseStartHandlers(false);
        }

        if (nchLeft + endPointer.getWidth() >= selection.getTerminalWidth()) {
            c.drawBitmap(startPointer, nchLeft - startPointer.getWidth(), nchTop, pointerPaint);

            mOnInverseHandlers.onInverseEndHandlers(true);
        } else {
            c.drawBitmap(endPointer, nchLeft, nchTop, pointerPaint);

            mOnInverseHandlers.onInverseEndHandlers(false);
        }
    }

    /**
     * Null is ignored; drawPointer calls this listener on every draw without a check.
     */
    public void setOnInverseHandlersListener(OnInverseHandlersListener onInverseHandlersListener) {
        if (onInverseHandlersListener != null) {
            mOnInverseHandlers = onInverseHandlersListener;
        }
    }
}
