/*
 * Writes a separate timestamped debug log in the autoemc folder of the config directory, alongside
 * the main logger. startSession must run first: it moves the previous session's file to
 * autoemc-debug.previous.log, fixes the current path and writes a banner. Until a start succeeds,
 * every info, warn, error and smithing or EMC helper is silently dropped. The helpers only shape
 * their arguments into pipe-separated key=value text and hand it to write, which appends one line
 * per message plus one line per stack-trace line. Session start and all writes share one lock, so
 * lines from different threads never interleave.
 */
package com.cyvelor.autoemc.logging;

import com.cyvelor.autoemc.AutoEMC;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.neoforged.fml.loading.FMLPaths;

public final class AutoEMCFileLogger {
	/**
	 * Shared by startSession and write, so rotation, the banner and ordinary lines run one at a
	 * time.
	 */
	private static final Object LOCK = new Object();
	private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

	/**
	 * Checked by write; false before any start and after a failed one.
	 */
	private static boolean sessionStarted = false;
	private static Path logFile;

	private AutoEMCFileLogger() {
	}

	public static void startSession(String title) {
		synchronized (LOCK) {
			try {
				Path directory = FMLPaths.CONFIGDIR.get().resolve("autoemc");
				Files.createDirectories(directory);
				logFile = directory.resolve("autoemc-debug.log");
				Path previousLog = directory.resolve("autoemc-debug.previous.log");
				// Keeps exactly one prior session: an older previous log is overwritten because of
				// REPLACE_EXISTING.
				if (Files.exists(logFile)) {
					Files.move(logFile, previousLog, StandardCopyOption.REPLACE_EXISTING);
				}
				sessionStarted = true;
				writeLine("INFO", "============================================================");
				writeLine("INFO", "AutoEMC dedicated debug log");
				writeLine("INFO", title);
				writeLine("INFO", "Current log: " + logFile.toAbsolutePath());
				writeLine("INFO", "Previous session: " + previousLog.toAbsolutePath());
				writeLine("INFO", "============================================================");
			} catch (IOException error) {
				// An IOException from creating the folder or moving the old file lands here, and
				// write then drops every message until a later start succeeds.
				sessionStarted = false;
				AutoEMC.LOGGER.warn("AutoEMC: could not create autoemc-debug.log.", error);
			}
		}
	}

	public static void info(String message) {
		write("INFO", message, null);
	}

	public static void warn(String message) {
		write("WARN", message, null);
	}

	public static void error(String message, Throwable error) {
		write("ERROR", message, error);
	}

	public static void smithingRecipe(String output, String inputs) {
		write("SMITHING-RECIPE", "output=" + output + " | inputs=" + inputs, null);
	}

	public static void smithingSolved(String output, long emc, String stage, String inputs) {
		write("SMITHING-SOLVED",
				"stage=" + stage + " | output=" + output + " | emc=" + emc + " | inputs=" + inputs,
				null);
	}

	public static void smithingFallback(String output, long emc, String reason) {
		write("SMITHING-FALLBACK", "output=" + output + " | emc=" + emc + " | reason=" + reason, null);
	}

	public static void fallbackSource(String itemId, long emc, String source) {
		write("FALLBACK-SOURCE", "item=" + itemId + " | emc=" + emc + " | source=" + source, null);
	}

	public static void emcConsistency(String stage, String recipeId, String output,
			long currentEmc, long recipeEmc, String inputs) {
		write("EMC-CONSISTENCY",
				"stage=" + stage + " | recipe=" + recipeId + " | output=" + output
						+ " | current=" + currentEmc + " | recipe=" + recipeEmc
						+ " | inputs=" + inputs,
				null);
	}

	private static void write(String level, String message, Throwable error) {
		synchronized (LOCK) {
			if (!sessionStarted) {
				return;
			}
			writeLine(level, message);
			if (error != null) {
				StringWriter text = new StringWriter();
				error.printStackTrace(new PrintWriter(text));
				// Each trace line gets its own timestamp and level prefix; the optional carriage
				// return in the split handles both Windows and Unix line endings.
				for (String line : text.toString().split("\\r?\\n")) {
					writeLine(level, line);
				}
			}
		}
	}

	private static void writeLine(String level, String message) {
		if (logFile == null) {
			return;
		}
		// A new formatter is built for each line. The file is opened, appended to and closed on
		// every call, and CREATE remakes it if it was deleted. An append failure only warns, so
		// logging never throws to callers.
		String timestamp = new SimpleDateFormat(DATE_PATTERN).format(new Date());
		String line = timestamp + " [" + level + "] " + message + System.lineSeparator();
		try {
			Files.write(logFile, line.getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException error) {
			AutoEMC.LOGGER.warn("AutoEMC: could not append to autoemc-debug.log.", error);
		}
	}
}
