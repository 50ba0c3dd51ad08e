/*
 * Renders a TerminalDisplay's packed cell buffer into cached off-screen bitmaps, one full-screen
 * and one small preview, each with its own Canvas. Callers build a bitmap with constructBitmap and
 * set a color scheme, then call getScreenBitmapBuffer with refresh. That call remakes the paints
 * and paints background, text runs and cursor in that order. A redraw is partial when the buffer
 * lists dirty lines and full otherwise. Creating, returning and discarding bitmaps are
 * synchronized on this object.
 */
package com.valmenex.terminal.display;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;

import com.valmenex.terminal.BufferElementManager;
import com.valmenex.terminal.settings.TerminalColorScheme;
import com.valmenex.terminal.settings.TerminalSettings;
import com.valmenex.terminal.utils.SizeUtils;

public class TerminalDrawerManager {

    /**
     * Selects which cached bitmap and canvas pair a call reads or replaces.
     */
    public enum ViewTypeSize {
        FULL_SCREEN, SMALL_PREVIEW
    }

    private TerminalDisplay mTerminalDisplay;

    /**
     * putString reads this without a null check, so setColorScheme must run before any refresh
     * that draws text.
     */
    private TerminalColorScheme mColorScheme;

    private int mBackgroundColor = 0xff000000;

    /**
     * drawBackBuffer sets this during a refresh, after drawBackground has already read it.
     * Background clearing therefore follows the previous refresh's mode.
     */
    private boolean mFullDrawMode = true;

    private Paint mCursorPainter;
    private Paint mBackgroundPainter;

    /**
     * Set together with its canvas by constructBitmap and cleared together by discardBitmap; the
     * small pair below works the same way.
     */
    private Bitmap mScreenBufferBitmap;
    private Canvas mScreenCanvas;

    private Bitmap mSmallScreenBufferBitmap;
    private Canvas mSmallScreenCanvas;

    /**
     * putString clears these low 16 bits before comparing cells, so cells whose remaining bits are
     * equal join one drawing run.
     */
    private static final long chMask = 0xFFFFL;

    public TerminalDrawerManager(TerminalDisplay terminalDisplay) {
        mTerminalDisplay = terminalDisplay;
    }

    /**
     * Its initial color is overwritten before every draw in putString, so only typeface, size,
     * alignment and antialiasing carry through.
     */
    private Paint getForePainter(final TerminalSettings settings) {
        int foreColor;
        if (mTerminalDisplay.isReverseVideoMode()) {
            foreColor = settings.getTerminalBackColor();
        } else {
            foreColor = settings.getTerminalForeColor();
        }

        Paint painter = new Paint();
        painter.setColor(foreColor);
        painter.setStyle(Paint.Style.FILL);
        painter.setTextAlign(Paint.Align.LEFT);
        painter.setTypeface(settings.getFont());
        painter.setTextSize(settings.getFontSize());
        painter.setFlags(Paint.FILTER_BITMAP_FLAG);
        painter.setAntiAlias(true);
        return painter;
    }

    public void setTerminalSettings(TerminalSettings settings) {
        initPainters(settings);
    }

    /**
     * With a refresh, returns the repainted bitmap, or null when settings are null or
     * constructBitmap has not made that bitmap yet. Without a refresh, returns the cached bitmap,
     * which may be null.
     */
    public synchronized Bitmap getScreenBitmapBuffer(final Rect viewRect,
                                        final TerminalSettings settings,
                                        final ViewTypeSize viewTypeSize,
                                        final boolean withRefresh) {
        Bitmap resultBitmap = null;
        if (withRefresh) {
            if (settings != null) {
                initPainters(settings);

                switch (viewTypeSize) {
                    case FULL_SCREEN: {
                        if (mScreenCanvas != null) {
                            // The background clears old pixels first, text runs then fill their
                            // cells, and the cursor goes last so it overlays them.
                            drawBackground(mScreenCanvas, mTerminalDisplay.getDisplayBuffer().getDirtyLines(), viewRect, settings);
                            drawBackBuffer(mScreenCanvas, settings);
                            drawCursor(mScreenCanvas, settings);
                            resultBitmap = mScreenBufferBitmap;
                        }
                        break;
                    }
                    case SMALL_PREVIEW: {
                        if (mSmallScreenCanvas != null) {
                            drawBackground(mSmallScreenCanvas, mTerminalDisplay.getDisplayBuffer().getDirtyLines(), viewRect, settings);
                            drawBackBuffer(mSmallScreenCanvas, settings);
                            drawCursor(mSmallScreenCanvas, settings);
                            resultBitmap = mSmallScreenBufferBitmap;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        } else {
            switch (viewTypeSize) {
                case FULL_SCREEN: {
                    resultBitmap = mScreenBufferBitmap;
                    break;
                }
                case SMALL_PREVIEW: {
                    resultBitmap = mSmallScreenBufferBitmap;
                    break;
                }
                default:
                    break;
            }
        }
        return resultBitmap;
    }


    /**
     * Makes a new ARGB_8888 bitmap the cache for this view type. At 4 bytes per pixel, 1080 x 1920
     * needs about 8.3 MB. A zero width or height returns null and leaves the cache untouched. The
     * fields are assigned only after createBitmap succeeds.
     */
    public synchronized Bitmap constructBitmap(final Bitmap oldBitmap,
                                  final int bitmapWidth, final int bitmapHeight,
                                  final TerminalSettings settings,
                                  final ViewTypeSize viewTypeSize) throws OutOfMemoryError {
        final Rect bitmapRect = new Rect(0, 0, bitmapWidth, bitmapHeight);
        Bitmap resultBitmap = null;

        if ((bitmapRect.width() != 0) && (bitmapRect.height() != 0)) {
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) && (oldBitmap != null)) {
                discardBitmap(viewTypeSize);
            }

            if (viewTypeSize.equals(ViewTypeSize.FULL_SCREEN)) {
                // Requests collection and finalization before the larger allocation. Both are only
                // hints.
                System.gc();
                System.runFinalization();
            }

            Canvas canvas = new Canvas();

            resultBitmap = Bitmap.createBitmap(bitmapRect.width(), bitmapRect.height(), Bitmap.Config.ARGB_8888);
            canvas.setBitmap(resultBitmap);

            switch (viewTypeSize) {
                case FULL_SCREEN: {
                    mScreenCanvas = canvas;
                    mScreenBufferBitmap = resultBitmap;
                    break;
                }
                case SMALL_PREVIEW: {
                    mSmallScreenCanvas = canvas;
                    mSmallScreenBufferBitmap = resultBitmap;
                    break;
                }
                default:
                    break;
            }

            // Offsets every later row position on this canvas down by one character height.
            canvas.translate(0, settings.getCharHeight());
        }
        return resultBitmap;
    }

    /**
     * After this, refreshes of this type draw nothing and return null until constructBitmap runs
     * again.
     */
    public synchronized void discardBitmap(final ViewTypeSize viewTypeSize) {
        switch (viewTypeSize) {
            case FULL_SCREEN: {
                if (mScreenBufferBitmap != null) {
                    mScreenBufferBitmap.recycle();
                }
                mScreenCanvas = null;
                mScreenBufferBitmap = null;
                break;
            }
            case SMALL_PREVIEW: {
                if (mSmallScreenBufferBitmap != null) {
                    mSmallScreenBufferBitmap.recycle();
                }
                mSmallScreenCanvas = null;
                mSmallScreenBufferBitmap = null;
                break;
            }
            default:
                break;
        }
    }

    /**
     * A null or empty dirty list selects full mode. save/restore returns the matrix and clip to
     * their prior state.
     */
    private void drawBackBuffer(Canvas canvas, final TerminalSettings settings) {
        if ((canvas != null) && (mTerminalDisplay.getDisplayBuffer() != null)) {

            if ((mTerminalDisplay.getDisplayBuffer().getDirtyLines() != null)
                    && (mTerminalDisplay.getDisplayBuffer().getDirtyLines().length != 0)) {
                // If we have some changes - direct part redraw mode.
                setFullRedrawMode(false);
            } else {
                // If we have no dirty lines - we do full redraw mode.
                setFullRedrawMode(true);
            }

            canvas.save();

            drawStringBuffer(canvas, mTerminalDisplay.getDisplayBuffer(), settings);

            canvas.restore();
        }
    }

    private void drawStringBuffer(final Canvas canvas, final TerminalDisplayBuffer displayBuffer, final TerminalSettings settings) {
        final long[][] buffer = displayBuffer.getDisplayData();
        final Paint defaultPaint = getForePainter(settings);

        if (isFullDrawMode()) {
            int lineNumber = 0;
            for (int row = buffer.length, i = 0; i < row; ++i) {
                putString(canvas, buffer[i], lineNumber++, settings, defaultPaint);
            }
        } else {
            int lineNumber = 0;
            for (final Integer dirtyLineNumber : displayBuffer.getDirtyLines()) {
                putString(canvas, buffer[lineNumber++], dirtyLineNumber, settings, defaultPaint);
            }
        }
    }

    /**
     * Draws one line as runs of neighbouring cells with equal bits outside chMask: it fills each
     * run's cells, then draws its text at baseline lineY. For example, A and B with equal
     * attributes followed by a different C give a run of j = 2 drawing "AB" at column 0, then j =
     * 1 drawing "C" at column 2.
     */
    private void putString(final Canvas canvas, final long[] currentLine, final int yLine, final TerminalSettings settings, final Paint defaultPaint) {
        // Array with characters of one string
        if (currentLine != null) {
            int lastPosChar = currentLine.length;
            int yy = 0;
            // yy indexes the run's last filled slot and is reset after each run, so yy + 1
            // characters are drawn.
            char[] listCharArray = new char[lastPosChar];
            int lineY = SizeUtils.lineNumberToPixels(yLine, settings.getCharHeight(), settings.getCharBottom());
            boolean isReverseVideoMode = mTerminalDisplay.isReverseVideoMode();

            for (int i = 0; i < lastPosChar; ) {
                int x = SizeUtils.columnNumberToPixels(i, settings.getCharWidth());

                // Определяем цвет фона и шрифта.
                long currentLong = currentLine[i];
                // Foreground codes start at 30 and background codes at 40, so fg 31 becomes scheme
                // index 1.
                int fg = BufferElementManager.getColorFG(currentLong);
                int bg = BufferElementManager.getColorBG(currentLong);

                listCharArray[yy] = BufferElementManager.getChar(currentLong);
                defaultPaint.setUnderlineText(BufferElementManager.isUnderline(currentLong));
                defaultPaint.setFakeBoldText(BufferElementManager.isBold(currentLong));
                // When the cell's inverse flag differs from screen reverse video, the fill is the
                // foreground color; otherwise it is the background. An inverse cell on a reversed
                // screen therefore looks normal.
                if (BufferElementManager.isInverse(currentLong) != isReverseVideoMode) {
                    defaultPaint.setColor(mColorScheme.getTextColor(fg - 30, false));
                } else {
                    defaultPaint.setColor(mColorScheme.getBackgroundColor(bg - 40));
                }

                int j = 1;
                // The run grows while attribute bits match; the characters themselves may differ.
                while ((i + j) < lastPosChar) {
                    if (currentLine == null) {
                        return;
                    }
                    long attr = currentLine[i + j];
                    char tempChar = BufferElementManager.getChar(attr);
                    if ((attr & ~chMask) != (currentLong & ~chMask)) {
                        break;
                    }
                    yy++;
                    listCharArray[yy] = tempChar;

                    ++j;
                }

                // The clip spans j character widths from charTop to charBottom around the
                // baseline, so drawPaint fills only the run's cells.
                canvas.save(Canvas.CLIP_SAVE_FLAG);
                canvas.clipRect(x, settings.getCharTop() + lineY, x + settings.getCharWidth() * j, settings.getCharBottom() + lineY);
                canvas.drawPaint(defaultPaint);
                // The text takes the opposite color from the fill, and only the normal case passes
                // the bold flag to getTextColor.
                if (BufferElementManager.isInverse(currentLong) != isReverseVideoMode) {
                    defaultPaint.setColor(mColorScheme.getBackgroundColor(bg - 40));
                } else {
                    defaultPaint.setColor(mColorScheme.getTextColor(fg - 30, BufferElementManager.isBold(currentLong)));
                }
                canvas.drawText(listCharArray, 0, yy + 1, x, lineY, defaultPaint);
                canvas.restore();

                // обнуляем для следующей строки
                yy = 0;
                i += j;
            }
        }
    }


    public boolean isFullDrawMode() {
        return mFullDrawMode;
    }

    public void setFullRedrawMode(boolean fullDrawMode) {
        mFullDrawMode = fullDrawMode;
    }

    /**
     * The stored default background is recomputed by the next drawBackground.
     */
    public void setColorScheme(TerminalColorScheme scheme) {
        mColorScheme = scheme;
        if (mCursorPainter != null) {
            mCursorPainter.setColor(mColorScheme.getCursorColor());
        }
        // Store the default background color of the scheme.
        mBackgroundColor = mColorScheme.getBackgroundColor(BufferElementManager.DEFAULT_BACK_COLOR - 40);
    }

    /**
     * Runs on every refresh, creating new Paint objects each frame. The cursor keeps the default
     * Paint color until a scheme is set.
     */
    private void initPainters(TerminalSettings settings) {
        mBackgroundPainter = createBackgroundPainter(settings);
        mCursorPainter = new Paint();
        mCursorPainter.setAntiAlias(true);
        if (mColorScheme != null) {
            mCursorPainter.setColor(mColorScheme.getCursorColor());
        }
    }

    private Paint createBackgroundPainter(final TerminalSettings settings) {
        Paint backgroundPainter = new Paint();
        backgroundPainter.setColor(settings.getTerminalBackColor());
        backgroundPainter.setTextAlign(Paint.Align.LEFT);
        backgroundPainter.setTypeface(settings.getFont());
        backgroundPainter.setTextSize(settings.getFontSize());
        backgroundPainter.setAntiAlias(true);
        backgroundPainter.setStyle(Paint.Style.FILL);
        return backgroundPainter;
    }


    /**
     * Draws only while the live screen is shown and the cursor is visible. Alpha 150 of 255 leaves
     * the cell below it partly visible.
     */
    private void drawCursor(final Canvas screenCanvas, final TerminalSettings settings) {
        if (mTerminalDisplay.isNotScrolled() && mTerminalDisplay.isCursorVisibile()) {
            if (mCursorPainter != null) {

                int width = settings.getCharWidth();
                int height = settings.getCharHeight();

                mCursorPainter.setAlpha(150);
                int x = SizeUtils.columnNumberToPixels(mTerminalDisplay.getCursorX(), width * 1);
                int y = SizeUtils.lineNumberToPixels(mTerminalDisplay.getScreenCursorY(), height, settings.getCharBottom());
                drawRect(screenCanvas, x, y, width, settings.getCharTop(), settings.getCharBottom(), mCursorPainter);
            }
        }
    }


    /**
     * A null canvas falls back to the full-screen canvas, and nothing is drawn without a scheme, a
     * canvas and a background paint. In partial mode with dirty lines, each line gets a strip as
     * wide as viewRect and one character tall. Otherwise the whole clip is filled. Reverse video
     * uses the default text color, and each call overwrites mBackgroundColor.
     */
    public void drawBackground(Canvas canvas, final Integer[] dirtyLines, final Rect viewRect, final TerminalSettings settings) {
        Canvas drawCanvas = canvas;
        if (drawCanvas == null) {
            drawCanvas = mScreenCanvas;
        }

        if ((mColorScheme != null) && (drawCanvas != null) && (mBackgroundPainter != null)) {
            if (!isFullDrawMode() && (dirtyLines != null)) {
                int height = settings.getCharHeight();
                int bottom = settings.getCharBottom();
                int width = viewRect.width();
                for (final Integer currentLineNumber : dirtyLines) {
                    int y = SizeUtils.lineNumberToPixels(currentLineNumber, height, bottom);
                    if (mTerminalDisplay.isReverseVideoMode()) {
                        mBackgroundColor = mColorScheme.getTextColor(BufferElementManager.DEFAULT_FONT_COLOR - 30, false);
                    } else {
                        mBackgroundColor = mColorScheme.getBackgroundColor(BufferElementManager.DEFAULT_BACK_COLOR - 40);
                    }
                    mBackgroundPainter.setColor(mBackgroundColor);
                    drawRect(drawCanvas, 0, y, width, settings.getCharTop(), settings.getCharBottom(), mBackgroundPainter);
                }
            } else {
                if (mTerminalDisplay.isReverseVideoMode()) {
                    mBackgroundColor = mColorScheme.getTextColor(BufferElementManager.DEFAULT_FONT_COLOR - 30, false);
                } else {
                    mBackgroundColor = mColorScheme.getBackgroundColor(BufferElementManager.DEFAULT_BACK_COLOR - 40);
                }

                mBackgroundPainter.setColor(mBackgroundColor);

                drawCanvas.drawPaint(mBackgroundPainter);
            }
        }
    }

    /**
     * topY is a baseline and top and down are offsets from it, so the rectangle spans topY + top
     * to topY + down.
     */
    private void drawRect(final Canvas screenCanvas,
                          final int topX, final int topY, final int width,
                          final int top, final int down,
                          final Paint paint) {
        if ((screenCanvas != null) && (paint != null)) {
            screenCanvas.drawRect(topX, topY + top, topX + width, topY + down, paint);
        }
    }

    /**
     * The net shift is lastDy - currentDy, added to the existing matrix. For example, currentDy 30
     * and lastDy 10 move later drawing up 20 pixels.
     */
    public void replaseCanvas(final float currentDy, final float lastDy,  final ViewTypeSize viewTypeSize) {
        switch (viewTypeSize) {
            case FULL_SCREEN: {
                if (mScreenCanvas != null) {
                    mScreenCanvas.translate(0, -currentDy);
                    mScreenCanvas.translate(0, lastDy);
                }
                break;
            }
            case SMALL_PREVIEW: {
                if (mSmallScreenCanvas != null) {
                    mSmallScreenCanvas.translate(0, -currentDy);
                    mSmallScreenCanvas.translate(0, lastDy);
                }
                break;
            }
            default:
                break;
        }
    }
}
