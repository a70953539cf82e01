/*
 * Static front for a single LogPrinter: every method builds its text and forwards it, and does
 * nothing while no printer is set. setPrinter ignores null, so once a printer is installed it can
 * be swapped but not removed. stackTraceOf turns exceptions into text for all the variants that
 * take a throwable.
 */
package app.logging;


import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;

public class Logger {
    public static volatile boolean debugEnabled;
    /**
     * volatile so a printer set on one thread is seen by logging calls on others.
     */
    private static volatile LogPrinter printer;

    public static void debug(String tag, String message) {
        if (printer != null) {
            printer.d(tag, message);
        }
    }

    public static void error(String tag, String message) {
        if (printer != null) {
            printer.e(tag, message);
        }
    }

    public static void info(String tag, String message) {
        if (printer != null) {
            printer.i(tag, message);
        }
    }

    public static void log(String tag, String message) {
        log(tag, message, "");
    }

    public static void warn(String tag, String message) {
        if (printer != null) {
            printer.w(tag, message);
        }
    }

    public static void setPrinter(LogPrinter logPrinter) {
        if (logPrinter != null) {
            printer = logPrinter;
        }
    }

    public static String stackTraceOf(Throwable throwable) {
        if (throwable == null) {
            return "exception in null";
        }
        // The whole cause chain is searched, so an IOException caused by an UnknownHostException
        // logs only that cause's message instead of a full stack trace.
        for (Throwable cause = throwable; cause != null; cause = cause.getCause()) {
            if (cause instanceof UnknownHostException) {
                return cause.getMessage();
            }
        }
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        throwable.printStackTrace(printWriter);
        printWriter.flush();
        return stringWriter.toString();
    }

    public static void log(String tag, String message, String extra) {
        if (printer != null) {
            printer.log(tag, message, extra);
        }
    }

    public static void logError(Throwable throwable) {
        // Logs only while debugEnabled is set, and then at debug level under the
        // tag "ERROR".
        if (debugEnabled && throwable != null) {
            debug("ERROR", stackTraceOf(throwable));
        }
    }

    /**
     * A null throwable still logs, with "exception in null" appended after a space.
     */
    public static void logErrorWithMessage(String tag, String message, Throwable throwable) {
        error(tag, message + " " + stackTraceOf(throwable));
    }

    public static void logWithFlag(String tag, String message, boolean flag) {
        log(tag, message, "");
    }

    /**
     * Logs at error level; warnException does the same at warn level.
     */
    public static void logException(String tag, Throwable throwable) {
        error(tag, stackTraceOf(throwable));
    }

    public static void warnException(String tag, Throwable throwable) {
        if (printer != null) {
            printer.w(tag, stackTraceOf(throwable));
        }
    }

    public static void errorWithException(String tag, String message, Throwable throwable) {
        warn(tag, message + " " + stackTraceOf(throwable));
    }
}
