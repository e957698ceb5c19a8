// Stand-in for the com.termux terminal-emulator library (not served by any registry here),
// written from this app's callers: a small VT100/xterm screen model (text, cursor, erase,
// scroll region, alternate screen, scrollback transcript). Colours and attributes are ignored.
package com.termux.terminal;

import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.Arrays;

public final class TerminalEmulator {
    private static final int BLANK = ' ';
    /** Second cell of a double-width character. */
    private static final int WIDE_TAIL = 0;
    private static final int GROUND = 0, ESCAPE = 1, CSI = 2, OSC = 3, STRING = 4, CHARSET = 5;

    private final TerminalSession session;
    private final int[][] transcript; // ring buffer of rows scrolled off the main screen
    private int transcriptStart, transcriptCount;
    private int columns, rows;
    private int[][] main, alt, screen;
    private int cursorRow, cursorCol;
    private boolean wrapPending; // the last column was written; the next character wraps first
    private int top, bottom; // scroll region, inclusive
    private int savedRow, savedCol, altSavedRow, altSavedCol;

    private int state = GROUND;
    private final int[] params = new int[16];
    private int paramIndex, privateMarker, intermediate;
    private int utf8Need, utf8Code, utf8Min;

    TerminalEmulator(TerminalSession session, int columns, int rows, int transcriptRows) {
        this.session = session;
        this.transcript = new int[Math.max(0, transcriptRows)][];
        this.columns = columns;
        this.rows = rows;
        reset();
    }

    public synchronized int getColumns() { return columns; }

    public synchronized int getRows() { return rows; }

    public synchronized int getCursorRow() { return cursorRow; }

    public synchronized int getCursorCol() { return cursorCol; }

    public synchronized boolean isAlternateBufferActive() { return screen != main; }

    public synchronized int getActiveTranscriptRows() { return screen == main ? transcriptCount : 0; }

    /** Row in [-getActiveTranscriptRows(), getRows()), trailing blanks trimmed. */
    public synchronized String getRowText(int row) {
        if (row < -getActiveTranscriptRows() || row >= rows) throw new IndexOutOfBoundsException("row " + row);
        int[] line = row < 0 ? transcript[(transcriptStart + transcriptCount + row) % transcript.length] : screen[row];
        StringBuilder text = new StringBuilder(line.length);
        for (int cell : line) if (cell != WIDE_TAIL) text.appendCodePoint(cell);
        int end = text.length();
        while (end > 0 && text.charAt(end - 1) == BLANK) end--;
        text.setLength(end);
        return text.toString();
    }

    /** The screen's rows joined with '\n', trailing blank rows dropped. */
    public synchronized String getScreenText() {
        StringBuilder text = new StringBuilder();
        int pendingBreaks = 0;
        for (int r = 0; r < rows; r++) {
            String line = getRowText(r);
            if (r > 0) pendingBreaks++;
            if (line.isEmpty()) continue;
            for (; pendingBreaks > 0; pendingBreaks--) text.append('\n');
            text.append(line);
        }
        return text.toString();
    }

    /** Full reset, as ESC c: main screen cleared, cursor home, scrollback dropped. */
    public synchronized void reset() {
        main = blankScreen();
        alt = blankScreen();
        screen = main;
        cursorRow = cursorCol = savedRow = savedCol = altSavedRow = altSavedCol = 0;
        wrapPending = false;
        top = 0;
        bottom = rows - 1;
        transcriptStart = transcriptCount = 0;
        Arrays.fill(transcript, null);
        state = GROUND;
    }

    synchronized void append(byte[] data, int offset, int count) {
        for (int i = offset; i < offset + count; i++) {
            int b = data[i] & 0xff;
            if (utf8Need > 0) {
                if ((b & 0xc0) == 0x80) {
                    utf8Code = (utf8Code << 6) | (b & 0x3f);
                    if (--utf8Need == 0) {
                        boolean valid = utf8Code >= utf8Min && utf8Code <= 0x10ffff
                                && (utf8Code < 0xd800 || utf8Code > 0xdfff);
                        process(valid ? utf8Code : 0xfffd);
                    }
                    continue;
                }
                utf8Need = 0;
                process(0xfffd); // truncated sequence; this byte starts afresh
            }
            if (b < 0x80) process(b);
            else if ((b & 0xe0) == 0xc0) { utf8Need = 1; utf8Code = b & 0x1f; utf8Min = 0x80; }
            else if ((b & 0xf0) == 0xe0) { utf8Need = 2; utf8Code = b & 0x0f; utf8Min = 0x800; }
            else if ((b & 0xf8) == 0xf0) { utf8Need = 3; utf8Code = b & 0x07; utf8Min = 0x10000; }
            else process(0xfffd);
        }
    }

    /** Keeps the content as far as it fits: rows above the cursor line go to the transcript. */
    synchronized void resize(int newColumns, int newRows) {
        // Rows are cut or blank-padded at a new width, never rewrapped. Termux instead reflows
        // lines that had wrapped when the column count changes.
        if (newColumns < 1 || newRows < 1 || (newColumns == columns && newRows == rows)) return;
        boolean alternate = screen != main;
        boolean pending = wrapPending && newColumns == columns;
        columns = newColumns;
        rows = newRows;
        int mainShift = Math.max(0, (alternate ? altSavedRow : cursorRow) - newRows + 1);
        int altShift = alternate ? Math.max(0, cursorRow - newRows + 1) : 0;
        main = resized(main, mainShift, true);
        alt = resized(alt, altShift, false);
        if (alternate) {
            altSavedRow -= mainShift;
            cursorRow -= altShift;
            screen = alt;
        } else {
            cursorRow -= mainShift;
            screen = main;
        }
        top = 0;
        bottom = rows - 1;
        moveTo(cursorRow, cursorCol);
        wrapPending = pending;
    }

    private int[][] resized(int[][] old, int shift, boolean keepShifted) {
        for (int r = 0; r < shift && keepShifted; r++) pushTranscript(old[r]);
        int[][] result = new int[rows][];
        for (int r = 0; r < rows; r++) {
            result[r] = blankRow();
            if (shift + r >= old.length) continue;
            int[] source = old[shift + r];
            System.arraycopy(source, 0, result[r], 0, Math.min(columns, source.length));
            // A double-width character cut at the new right edge is dropped.
            if (source.length > columns && source[columns] == WIDE_TAIL) result[r][columns - 1] = BLANK;
        }
        return result;
    }

    private void process(int c) {
        if (c == 0x18 || c == 0x1a) { state = GROUND; return; } // CAN, SUB abort a sequence
        if (c == 0x1b) { state = ESCAPE; return; } // also starts ST (ESC \) ending OSC/DCS
        switch (state) {
            case GROUND:
                if (c < 0x20) control(c);
                else if (c >= 0xa0 || c < 0x7f) print(c); // DEL and C1 controls are ignored
                break;
            case ESCAPE: escape(c); break;
            case CSI: csi(c); break;
            // Operating-system commands are read up to BEL or ST and then dropped here. Termux
            // acts on some of them, such as setting the session title from OSC 0 and 2.
            case OSC: if (c == 7) state = GROUND; break;
            case STRING: break; // DCS, SOS, PM, APC: consumed until ST
            // The charset designator byte is consumed without effect. So ESC ( 0 leaves text as it
            // is and does not switch to DEC line-drawing characters, as it does in Termux.
            default: state = GROUND; // CHARSET: the designator byte is consumed
        }
    }

    private void control(int c) {
        switch (c) {
            case '\r': moveTo(cursorRow, 0); break;
            case '\n': case 0x0b: case 0x0c: lineFeed(); break;
            case '\b': moveTo(cursorRow, cursorCol - 1); break;
            case '\t': moveTo(cursorRow, (cursorCol / 8 + 1) * 8); break;
            // BEL is dropped in this stub. Termux passes it on to the session as a bell.
            default: break; // BEL, SO, SI and the rest are ignored
        }
    }

    private void escape(int c) {
        state = GROUND;
        switch (c) {
            case '[':
                state = CSI;
                Arrays.fill(params, -1);
                paramIndex = privateMarker = intermediate = 0;
                break;
            case ']': state = OSC; break;
            case 'P': case 'X': case '^': case '_': state = STRING; break;
            case '(': case ')': case '*': case '+': case '-': case '.': case '/': case '#': case '%': case ' ':
                state = CHARSET;
                break;
            case 'c': reset(); break;
            case '7': savedRow = cursorRow; savedCol = cursorCol; break;
            case '8': moveTo(savedRow, savedCol); break;
            case 'D': lineFeed(); break;
            case 'E': moveTo(cursorRow, 0); lineFeed(); break;
            case 'M': reverseIndex(); break;
            default: break; // ESC \ (ST), keypad modes and the rest are ignored
        }
    }

    private void csi(int c) {
        if (c < 0x20) control(c);
        else if (c >= '0' && c <= '9') {
            if (paramIndex < params.length) params[paramIndex] = Math.min(Math.max(params[paramIndex], 0) * 10 + c - '0', 99999);
        } else if (c == ';' || c == ':') paramIndex++;
        else if (c >= '<' && c <= '?') privateMarker = c;
        else if (c < 0x30) intermediate = c;
        else {
            state = GROUND;
            if (c <= 0x7e && intermediate == 0) dispatch(c);
        }
    }

    /** Parameter i, where absent or 0 means def. */
    private int arg(int i, int def) {
        return i < params.length && params[i] > 0 ? params[i] : def;
    }

    private void dispatch(int c) {
        if (privateMarker != 0) {
            if (privateMarker == '?' && (c == 'h' || c == 'l')) {
                for (int i = 0; i <= paramIndex && i < params.length; i++) privateMode(params[i], c == 'h');
            }
            return;
        }
        int n = arg(0, 1);
        switch (c) {
            case 'A': moveTo(Math.max(cursorRow - n, cursorRow >= top ? top : 0), cursorCol); break;
            case 'B': moveTo(Math.min(cursorRow + n, cursorRow <= bottom ? bottom : rows - 1), cursorCol); break;
            case 'C': case 'a': moveTo(cursorRow, cursorCol + n); break;
            case 'D': moveTo(cursorRow, cursorCol - n); break;
            case 'E': moveTo(Math.min(cursorRow + n, cursorRow <= bottom ? bottom : rows - 1), 0); break;
            case 'F': moveTo(Math.max(cursorRow - n, cursorRow >= top ? top : 0), 0); break;
            case 'G': case '`': moveTo(cursorRow, n - 1); break;
            case 'd': moveTo(n - 1, cursorCol); break;
            case 'H': case 'f': moveTo(n - 1, arg(1, 1) - 1); break;
            case 'J': eraseScreen(arg(0, 0)); break;
            case 'K': eraseLine(arg(0, 0)); break;
            case 'L': case 'M':
                if (cursorRow >= top && cursorRow <= bottom) {
                    scroll(cursorRow, bottom, c == 'L' ? -n : n, false);
                    moveTo(cursorRow, 0);
                }
                break;
            case '@': case 'P': shiftChars(c == '@' ? n : -n); break;
            case 'X': fill(screen[cursorRow], cursorCol, Math.min(columns, cursorCol + n)); break;
            case 'S': scroll(top, bottom, n, screen == main && top == 0); break;
            case 'T': scroll(top, bottom, -n, false); break;
            case 'r': {
                int t = n - 1, b = Math.min(arg(1, rows), rows) - 1;
                if (t < b) { top = t; bottom = b; moveTo(0, 0); }
                break;
            }
            case 's': savedRow = cursorRow; savedCol = cursorCol; break;
            case 'u': moveTo(savedRow, savedCol); break;
            case 'n':
                if (arg(0, 0) == 6) reply("\u001b[" + (cursorRow + 1) + ";" + (cursorCol + 1) + "R");
                else if (arg(0, 0) == 5) reply("\u001b[0n");
                break;
            // SGR is dropped, so each cell holds only a code point with no colour or attribute.
            // Termux keeps a style alongside every cell.
            default: break; // SGR 'm', ANSI modes and the rest are ignored
        }
    }

    /** ?1049, ?1047 and ?47 switch screens (cursor saved, alternate cleared on entry); others ignored. */
    private void privateMode(int mode, boolean on) {
        // Every private mode but these three screen switches is ignored here. Termux also tracks
        // modes such as application cursor keys (?1), mouse reporting and bracketed paste (?2004).
        if (mode != 1049 && mode != 1047 && mode != 47) return;
        if (on) {
            if (screen == main) { altSavedRow = cursorRow; altSavedCol = cursorCol; }
            alt = blankScreen();
            screen = alt;
            wrapPending = false;
        } else if (screen != main) {
            screen = main;
            moveTo(altSavedRow, altSavedCol);
        }
    }

    private void print(int c) {
        int width = width(c);
        if (width == 0) { combine(c); return; }
        if (wrapPending) { moveTo(cursorRow, 0); lineFeed(); }
        if (width > columns) width = 1;
        if (cursorCol + width > columns) { // a double-width character does not fit: wrap first
            set(screen[cursorRow], cursorCol, BLANK);
            moveTo(cursorRow, 0);
            lineFeed();
        }
        int[] line = screen[cursorRow];
        set(line, cursorCol, c);
        if (width == 2) set(line, cursorCol + 1, WIDE_TAIL);
        if (cursorCol + width < columns) cursorCol += width;
        else { cursorCol = columns - 1; wrapPending = true; }
    }

    /** A zero-width mark joins the previous character when it composes to one code point, else it is dropped. */
    private void combine(int c) {
        int col = wrapPending ? cursorCol : cursorCol - 1;
        int[] line = screen[cursorRow];
        if (col >= 0 && line[col] == WIDE_TAIL) col--;
        if (col < 0) return;
        String joined = Normalizer.normalize(new String(new int[] {line[col], c}, 0, 2), Normalizer.Form.NFC);
        if (joined.codePointCount(0, joined.length()) == 1) line[col] = joined.codePointAt(0);
    }

    private static int width(int c) {
        int type = Character.getType(c);
        if (type == Character.NON_SPACING_MARK || type == Character.ENCLOSING_MARK || type == Character.FORMAT) return 0;
        boolean wide = c >= 0x1100 && (c <= 0x115f || c == 0x2329 || c == 0x232a
                || (c >= 0x2e80 && c <= 0xa4cf && c != 0x303f) || (c >= 0xac00 && c <= 0xd7a3)
                || (c >= 0xf900 && c <= 0xfaff) || (c >= 0xfe30 && c <= 0xfe6f)
                || (c >= 0xff00 && c <= 0xff60) || (c >= 0xffe0 && c <= 0xffe6)
                || (c >= 0x1f300 && c <= 0x1f64f) || (c >= 0x1f900 && c <= 0x1f9ff)
                || (c >= 0x20000 && c <= 0x3fffd));
        return wide ? 2 : 1;
    }

    /** Writes a cell; the other half of a double-width character it overwrites is blanked. */
    private static void set(int[] line, int col, int value) {
        if (line[col] == WIDE_TAIL && col > 0 && value != WIDE_TAIL) line[col - 1] = BLANK;
        if (col + 1 < line.length && line[col + 1] == WIDE_TAIL) line[col + 1] = BLANK;
        line[col] = value;
    }

    private void moveTo(int row, int col) {
        cursorRow = Math.max(0, Math.min(rows - 1, row));
        cursorCol = Math.max(0, Math.min(columns - 1, col));
        wrapPending = false;
    }

    private void lineFeed() {
        wrapPending = false;
        if (cursorRow == bottom) scroll(top, bottom, 1, screen == main && top == 0);
        else if (cursorRow < rows - 1) cursorRow++;
    }

    private void reverseIndex() {
        wrapPending = false;
        if (cursorRow == top) scroll(top, bottom, -1, false);
        else if (cursorRow > 0) cursorRow--;
    }

    /** Moves rows from..to up by n (down when n < 0); rows leaving the top go to the transcript if keep. */
    private void scroll(int from, int to, int n, boolean keep) {
        int size = to - from + 1;
        int count = Math.min(Math.abs(n), size);
        if (n > 0) {
            for (int i = 0; i < count && keep; i++) pushTranscript(screen[from + i]);
            System.arraycopy(screen, from + count, screen, from, size - count);
            for (int r = to - count + 1; r <= to; r++) screen[r] = blankRow();
        } else if (n < 0) {
            System.arraycopy(screen, from, screen, from + count, size - count);
            for (int r = from; r < from + count; r++) screen[r] = blankRow();
        }
    }

    private void pushTranscript(int[] line) {
        int capacity = transcript.length;
        if (capacity == 0) return;
        if (transcriptCount < capacity) {
            transcript[(transcriptStart + transcriptCount++) % capacity] = line;
        } else {
            transcript[transcriptStart] = line;
            transcriptStart = (transcriptStart + 1) % capacity;
        }
    }

    private void eraseScreen(int mode) {
        if (mode == 3) { // scrollback only
            transcriptStart = transcriptCount = 0;
            Arrays.fill(transcript, null);
            return;
        }
        if (mode == 0 || mode == 1) eraseLine(mode);
        int from = mode == 0 ? cursorRow + 1 : 0, to = mode == 1 ? cursorRow : rows;
        for (int r = from; r < to && mode <= 2; r++) screen[r] = blankRow();
    }

    private void eraseLine(int mode) {
        int[] line = screen[cursorRow];
        if (mode == 0) fill(line, cursorCol, columns);
        else if (mode == 1) fill(line, 0, cursorCol + 1);
        else if (mode == 2) fill(line, 0, columns);
    }

    /** Inserts n blanks at the cursor (n > 0) or deletes -n cells there, shifting the rest of the line. */
    private void shiftChars(int n) {
        int[] line = screen[cursorRow];
        int count = Math.min(Math.abs(n), columns - cursorCol);
        if (n > 0) {
            System.arraycopy(line, cursorCol, line, cursorCol + count, columns - cursorCol - count);
            fill(line, cursorCol, cursorCol + count);
        } else {
            System.arraycopy(line, cursorCol + count, line, cursorCol, columns - cursorCol - count);
            fill(line, columns - count, columns);
        }
        wrapPending = false;
    }

    /** Blanks [from, to), with the cut halves of double-width characters at its edges. */
    private static void fill(int[] line, int from, int to) {
        if (from >= to) return;
        if (from > 0 && line[from] == WIDE_TAIL) line[from - 1] = BLANK;
        Arrays.fill(line, from, to, BLANK);
        if (to < line.length && line[to] == WIDE_TAIL) line[to] = BLANK;
    }

    private int[] blankRow() {
        int[] line = new int[columns];
        Arrays.fill(line, BLANK);
        return line;
    }

    private int[][] blankScreen() {
        int[][] result = new int[rows][];
        for (int r = 0; r < rows; r++) result[r] = blankRow();
        return result;
    }

    private void reply(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        session.onWrite(bytes, 0, bytes.length);
    }
}
