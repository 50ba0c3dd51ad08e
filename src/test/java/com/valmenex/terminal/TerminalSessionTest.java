/*
 * Checks how terminal output becomes screen contents. The first test drives a TerminalSession
 * through a proxy channel: it captures the stdout listener the session registers, feeds escape
 * sequences into it, and polls because a separate parser thread updates the display. It then
 * closes the channel and checks that the thread has stopped. The second test feeds a
 * TerminalStrParser directly, so its display updates at once and needs no waiting.
 */
package com.valmenex.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valmenex.terminal.buffer.TerminalStrParser;
import com.valmenex.terminal.display.TerminalDisplay;
import com.valmenex.terminal.display.TerminalDisplayFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/** A byte stream with escape sequences becomes the screen's text, cursor and colours. */
@RunWith(RobolectricTestRunner.class)
public class TerminalSessionTest {

    /**
     * Row y counts from the top of the screen area, so a negative y reads scrollback above it;
     * trailing blanks are trimmed so rows compare as plain text.
     */
    private static String row(TerminalDisplay display, int y) {
        StringBuilder sb = new StringBuilder();
        for (long cell : display.getScreenBackBuffer().getBufferArray()[display.getStartScreenY() + y]) {
            sb.append(BufferElementManager.getChar(cell));
        }
        return sb.toString().replaceAll(" +$", "");
    }

    @Test
    public void escapeSequencesBecomeScreenTextCursorAndColours() throws Exception {
        final AtomicReference<OnStandardStreamsEvent> stream = new AtomicReference<OnStandardStreamsEvent>();
        final AtomicBoolean opened = new AtomicBoolean(true);
        // Any call not handled here returns 0, false or null by return type, because a null
        // returned for a primitive return type would fail on unboxing.
        ISessionChannel channel = (ISessionChannel) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{ISessionChannel.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "setOnStandardStreamsListener": stream.set((OnStandardStreamsEvent) args[0]); return null;
                        case "getEmulationType": return "xterm";
                        case "isOpened": return opened.get();
                        default: return method.getReturnType() == int.class ? 0
                                : method.getReturnType() == boolean.class ? false : null;
                    }
                });
        TerminalSession session = new TerminalSession(24, 80, 800, 480, channel, false, false);
        // Connecting must register the stdout listener; stream.get() below would be null
        // otherwise.
        session.connect();
        stream.get().onStdOut("user@host:~$ ls\r\nfile1  \u001b[31mred\u001b[0m\r\n");
        // Trace: "xy" is written at row 5, then 2J clears it, "abc" goes in at home, 3D moves back
        // to column 0, 1P deletes "a" leaving "bc", and "z" overwrites "b", giving "zc" with the
        // cursor at column 1.
        stream.get().onStdOut("\u001b[5;10Hxy\u001b[2J\u001b[1;1Habc\u001b[3D\u001b[1Pz");
        TerminalDisplay display = session.getTerminalDisplay();
        // Parsing runs on another thread, so poll with a five-second limit instead of asserting at
        // once.
        long deadline = System.currentTimeMillis() + 5000;
        while (!row(display, 0).equals("zc") && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals("zc", row(display, 0));
        assertEquals("", row(display, 4));
        assertEquals(1, display.getCursorX());
        assertEquals(0, display.getScreenCursorY());

        session.getTerminalDisplay().clearScreen(2);
        // Index 3 is "g", written with foreground 32 and bold; the reset before "!" returns index
        // 5 to the default colour.
        stream.get().onStdOut("\u001b[1;1Hok \u001b[32;1mgo\u001b[0m!");
        deadline = System.currentTimeMillis() + 5000;
        while (!row(display, 0).startsWith("ok go!") && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        long[] line = display.getDisplayData()[display.getStartScreenY()];
        assertEquals("ok go!", row(display, 0));
        assertEquals(32, BufferElementManager.getColorFG(line[3]));
        assertTrue(BufferElementManager.isBold(line[3]));
        assertEquals(BufferElementManager.DEFAULT_FONT_COLOR, BufferElementManager.getColorFG(line[5]));

        // The remote side has closed the channel: disconnect still stops the parser thread.
        opened.set(false);
        session.disconnect();
        Field reader = TerminalSession.class.getDeclaredField("mThreadReader");
        reader.setAccessible(true);
        // The thread is checked straight after disconnect returns, so it must already have ended
        // even though the channel reports closed.
        assertFalse(((Thread) reader.get(session)).isAlive());
    }

    /** Output the screen keeps: text after a title ended by ESC \, a repeated character, a delete while scrolled back, a row cut by narrowing. */
    @Test
    public void screenKeepsOutput() {
        TerminalDisplay display = TerminalDisplayFactory.createTerminalDisplay("xterm", 5, 20);
        TerminalStrParser parser = new TerminalStrParser(display);
        parser.parse("\u001b]0;title\u001b\\ab\u001b[3bZ");
        assertEquals("abbbbZ", row(display, 0));

        // Twelve lines on a five-row screen push earlier rows into scrollback, so negative rows
        // exist.
        for (int i = 0; i < 12; i++) {
            parser.parse("\r\nline" + i);
        }
        parser.parse("\u001b[2;1Habcdef");
        // Keep the scrollback row so the check below can show the delete left it untouched.
        String history = row(display, -2);
        display.scrollToDown(-3);
        // CR returns to column 0 of screen row 1 and P deletes "a" there, even with the view
        // scrolled back.
        parser.parse("\r\u001b[P");
        assertEquals(history, row(display, -2));
        assertEquals("bcdef", row(display, 1));

        display = TerminalDisplayFactory.createTerminalDisplay("xterm", 5, 20);
        // Four line breaks move to the last row, where 18 characters fit within 20 columns.
        new TerminalStrParser(display).parse("\r\n\r\n\r\n\r\n0123456789ABCDEFGH");
        // Narrowing to 10 columns splits the row: its first ten characters stay a row above and
        // the remaining eight follow on the last row.
        display.resize(5, 10);
        assertEquals("0123456789", row(display, 3));
        assertEquals("ABCDEFGH", row(display, 4));
    }
}
