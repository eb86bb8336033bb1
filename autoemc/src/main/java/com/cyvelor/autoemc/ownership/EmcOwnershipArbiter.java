/*
 * Chooses, per item, whether AutoEMC keeps its value or yields to the live EMC value, and writes
 * each release to the file log with the ratio between the two values.
 */
package com.cyvelor.autoemc.ownership;

import com.cyvelor.autoemc.config.AutoEMCConfig;
import com.cyvelor.autoemc.logging.AutoEMCFileLogger;

import java.util.Locale;

/** Compares AutoEMC's recorded value with the live EMC value. */
public final class EmcOwnershipArbiter {

    public enum Decision {
        KEEP_OURS,
        RELEASE_TO_LIVE
    }

    private EmcOwnershipArbiter() {
    }

    /**
     * Keeps AutoEMC's value when there is no live value or the live value matches
     * the recorded one; otherwise releases the item to the live value.
     */
    public static Decision decide(String itemId, long ourLastValue, long liveValue,
                                  AutoEMCConfig.Common config) {
        // Zero or negative counts as no live value, so ours is kept whatever was recorded.
        if (liveValue <= 0) {
            return Decision.KEEP_OURS;
        }
        // With no positive recorded value there is nothing to compare, so any positive live value
        // wins; passing a ratio of 0 makes the log print unknown.
        if (ourLastValue <= 0) {
            logRelease(itemId, ourLastValue, liveValue, 0D,
                    "previous AutoEMC value is unknown");
            return Decision.RELEASE_TO_LIVE;
        }
        if (liveValue == ourLastValue) {
            return Decision.KEEP_OURS;
        }

        // The ratio is at least 1 and is used only for logging; for example, ours=100 and live=250
        // gives 2.50x. Any difference releases, however small.
        final double ratio = Math.max(ourLastValue, liveValue)
                / (double) Math.min(ourLastValue, liveValue);
        logRelease(itemId, ourLastValue, liveValue, ratio,
                "live value differs from AutoEMC's recorded value");
        return Decision.RELEASE_TO_LIVE;
    }

    private static void logRelease(String itemId, long ourLastValue, long liveValue,
                                   double ratio, String reason) {
        final String ratioText = ratio <= 0D
                ? "unknown"
                : String.format(Locale.ROOT, "%.2fx", ratio);
        AutoEMCFileLogger.info("[AutoEMC] OWNERSHIP-RELEASED item=" + itemId
                + " ours=" + ourLastValue + " live=" + liveValue
                + " ratio=" + ratioText + " reason=" + reason + ".");
    }
}
