/*
 * Loads, once, a set of numbered resources from a text data file and a texts file into parallel
 * static arrays indexed by id, then serves them: grid cells by row and column, whole arrays,
 * cached byte, short or image views, and texts whose %0 to %9 markers are filled from parameters
 * set at run time. load must run before any getter, because the arrays stay null until it has.
 * readTexts runs inside load after the grids, so the load state turns 2 only once both files are
 * read. Small helpers for streams, 16-bit reads, time formatting and {left, top, right, bottom}
 * rectangles sit beside them.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Every resource id is one typed grid of ints. The data lives in /d/data.txt: "@id cols rows"
 * starts a grid (type 4) whose cols*rows values follow, "@id image" an image /d/id.png (type 1,
 * its pixels are the grid), "@id model" a 3D figure file (type 2) and "@id blank w h" a box that
 * draws nothing (type 5); values are decimal or 0x hex, and '#' starts a comment. Texts are the
 * lines "id text" of /d/texts.txt, where \n is a line break and %0 to %9 are parameters.
 */
public final class DataTable {

    /**
     * Ids index fixed arrays of this size, so every id in either file must lie in 0 to 1023.
     */
    private static final int MAX_ID = 1024;
    /**
     * Per-id type as load stores it: 1 image, 2 model, 4 grid, 5 blank; 0 means the id was never
     * defined, which is what isLoaded tests.
     */
    private static byte[] types;
    private static int[] columns;
    private static int[] rows;
    private static int[][] values;
    /**
     * One cached alternate form per id: the Image for type 1, or a byte[] or short[] copy built on
     * first request; it is a single slot, so asking for bytes and then shorts replaces the cached
     * bytes.
     */
    private static Object[] views;
    private static int resourceCount;
    private static int loadState;
    /**
     * Texts by id from the texts file; parameters holds, per id, the values that getString puts in
     * place of %0 to %9.
     */
    private static String[] texts;
    private static String[][] parameters;

    private DataTable() {
    }

    public static final int getResourceCount() {
        return resourceCount;
    }

    /**
     * 0 before loading, 1 while the data is read, 2 once every resource is in.
     */
    public static final int getLoadState() {
        return loadState;
    }

    public static final int isReady() {
        return loadState == 2 ? 1 : 0;
    }

    public static final boolean isLoaded(int id) {
        return types != null && id >= 0 && id < MAX_ID && types[id] != 0;
    }

    /**
     * Reads the whole data set the first time; the id only says which resource is wanted.
     */
    public static final void load(int id) {
        // The guard lets the files be read only once; a second call, even one made while loading
        // (state 1), returns at once without waiting.
        if (loadState != 0) {
            return;
        }
        loadState = 1;
        types = new byte[MAX_ID];
        columns = new int[MAX_ID];
        rows = new int[MAX_ID];
        values = new int[MAX_ID][];
        views = new Object[MAX_ID];
        // The whole file is read into memory first, then consumed word by word, so a marker word,
        // its kind and its numbers may be spread over lines in any way.
        Tokens in = new Tokens(readAll("/d/data.txt"));
        String word;
        while ((word = in.next()) != null) {
            // The first character of the marker is dropped unread, so "@12" gives id 12.
            int at = Integer.parseInt(word.substring(1));
            String kind = in.next();
            if (kind.equals("image")) {
                Image image = readImage(at);
                int w = image.getWidth();
                int h = image.getHeight();
                int[] pixels = new int[w * h];
                // getRGB with stride w stores pixel (x, y) at y * w + x, the same row-major layout
                // getValue uses with row * columns + column.
                image.getRGB(pixels, 0, w, 0, 0, w, h);
                define(at, 1, w, h, pixels);
                views[at] = image;
            } else if (kind.equals("model")) {
                // Models and blanks keep no values; a blank keeps its width and height in columns
                // and rows.
                define(at, 2, 0, 0, new int[0]);
            } else if (kind.equals("blank")) {
                int w = in.nextInt();
                define(at, 5, w, in.nextInt(), new int[0]);
            } else {
                // Any other kind word is the column count: "@7 3 2" followed by six numbers gives
                // a grid of 3 columns and 2 rows filled row by row.
                int w = Integer.parseInt(kind);
                int h = in.nextInt();
                int[] data = new int[w * h];
                for (int i = 0; i < data.length; i++) {
                    data[i] = in.nextInt();
                }
                define(at, 4, w, h, data);
            }
        }
        readTexts();
        loadState = 2;
    }

    private static Image readImage(int id) {
        try {
            return Image.createImage(getFileName(id, ".png"));
        } catch (java.io.IOException e) {
            throw new RuntimeException(getFileName(id, ".png"));
        }
    }

    /**
     * Each call adds one to resourceCount, so an id defined twice counts twice while its second
     * definition replaces the first.
     */
    private static void define(int id, int type, int w, int h, int[] data) {
        types[id] = (byte) type;
        columns[id] = w;
        rows[id] = h;
        values[id] = data;
        resourceCount++;
    }

    private static void readTexts() {
        texts = new String[MAX_ID];
        parameters = new String[MAX_ID][];
        String all = readAll("/d/texts.txt");
        int start = 0;
        // Lines split on '\n' only; a '\r' before it stays at the end of the text.
        while (start < all.length()) {
            int end = all.indexOf('\n', start);
            if (end < 0) {
                end = all.length();
            }
            String line = all.substring(start, end);
            start = end + 1;
            int space = line.indexOf(' ');
            // Empty lines, '#' lines and lines with no space after the id are skipped.
            if (line.length() == 0 || line.charAt(0) == '#' || space < 0) {
                continue;
            }
            StringBuffer text = new StringBuffer();
            for (int i = space + 1; i < line.length(); i++) {
                char ch = line.charAt(i);
                // The two characters backslash and n become one newline; any other backslash is
                // kept as written.
                if (ch == '\\' && i + 1 < line.length() && line.charAt(i + 1) == 'n') {
                    ch = '\n';
                    i++;
                }
                text.append(ch);
            }
            // A later line with the same id replaces the earlier text; its parameters are left as
            // they were.
            texts[Integer.parseInt(line.substring(0, space))] = text.toString();
        }
    }

    /**
     * Reads a resource whole and decodes it as UTF-8; any failure, including a missing resource
     * for which getResourceAsStream gives null, is rethrown as a RuntimeException carrying the
     * name.
     */
    private static String readAll(String name) {
        try {
            InputStream in = DataTable.class.getResourceAsStream(name);
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            close(in);
            return new String(bytes.toByteArray(), "UTF-8");
        } catch (Exception e) {
            throw new RuntimeException(name);
        }
    }

    /**
     * Splits the data file into words, skipping white space and comments.
     */
    private static final class Tokens {
        private final String text;
        private int pos;

        Tokens(String text) {
            this.text = text;
        }

        /**
         * Skips every character up to and including space, and '#' comments up to the end of their
         * line, then returns the next run of characters above space, or null when the text is used
         * up.
         */
        String next() {
            int n = text.length();
            while (pos < n) {
                char ch = text.charAt(pos);
                if (ch == '#') {
                    // The comment stops before its '\n', which the next pass then skips as white
                    // space.
                    while (pos < n && text.charAt(pos) != '\n') {
                        pos++;
                    }
                } else if (ch <= ' ') {
                    pos++;
                } else {
                    break;
                }
            }
            if (pos >= n) {
                return null;
            }
            int start = pos;
            while (pos < n && text.charAt(pos) > ' ') {
                pos++;
            }
            return text.substring(start, pos);
        }

        int nextInt() {
            String word = next();
            if (word.startsWith("0x")) {
                // Hex is parsed as a long so that values up to eight digits fit; the cast keeps
                // the low 32 bits, so 0xFFFFFFFF reads as -1.
                return (int) Long.parseLong(word.substring(2), 16);
            }
            if (word.startsWith("-0x")) {
                // "-0x10" reads as -16.
                return -(int) Long.parseLong(word.substring(3), 16);
            }
            return Integer.parseInt(word);
        }
    }

    public static final int getType(int id) {
        return types[id];
    }

    public static final int getColumnCount(int id) {
        return columns[id];
    }

    public static final int getRowCount(int id) {
        return rows[id];
    }

    /**
     * The grid's values, shared: writes go into the resource.
     */
    public static final int[] getInts(int id) {
        return values[id];
    }

    /**
     * -1 outside the grid, so a missing row or column reads as "none".
     */
    public static final int getValue(int id, int row, int column) {
        // Both indices are checked against the grid's own size; without the column check, column 3
        // of a 3-column grid would read the first value of the next row.
        if (row < 0 || row >= rows[id] || column < 0 || column >= columns[id]) {
            return -1;
        }
        return values[id][row * columns[id] + column];
    }

    /**
     * Takes the flat index row * columns + column with no bounds check.
     */
    public static final int getEntry(int id, int index) {
        return values[id][index];
    }

    /**
     * The first row whose column holds key, or -1.
     */
    public static final int findRow(int id, int column, int key) {
        // Scans one column top to bottom; the column itself is not range-checked.
        for (int row = 0; row < rows[id]; row++) {
            if (values[id][row * columns[id] + column] == key) {
                return row;
            }
        }
        return -1;
    }

    public static final byte[] getBytes(int id) {
        // The copy is built once and returned again by later calls; the cast keeps the low 8 bits,
        // so 200 becomes -56.
        if (!(views[id] instanceof byte[])) {
            int[] data = values[id];
            byte[] bytes = new byte[data.length];
            for (int i = 0; i < data.length; i++) {
                bytes[i] = (byte) data[i];
            }
            views[id] = bytes;
        }
        return (byte[]) views[id];
    }

    public static final short[] getShorts(int id) {
        // As getBytes but keeping 16 bits: 70000 becomes 4464.
        if (!(views[id] instanceof short[])) {
            int[] data = values[id];
            short[] shorts = new short[data.length];
            for (int i = 0; i < data.length; i++) {
                shorts[i] = (short) data[i];
            }
            views[id] = shorts;
        }
        return (short[]) views[id];
    }

    public static final Image getImage(int id) {
        return (Image) views[id];
    }

    /**
     * Id 12 with ".png" gives "/d/12.png", the name readImage loads.
     */
    public static final String getFileName(int id, String extension) {
        return "/d/" + id + extension;
    }

    /**
     * A 16-bit value stored high byte first.
     */
    public static final int readValue(byte[] data, int offset) {
        // The high byte keeps its sign through the shift, so the result is signed: bytes 0xFF,
        // 0xFE give -2.
        return data[offset] << 8 | data[offset + 1] & 0xFF;
    }

    /**
     * The text with its parameters filled in; a parameter never set reads as empty.
     */
    public static final String getString(int id) {
        String text = texts[id];
        // An id with no text reads as the empty string.
        if (text == null) {
            return "";
        }
        // Texts with no '%' are returned as stored, without building a copy.
        if (text.indexOf('%') < 0) {
            return text;
        }
        String[] filled = parameters[id];
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            int index;
            // A '%' counts as a marker only when a digit follows; otherwise it is copied as it
            // stands. "Lap %0/%1" with parameters {"2", "3"} gives "Lap 2/3".
            if (ch == '%' && i + 1 < text.length() && (index = text.charAt(i + 1) - '0') >= 0 && index <= 9) {
                if (filled != null && index < filled.length && filled[index] != null) {
                    out.append(filled[index]);
                }
                // Steps over the digit so it is not copied as text.
                i++;
            } else {
                out.append(ch);
            }
        }
        return out.toString();
    }

    public static final void setString(int id, String value) {
        // Sets %0 only; any earlier %1 and above are dropped with the old array.
        setStrings(id, new String[] { value });
    }

    public static final void setTexts(int id, String first, String second) {
        setStrings(id, new String[] { first, second });
    }

    public static final void setStrings(int id, String[] values) {
        // The array is held as given and stays until setText clears it or another set call
        // replaces it.
        parameters[id] = values;
    }

    /**
     * Replaces the whole text.
     */
    public static final void setText(int id, String text) {
        texts[id] = text;
        // Parameters are cleared as well, since they belonged to the text being replaced.
        parameters[id] = null;
    }

    /**
     * Milliseconds as minutes, seconds and hundredths: 0:07.25.
     */
    public static final String formatTime(int milliseconds) {
        int seconds = GameRenderer.toSeconds(milliseconds);
        int hundredths = GameRenderer.toHundredths(milliseconds);
        // Seconds and hundredths are padded to two digits; minutes are not padded.
        return GameRenderer.toMinutes(milliseconds) + (seconds < 10 ? ":0" : ":") + seconds + (hundredths < 10 ? ".0" : ".") + hundredths;
    }

    public static final DataInputStream openStream(byte[] data) {
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    public static final void readFully(DataInputStream in, byte[] data) throws java.io.IOException {
        in.readFully(data);
    }

    public static final void close(Object stream) {
        // Accepts any object: input and output streams are closed, any other object is ignored,
        // and an error on close is dropped.
        try {
            if (stream instanceof InputStream) {
                ((InputStream) stream).close();
            } else if (stream instanceof java.io.OutputStream) {
                ((java.io.OutputStream) stream).close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Rectangles are {left, top, right, bottom}.
     */
    public static final void setRect(int[] rect, int x, int y, int w, int h) {
        // Right and bottom are exclusive: x 10 with width 5 gives left 10, right 15.
        rect[0] = x;
        rect[1] = y;
        rect[2] = x + w;
        rect[3] = y + h;
    }

    public static final void copyRect(int[] dst, int[] src) {
        System.arraycopy(src, 0, dst, 0, 4);
    }

    public static final void unionRect(int[] rect, int[] other) {
        rect[0] = Math.min(rect[0], other[0]);
        rect[1] = Math.min(rect[1], other[1]);
        rect[2] = Math.max(rect[2], other[2]);
        rect[3] = Math.max(rect[3], other[3]);
    }

    public static final void intersectRect(int[] rect, int x, int y, int w, int h) {
        // The result may come out with right not above left, which isRectEmpty then reports as
        // empty.
        rect[0] = Math.max(rect[0], x);
        rect[1] = Math.max(rect[1], y);
        rect[2] = Math.min(rect[2], x + w);
        rect[3] = Math.min(rect[3], y + h);
    }

    public static final boolean isRectEmpty(int[] rect) {
        // Zero width or height counts as empty.
        return rect[2] <= rect[0] || rect[3] <= rect[1];
    }
}
