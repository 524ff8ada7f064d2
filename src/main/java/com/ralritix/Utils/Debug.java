package com.ralritix.Utils;

public class Debug
{
    public static final boolean DEBUG_CODE = false;
    public static final int FATAL = 0;
    public static final int WARNING = 1;
    public static final int INFO = 2;
    public static final int VERBOSE = 3;
    public static final int CHATTY = 4;

    /**
     * Indexed by level value, so this order must match the constants FATAL through CHATTY.
     */
    protected static String[] verbosityName = new String[] { "FATAL",
                    "WARNING", "INFO", "VERBOSE", "CHATTY" };
    /**
     * The default is VERBOSE (3), so everything except CHATTY is printed.
     */
    protected static int currentVerbosity = VERBOSE;
    protected static boolean debugMode = DEBUG_CODE;
    protected static boolean saveTempFiles = false;

    private Debug()
    {
        // Do Nothing
    }

    /*
     * A level based debug output scheme. The verbosity of the output is
     * determined by the level set into the Debug class.
     */
    public static int getVerbosity()
    {
        return currentVerbosity;
    }

    public static int getMaxVerbosity()
    {
        return CHATTY;
    }

    public static String getMaxVerbosityString()
    {
        // Returns "4", the numeric level, not the level name.
        return Integer.toString(CHATTY);
    }

    public static void setVerbosity(int verbosity)
    {
        // Out-of-range levels are clamped, e.g. 7 becomes CHATTY and -1 becomes FATAL.
        if (verbosity < FATAL) {
            verbosity = FATAL;
        } else if (verbosity > CHATTY) {
            verbosity = CHATTY;
        }
        currentVerbosity = verbosity;
    }

    /*
     * When debug mode is on every message is output,
     * otherwise what is output is controlled by the verbosity setting
     */
    public static boolean getDebug()
    {
        return debugMode;
    }

    public static void setDebug(boolean dbg)
    {
        debugMode = dbg;
    }

    public static boolean getSaveTempFiles()
    {
        return saveTempFiles;
    }

    public static void setSaveTempFiles(boolean saveTemps)
    {
        saveTempFiles = saveTemps;
    }

    public static void setSaveTempFiles()
    {
        saveTempFiles = true;
    }

    /*
     * Messages are prefixed with their level name and the current thread id.
     * FATAL and WARNING go to stderr, the rest to stdout.
     */
    public static void log(int verbosity, String msg)
    {
        // Clamping keeps verbosityName[verbosity] within its five entries.
        if (verbosity < FATAL) {
            verbosity = FATAL;
        } else if (verbosity > CHATTY) {
            verbosity = CHATTY;
        }

        // Lower numbers are more severe, so a message prints when its level is at or below the
        // setting. Debug mode bypasses the threshold entirely.
        if (debugMode || verbosity <= currentVerbosity) {
            Thread t = Thread.currentThread();
            long tid = t.getId();

            String n = verbosityName[verbosity];
            String pre = n + " [" + tid + "] ";
            if (verbosity <= Debug.WARNING) {
                System.err.println(pre + msg);
            } else {
                System.out.println(pre + msg);
            }
        }
    }
}
