import java.util.Vector;

/** String helpers and the operand references of the script and skill data. */
public class StringUtil {
    /** Game progress switches, set by scripts and saved with the game. */
    static byte[] flags = new byte[300];

    /** Splits s at each sep; trailing empty pieces are dropped. */
    static String[] split(String s, String sep) {
        Vector parts = new Vector();
        int from = 0;
        int at;
        while ((at = s.indexOf(sep, from)) >= 0) {
            parts.addElement(s.substring(from, at));
            from = at + sep.length();
        }
        parts.addElement(s.substring(from));
        int n = parts.size();
        while (n > 0 && ((String) parts.elementAt(n - 1)).length() == 0) {
            --n;
        }
        String[] out = new String[n];
        for (int i = 0; i < n; ++i) {
            out[i] = (String) parts.elementAt(i);
        }
        return out;
    }

    static int parseInt(String s) {
        return Integer.parseInt(s);
    }

    static String textAt(short ref, String[] pool) {
        return pool[ref];
    }

    /** ref >= 0 is a 15-bit signed literal, ref < 0 indexes the int pool with its low 15 bits. */
    static int evalValue(short ref, String[] strs, int[] ints) {
        if (ref >= 0) {
            return (ref << 17) >> 17;
        }
        return ints[ref & 0x7FFF];
    }

    static short[] evalArray(short ref, short[][] pool) {
        return pool[ref];
    }

    // A flag is a literal: non-zero is true (no int pool is passed, and the string pool is not read).
    static boolean readFlag(short ref, String[] pool) {
        return evalValue(ref, pool, null) != 0;
    }
}
