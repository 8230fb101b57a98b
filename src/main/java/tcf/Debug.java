/*
 * Writes debug output to the static stream m_out; while m_out is null, its initial value, every
 * method does nothing.
 */
package tcf;

import java.io.PrintStream;

/** 
 * console debugger, primitive but better than nothing
 */
class Debug {
    static PrintStream m_out = null;

    public static void printf (String format, Object... args)
    {
        if (m_out != null) m_out.printf(format, args);
    }

    public static void println(String text) {
        if (m_out != null) m_out.println(text);
    }
    public static void println(Object obj) {
        if (m_out != null) m_out.println(obj);
    }
    public static void print(String text) {
        if (m_out != null) m_out.print(text);
    }
    public static void println() {
        if (m_out != null) m_out.println();
    }
}
