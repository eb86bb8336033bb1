/*
 * Writes a separate, timestamped debug log to autoemc/autoemc-debug.log under the directory given
 * to configure. configure must run before startSession, which creates the directory, moves the
 * existing log to autoemc-debug.previous.log and writes a header. info, warn and error are
 * silently dropped until a session has started. All writes and session starts hold the same lock,
 * and each line opens the file in append mode and closes it again, so no file stays open between
 * calls.
 */
package com.cyvelor.autoemc;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class AutoEMCFileLogger
{
    /**
     * Guards logFile and sessionStarted; because Java monitors are reentrant, startSession can
     * call info while it already holds this lock.
     */
    private static final Object LOCK = new Object();

    private static File configDir;
    private static File logFile;
    private static boolean sessionStarted;

    private AutoEMCFileLogger()
    {
    }

    public static void configure(File modConfigurationDirectory)
    {
        configDir = modConfigurationDirectory;
    }

    public static void startSession(String source)
    {
        synchronized (LOCK)
        {
            try
            {
                // If configure was never called, configDir is null and this resolves to a relative
                // autoemc directory.
                File directory = new File(configDir, "autoemc");
                if (!directory.exists() && !directory.mkdirs())
                {
                    throw new IOException("Could not create " + directory);
                }

                logFile = new File(directory, "autoemc-debug.log");
                File previousLogFile = new File(directory, "autoemc-debug.previous.log");

                // Keep one previous session's log around
                if (logFile.exists())
                {
                    // The older previous log is deleted first, so the rename targets a name that
                    // no longer exists.
                    if (previousLogFile.exists())
                    {
                        previousLogFile.delete();
                    }
                    logFile.renameTo(previousLogFile);
                }

                // Set before the header lines, because write drops everything while sessionStarted
                // is false.
                sessionStarted = true;
                info("============================================================");
                info("AutoEMC Lite dedicated debug log");
                info(source);
                info("Current log: " + logFile.getAbsolutePath());
                info("Previous log: " + previousLogFile.getAbsolutePath());
                info("============================================================");
            }
            catch (IOException exception)
            {
                // A failed start leaves logging disabled until a later startSession succeeds.
                sessionStarted = false;
                AutoEMC.LOGGER.warn("AutoEMC: could not start debug log", exception);
            }
        }
    }

    public static void info(String message)
    {
        write("INFO", message, null);
    }

    public static void warn(String message)
    {
        write("WARN", message, null);
    }

    public static void error(String message, Throwable throwable)
    {
        write("ERROR", message, throwable);
    }

    private static void write(String level, String message, Throwable throwable)
    {
        synchronized (LOCK)
        {
            // Messages sent before startSession, or after a failed start, are discarded without
            // error.
            if (!sessionStarted || logFile == null)
            {
                return;
            }

            writeLine(level, message);
            if (throwable != null)
            {
                StringWriter stringWriter = new StringWriter();
                throwable.printStackTrace(new PrintWriter(stringWriter));
                // The stack trace is split into lines so each one gets its own timestamp and level
                // prefix.
                String[] lines = stringWriter.toString().split("\\r?\\n");
                for (String line : lines)
                {
                    writeLine(level, line);
                }
            }
        }
    }

    private static void writeLine(String level, String message)
    {
        // A new formatter is built for each line, so no formatter instance is shared between calls
        // or threads.
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        FileWriter writer = null;
        try
        {
            // The true flag opens the file in append mode, so each line is added after the earlier
            // ones of the same session.
            writer = new FileWriter(logFile, true);
            writer.write(timestamp + " [" + level + "] " + message + System.lineSeparator());
        }
        catch (IOException exception)
        {
            // A failed line is reported to the main logger without the exception and is not
            // retried.
            AutoEMC.LOGGER.warn("AutoEMC: failed to write debug log line");
        }
        finally
        {
            if (writer != null)
            {
                try
                {
                    writer.close();
                }
                catch (IOException ignored)
                {
                }
            }
        }
    }
}
