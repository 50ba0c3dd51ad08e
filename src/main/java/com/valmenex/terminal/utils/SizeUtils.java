/*
 * Converts between screen pixels and terminal text rows and columns, and reads window and display
 * sizes from an Activity. correctX and correctY clamp a point to the canvas and convert it to a
 * cell with the pixelsTo methods. They then convert it back to pixels, snapping it to the
 * character grid. The size readers return null instead of throwing when the context is not a
 * usable Activity.
 */
package com.valmenex.terminal.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;

import com.valmenex.terminal.caughtexception.CaughtExceptionSingleton;

public class SizeUtils {
    /**
     * Returns the decor view's visible display frame. Any failure, including a context that is not
     * an Activity, goes to the shared exception callback, and null is returned.
     */
    public static Rect getWindowRect(Context context){
        Rect rect = new Rect();
        try {
            Activity a = (Activity) context;
            a.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        } catch (Exception e){
            CaughtExceptionSingleton.getInstance().getCallback().onCaughtException(e);
            rect = null;
        }
        return rect;
    }

    public static Rect getDisplaySize(Context context){
        Rect rect = new Rect();
        try {
            Activity a = (Activity) context;
            //deprecated but it's ok. We don't need a lot of information. Here we want to know how many lines at the screen.
            rect.right = a.getWindowManager().getDefaultDisplay().getWidth();
            rect.bottom = a.getWindowManager().getDefaultDisplay().getHeight();
        } catch (Exception e){
            CaughtExceptionSingleton.getInstance().getCallback().onCaughtException(e);
            rect = null;
        }
        return rect;
    }

    public static int columnNumberToPixels(int columnNumber, int charWidth){
        return  columnNumber * charWidth;
    }

    /**
     * Row 3 with height 10 and bottom 3 gives 3 * 10 - 3 = 27.
     */
    public static int lineNumberToPixels(int lineNumber, float charHeight, float charBottom){
        return (int) (lineNumber * charHeight - charBottom) ;
    }

    //TODO test
    public static int getLinesPerScreen(Context context, int fontSize){
        // fontSize must be nonzero because the display height is divided by it, e.g. 1920 / 40 =
        // 48 lines.
        Rect rect = getDisplaySize(context);
        return rect.bottom/fontSize;
    }

    //TODO test
    public static int pixelsToLineNumber(int pixels, int linesPerScreen, int charHeight){
        int row;
        // pixels / charHeight is integer division, so 39 / 10 truncates to 3 before rounding. The
        // result is then clamped to 0..linesPerScreen.
        row = Math.round(pixels / charHeight - 0.0F);
        if (row < 0){
            row = 0;
        } else if (row > linesPerScreen){
            row = linesPerScreen;
        }
        return  row;
    }

    //TODO test
    public static int pixelsToColumnNumber(int pixels, int columnsPerLine, int charWidth) {
        int column;
        // Float division rounds to the nearest column, so 17 / 10 = 1.7 gives 2, clamped to
        // 0..columnsPerLine.
        column = Math.round((float) pixels / charWidth - 0.0F);
        if(column < 0){
            column = 0;
        } else if (column > columnsPerLine){
            column = columnsPerLine;
        }
        return  column;
    }

    /**
     * Orders two corners so left and top take the smaller coordinates. right and bottom receive
     * the distances between the points rather than edge positions.
     */
    public static Rect makeValidRect(Point selectionStartPoint, Point selectionEndPoint){
        Rect selectionRect = new Rect();

        if(selectionStartPoint.x < selectionEndPoint.x){
            selectionRect.left = selectionStartPoint.x;
            selectionRect.right = selectionEndPoint.x - selectionStartPoint.x;
        } else {
            selectionRect.left = selectionEndPoint.x;
            selectionRect.right = selectionStartPoint.x - selectionEndPoint.x;
        }
        if(selectionStartPoint.y < selectionEndPoint.y){
            selectionRect.top = selectionStartPoint.y;
            selectionRect.bottom = selectionEndPoint.y - selectionStartPoint.y;
        } else {
            selectionRect.top = selectionEndPoint.y;
            selectionRect.bottom = selectionStartPoint.y - selectionEndPoint.y;
        }
        return selectionRect;
    }

    //Corrects X-coordinate of point to cursor can fit, if x-coordinate is out of visible region.
    public static int correctX(int x, int canvasWidth, int columnsPerLine, int charWidth){
        int newX = x;
        if(x<0){
            newX = 0;
        }
        if(newX>=canvasWidth){
            newX = canvasWidth - 1;
        }

        // Snaps to the column grid: with charWidth 10, x = 47 becomes column 5 and then pixel 50.
        newX = pixelsToColumnNumber(newX, columnsPerLine, charWidth);
        newX = columnNumberToPixels(newX, charWidth);

        return newX;
    }

    //Corrects Y-coordinate of point to cursor can fit, if y-coordinate is out of visible region.
    public static int correctY(int y, int canvasHeigth, int linesPerScreen, int charHeigth, int charBottom){
        int newY = y;
        if(y<0){
            newY = 0;
        }
        if(newY>=canvasHeigth){
            newY = canvasHeigth - 1;
        }
        // The charBottom subtracted in lineNumberToPixels is added back, so y = 35 with height 10
        // ends at 3 * 10 = 30.
        newY = pixelsToLineNumber(newY, linesPerScreen, charHeigth);
        newY = lineNumberToPixels(newY, charHeigth, charBottom);
        newY += charBottom;

        return newY;
    }
}
