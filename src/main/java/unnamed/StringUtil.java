package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A table of strings read from a stream, and the text helpers the screens share. A table is a u16
 * count followed by that many DataInput UTF strings, so it ends where its last string ends and can
 * sit inside a larger stream or a server record.
 */
public final class StringUtil {

    public int lineCount;
    private String[] lines;

    public StringUtil(DataInputStream in) throws IOException {
        lineCount = in.readUnsignedShort();
        lines = new String[lineCount];
        for (int i = 0; i < lineCount; i++) {
            lines[i] = in.readUTF();
        }
    }

    /** Entry i, or "" when the table has no such entry. */
    public String get(int i) {
        return lines != null && i >= 0 && i < lineCount ? lines[i] : "";
    }

    public void close() {
        lines = null;
        lineCount = 0;
    }

    /** The fields of s between separators: one more than the separators it holds. */
    public static String[] split(String s, char sep) {
        String[] fields = new String[countChar(s, sep) + 1];
        int start = 0;
        for (int k = 0; k < fields.length; k++) {
            int end = s.indexOf(sep, start);
            if (end < 0) {
                end = s.length();
            }
            fields[k] = s.substring(start, end);
            start = end + 1;
        }
        return fields;
    }

    /** Field i of s (0-based) between separators, or "" when s has fewer fields. */
    public static String token(String s, char sep, int i) {
        int start = 0;
        for (int k = 0; k < i; k++) {
            start = s.indexOf(sep, start) + 1;
            if (start == 0) {
                return "";
            }
        }
        int end = s.indexOf(sep, start);
        return s.substring(start, end < 0 ? s.length() : end);
    }

    public static int countChar(String s, char c) {
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == c) {
                n++;
            }
        }
        return n;
    }

    /** The value with leading zeros up to the given number of digits: zeroPad(7, 2) is "07". */
    public static String zeroPad(int value, int digits) {
        StringBuffer sb = new StringBuffer(Integer.toString(value));
        while (sb.length() < digits) {
            sb.insert(0, '0');
        }
        return sb.toString();
    }

    /** Replaces each "[k]" in the template with args[k]. */
    public static String format(String template, String[] args) {
        String text = template;
        for (int k = 0; k < args.length; k++) {
            String mark = "[" + k + "]";
            int at;
            int from = 0;
            while ((at = text.indexOf(mark, from)) >= 0) {
                String rest = text.substring(at + mark.length());
                text = text.substring(0, at) + args[k] + rest;
                from = text.length() - rest.length();
            }
        }
        return text;
    }

    /** Replaces each "[k]" in the template with the number values[k]. */
    public static String formatValues(String template, short[] values) {
        String[] args = new String[values.length];
        for (int k = 0; k < values.length; k++) {
            args[k] = Integer.toString(values[k]);
        }
        return format(template, args);
    }

    /**
     * Word-wraps text to a pixel width in the game font. Element 0 is the number of lines (at most
     * maxLines), element k + 1 the number of chars of line k; a line break char ends its line.
     */
    public static byte[] wrapLines(String text, int width, int maxLines) {
        return wrap(text, width, maxLines, false);
    }

    /** As wrapLines, for text whose colour markers (1) to (10) in circles take no room. */
    public static byte[] wrapMarkedText(String text, int width, int maxLines) {
        return wrap(text, width, maxLines, true);
    }

    private static byte[] wrap(String text, int width, int maxLines, boolean marked) {
        byte[] lens = new byte[maxLines + 1];
        int start = 0;
        int used = 0;
        for (int i = 0; i < text.length() && lens[0] < maxLines; i++) {
            char ch = text.charAt(i);
            int w = ch == '\n' || marked && ch >= '\u2460' && ch <= '\u2469' ? 0 : GameView.font.measureChar(ch);
            if (used + w > width && i > start) {
                lens[++lens[0]] = (byte) (i - start);
                start = i;
                used = 0;
                if (lens[0] == maxLines) {
                    break;
                }
            }
            used += w;
            if (ch == '\n') {
                lens[++lens[0]] = (byte) (i + 1 - start);
                start = i + 1;
                used = 0;
            }
        }
        if (start < text.length() && lens[0] < maxLines) {
            lens[++lens[0]] = (byte) (text.length() - start);
        }
        return lens;
    }
}
