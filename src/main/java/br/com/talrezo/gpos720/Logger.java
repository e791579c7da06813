package br.com.talrezo.gpos720;

import android.util.Log;

/**
 * Writes to the Android log under one tag. Each "{}" in a format is replaced in turn by the next
 * argument.
 */
public class Logger {
    private final String tag;

    public Logger(String tag) {
        this.tag = tag;
    }

    public void debug(String format, Object... args) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = format.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            sb.append(format, from, at).append(arg);
            from = at + 2;
        }
        Log.d(tag, sb.append(format.substring(from)).toString());
    }

    /** Writes the sign followed by the calling method's name, for example "+onPinEntry". */
    public void trace(char sign) {
        Log.v(tag, sign + new Throwable().getStackTrace()[1].getMethodName());
    }
}
