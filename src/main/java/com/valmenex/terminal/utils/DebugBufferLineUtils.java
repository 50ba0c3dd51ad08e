/*
 * Renders one buffer line of packed long elements as readable debug text. BufferElementManager
 * decodes each element's character and newline flag, and the results are cached in the fields.
 */
package com.valmenex.terminal.utils;

import com.valmenex.terminal.BufferElementManager;

import java.util.Locale;

//utils to debug lines element contains in SSHBUffer
public class DebugBufferLineUtils {

    private int mLength;
    private long[] mLine;
    private boolean mIsNewLineMask;
    private String mNewLineMaskPosition;
    private String mDataStr;

    public DebugBufferLineUtils(long []line) {
        mLine = line;
    }

    @Override
    public String toString() {
        // A null line yields the literal "Null" and leaves the cached fields untouched.
        if(mLine != null) {
            mLength = mLine.length;
            StringBuilder stringBuilder = new StringBuilder(mLength);
            StringBuilder positionStringBuilder = new StringBuilder();
            for (int i = 0; i < mLength; i++) {
                long element = mLine[i];
                stringBuilder.append(BufferElementManager.getChar(element));
                // Each character is followed by a comma, so a three-element line "abc" prints as
                // "a,b,c,".
                stringBuilder.append(",");
                if (BufferElementManager.isNewLine(element)) {
                    mIsNewLineMask = true;
                    // Indices are semicolon-terminated, so newline flags on elements 2 and 5 give
                    // "2;5;".
                    positionStringBuilder.append(i);
                    positionStringBuilder.append(";");
                }
            }
            mDataStr = stringBuilder.toString();
            mNewLineMaskPosition = positionStringBuilder.toString();
            return String.format(Locale.US, "Length of line = %d%n Line = %s%n IsNewLine = %b%n Positions of new line mask = %s", mLength, mDataStr, mIsNewLineMask, mNewLineMaskPosition);
        } else {
            return "Null";
        }
    }
}
