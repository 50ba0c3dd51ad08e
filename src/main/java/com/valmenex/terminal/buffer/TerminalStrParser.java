package com.valmenex.terminal.buffer;

import com.valmenex.terminal.display.TerminalDisplay;

/**
 * Contains functionality for parsing xterm escape sequences
 */
public class TerminalStrParser {

    private static final int sStateDefaultChar = 0;
    private static final int sStateESC = 1;
    private static final int sStateCSI = 2;
    private static final int sStateOSC = 3;
    private static final int sStateSwitchOn = 4;
    private static final int sStateSwitchOff = 5;
    private static final int sStateScreen = 6;
    private static final int sStateQuestionCSI = 7;

    // Symbols
    public static final char START_HEADER = 27;
    public static final char HEADER_CSI = '[';
    public static final char HEADER_OSC = ']';
    public static final char DELIMETR = ';';
    public static final char HEADER_QUESTION_CSI = '?';
    public static final char HEADER_SWITCHON = '(';
    public static final char HEADER_SWITCHOFF = ')';
    public static final char HEADER_SCREEN = '#';

    private int STATE = sStateDefaultChar;

    private TerminalDisplay mTerminalDisplay;
    private int mParamCurrentNumber = 0;
    private int[] mParams = new int[30];
    private boolean mIsBufferLocked;

    public TerminalStrParser(TerminalDisplay display){
        if (null != display){
            mTerminalDisplay = display;
        }
    }

    public void setBufferLocked(boolean isBufferLocked) {
        mIsBufferLocked = isBufferLocked;
    }

    public boolean isBufferLocked() {
        return mIsBufferLocked;
    }

    public void parse(String buf){
        char[] data = buf.toCharArray();
        final int length = buf.length();
        for(int i = 0; i < length && !mIsBufferLocked; i++){
            handleChar(data[i]);
        }
    }

    private void handleChar(char inputChar){
        switch (STATE){
            case sStateDefaultChar:
                if (inputChar == START_HEADER){
                    STATE = sStateESC;
                }
                else{
                    mTerminalDisplay.addChar(inputChar);
                }
                break;
            case sStateESC:
                switch (inputChar){
                    case HEADER_CSI:
                        STATE = sStateCSI;
                        break;
                    case '7':
                        mTerminalDisplay.saveCursor();
                        STATE = sStateDefaultChar;
                        break;
                    case '8':
                        mTerminalDisplay.restoreCursor();
                        STATE = sStateDefaultChar;
                        break;
                    case HEADER_OSC:
                        STATE = sStateOSC;
                        break;
                    case '>':
                    case '=':
                    case 'N':   // SS2 - single shift
                    case 'O':   // SS3 - single shift
                    case 'P':   // DCS - device control string
                    case 'X':   // SOS - start of string
                    case 'Z':   // DECID - identify terminal
                    case 'c':   // RIS - reset to initial state
                    case 'n':   // Maps G2 to GL
                    case 'o':   // Maps G3 to GL
                    case '|':   // Maps G3 to GR
                    case '}':   // Maps G2 to GR
                    case '~':   // Maps G1 to GR
                    case 'l':
                    case 'm':
                    case 'F':
                        STATE = sStateDefaultChar;
                        break;
                    case 'D':
                        mTerminalDisplay.scrollWindow(false);
                        STATE = sStateDefaultChar;
                        resetParser();
                        break;
                    case 'E':
                        mTerminalDisplay.moveToNextLine();
                        STATE = sStateDefaultChar;
                        resetParser();
                        break;
                    case 'M':
                        mTerminalDisplay.scrollWindow(true);
                        STATE = sStateDefaultChar;
                        resetParser();
                        break;
                    case 'H':
                        mTerminalDisplay.setTabStop();
                        STATE = sStateDefaultChar;
                        break;
                    case HEADER_SWITCHOFF:
                        STATE = sStateSwitchOff;
                        break;
                    case HEADER_SWITCHON:
                        STATE = sStateSwitchOn;
                        break;
                    case '6':
                        STATE = sStateDefaultChar;
                        resetParser();
                        break;
                    case '#':
                        STATE = sStateScreen;
                        break;
                    case HEADER_QUESTION_CSI:
                        STATE = sStateQuestionCSI;
                        break;
                    case 'V':
                        mTerminalDisplay.setGuardArea(true);
                        STATE = sStateDefaultChar;
                        break;
                    case 'W':
                        mTerminalDisplay.setGuardArea(false);
                        STATE = sStateDefaultChar;
                        break;
                    default:
                        STATE = sStateDefaultChar;
                        break;
                }
                break;
            case sStateCSI:
                switch (inputChar) {
                    case HEADER_QUESTION_CSI:
                        STATE = sStateQuestionCSI;
                        break;
                    case 'm':
                        mTerminalDisplay.changeCharsAttrs(mParams, mParamCurrentNumber);
                        resetParser();
                        break;
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                    case '8':
                    case '9':
                    case '0':
                        mParams[mParamCurrentNumber] = mParams[mParamCurrentNumber] * 10 + inputChar - '0';
                        break;
                    case DELIMETR:
                        nextParam();
                        break;
                    case 'J':
                        mTerminalDisplay.clearScreen(mParams[0]);
                        resetParser();
                        break;
                    case 'K':
                        mTerminalDisplay.clearLine(mParams[0]);
                        resetParser();
                        break;
                    case 'r':
                        mTerminalDisplay.setMargins(mParams[0]-1, mParams[1]-1);
                        resetParser();
                        break;
                    case 'h':
                        mTerminalDisplay.setModes(mParams[0], true);
                        resetParser();
                        break;
                    case 'l':
                        mTerminalDisplay.setModes(mParams[0], false);
                        resetParser();
                        break;
                    case 'H':
                    case 'f':
                        mTerminalDisplay.move(mParams[1] - 1, ((mTerminalDisplay.getScreenBackBuffer().isOriginMode()) ? mTerminalDisplay.getScrollTop() : 0) + mParams[0] - 1, (mTerminalDisplay.getScreenBackBuffer().isOriginMode()) ? 2 : 0);
                        resetParser();
                        break;
                    case ' ':
                        resetParser();
                        break;
                    case 'A':
                        mTerminalDisplay.move(mTerminalDisplay.getCursorX(), mTerminalDisplay.getScreenCursorY() - ((mParams[0] == 0) ? 1 : mParams[0]), 1);
                        resetParser();
                        break;
                    case 'B':
                        mTerminalDisplay.move(mTerminalDisplay.getCursorX(), mTerminalDisplay.getScreenCursorY() + ((mParams[0] == 0) ? 1 : mParams[0]), 1);
                        resetParser();
                        break;
                    case 'C':
                        mTerminalDisplay.move(mTerminalDisplay.getCursorX() + ((mParams[0] == 0) ? 1 : mParams[0]), mTerminalDisplay.getScreenCursorY(), 1);
                        resetParser();
                        break;
                    case 'D':
                        mTerminalDisplay.move(mTerminalDisplay.getCursorX() - ((mParams[0] == 0) ? 1 : mParams[0]), mTerminalDisplay.getScreenCursorY(), 1);
                        resetParser();
                        break;
                    case 'E':
                        mTerminalDisplay.move(0, mTerminalDisplay.getScreenCursorY() + ((mParams[0] == 0) ? 1 : mParams[0]), 1);
                        resetParser();
                        break;
                    case 'F':
                        mTerminalDisplay.move(0, mTerminalDisplay.getScreenCursorY() - ((mParams[0] == 0) ? 1 : mParams[0]), 1);
                        resetParser();
                        break;
                    case 'G':
                        mTerminalDisplay.move((mParams[0] == 0) ? 0 : mParams[0]-1, mTerminalDisplay.getScreenCursorY(), 1);
                        resetParser();
                        break;
                    case 'L':
                        mTerminalDisplay.makeInsertLines((mParams[0] == 0) ? 1 : mParams[0]);
                        resetParser();
                        break;
                    case 'M':
                        mTerminalDisplay.makeDeleteLine((mParams[0] == 0) ? 1 : mParams[0]);
                        resetParser();
                        break;
                    case '@':
                        mTerminalDisplay.insertBlank((mParams[0] == 0) ? 1 : mParams[0]);
                        resetParser();
                        break;
                    case 'P':
                        mTerminalDisplay.makeDeleteCharacters((mParams[0] == 0) ? 1 : mParams[0]);
                        resetParser();
                        break;
                    case 'g':
                        mTerminalDisplay.resetTabStops(mParams[0]);
                        resetParser();
                        break;
                    case 'c':
                        mTerminalDisplay.sendTerminalAnswer(mTerminalDisplay.getTerminalId());
                        resetParser();
                        break;
                    case 'n':
                        mTerminalDisplay.deviceReportRequest(mParams[0], false);
                        resetParser();
                        break;
                    case 'x':
                    case 'q':
                    case '}':
                    case 'y':
                    case 't':
                    case 'w':
                    case 'u':
                    case 's':
                    case 'v':
                    case 'i':
                    case 'z':
                    case '{':
                    case 'p':
                    case '~':
                    case '|':
                        // These controls are ignored
                        resetParser();
                        break;
                    // PS - default value, DA - device attributes
                    // PL - position lines,
                    case 'S':
                        mTerminalDisplay.makeScroolUpPsLines(mParams[0] != 0? mParams[0] : 1);
                        resetParser();
                        break;
                    case 'T':
                        mTerminalDisplay.makeScroolDownPsLines(mParams[0] != 0? mParams[0] : 1);
                        resetParser();
                        break;
                    case 'X':
                        mTerminalDisplay.makeErasePsCharacters(mParams[0] != 0? mParams[0] : 1);
                        resetParser();
                        break;
                    case '`':
                        mTerminalDisplay.setCharacterPositionAbsolute(mParams[0] != 0? mParams[0] - 1 : 0);
                        resetParser();
                        break;
                    case 'a':
                        resetParser();
                        break;
                    case 'e':
                        mTerminalDisplay.setVerticalPositionRelative(mParams[0]);
                        resetParser();
                        break;
                    case 'b':
                        mTerminalDisplay.makeRepeatCharacter(mParams[0]);
                        resetParser();
                        break;
                    case 'd':
                        mTerminalDisplay.setVerticalPositionAbsolute(mParams[0]);
                        resetParser();
                        break;
                    case 'Z':
                        mTerminalDisplay.makeCursorBackwardTabulation(mParams[0] != 0 ? mParams[0] : 1);
                        resetParser();
                        break;
                    case 'I':
                        mTerminalDisplay.makeCursorForwardTabulation(mParams[0] != 0 ? mParams[0] : 1);
                        resetParser();
                        break;
                    default:
                        mTerminalDisplay.writeSpecial(inputChar);
                        break;
                }
                break;
            case sStateOSC:
                if (inputChar == '\u0007') {
                    resetParser();
                } else if (inputChar == START_HEADER) {
                    STATE = sStateESC;
                } else {
                    mTerminalDisplay.writeSpecial(inputChar);
                }
                break;
            case sStateSwitchOn:
            case sStateSwitchOff:
                switch (inputChar) {
                    case '0':
                        mTerminalDisplay.getScreenBackBuffer().getSettings().setIsAlternativeCharset(true);
                        STATE = sStateDefaultChar;
                        break;
                    case 'B':
                    case 'A':
                        mTerminalDisplay.getScreenBackBuffer().getSettings().setIsAlternativeCharset(false);
                        STATE = sStateDefaultChar;
                        break;
                    default:
                        mTerminalDisplay.writeSpecial(inputChar);
                        STATE = sStateDefaultChar;
                        break;
                }
                break;
            case sStateScreen:
                switch (inputChar){
                    case '8':
                        mTerminalDisplay.setScreenAligmentDisplay();
                        STATE = sStateDefaultChar;
                        break;

                    // Line size controls
                    case '5':
                    case '3':
                    case '6':
                    case '4':
                        STATE = sStateDefaultChar;
                        break;
                    default:
                        mTerminalDisplay.writeSpecial(inputChar);
                        STATE = sStateDefaultChar;
                        break;
                }

                break;
            case sStateQuestionCSI:
                switch (inputChar){
                    case 'l':
                        mTerminalDisplay.setPrivateModes(mParams[0], false);
                        resetParser();
                        break;
                    case 'h':
                        mTerminalDisplay.setPrivateModes(mParams[0], true);
                        resetParser();
                        break;
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                    case '8':
                    case '9':
                    case '0':
                        mParams[mParamCurrentNumber] = mParams[mParamCurrentNumber] * 10 + inputChar - '0';
                        break;
                    case 'K':
                    case 'J':
                        resetParser();
                        break;
                    case 's':
                    case 'r':
                        resetParser();
                        break;
                    case DELIMETR:
                        nextParam();
                        break;
                    case 'i':   // autoprint on and off
                        resetParser();
                        break;
                    case 'n':
                        mTerminalDisplay.deviceReportRequest(mParams[0], false);
                        resetParser();
                        break;
                    default:
                        mTerminalDisplay.writeSpecial(inputChar);
                        break;
                }
                break;
        }
    }

    private void nextParam(){
        if (mParamCurrentNumber < mParams.length - 1) {
            mParamCurrentNumber++;
            mParams[mParamCurrentNumber] = 0;
        }
    }

    private void resetParser(){
        STATE = sStateDefaultChar;
        for(int i = 0; i <= mParamCurrentNumber; i++){
            mParams[i] = 0;
        }
        mParamCurrentNumber = 0;
    }
}
