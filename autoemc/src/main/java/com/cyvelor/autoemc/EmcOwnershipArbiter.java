/*
 * Decides whether an item keeps the EMC value AutoEMC last assigned or gives way to the live
 * value, and logs each release or dispute. The checks run in a fixed order and the first match
 * decides. The ratio test uses the configured small-difference tolerance.
 */
package com.cyvelor.autoemc;

import com.cyvelor.autoemc.config.AutoEMCConfig;
import com.cyvelor.autoemc.logging.AutoEMCFileLogger;

import java.util.Locale;

public final class EmcOwnershipArbiter {
    public enum Decision {
        KEEP_OURS,
        RELEASE_TO_LIVE
    }

    private EmcOwnershipArbiter() {
    }

    /**
     * Examples, with a tolerance of 1.1 and ours = 100: live 0 keeps ours; live 100 keeps ours;
     * live 105 (ratio 1.05) releases as noise; live 50 (ratio 2.00, lower) keeps ours and logs a
     * dispute; live 300 (ratio 3.00, higher) releases. With ours = 0, any positive live value
     * releases.
     */
    public static Decision decide(String itemId, long ourLastValue, long liveValue, AutoEMCConfig.Common config) {
        if (liveValue <= 0L) {
            return Decision.KEEP_OURS;
        }
        if (ourLastValue <= 0L) {
            logRelease(itemId, ourLastValue, liveValue, 0.0D, "previous AutoEMC value is unknown");
            return Decision.RELEASE_TO_LIVE;
        }
        if (liveValue == ourLastValue) {
            return Decision.KEEP_OURS;
        }

        // Both values are positive and unequal at this point, so the ratio is always above 1.
        double ratio = Math.max(ourLastValue, liveValue) / (double) Math.min(ourLastValue, liveValue);
        if (ratio <= config.ownershipSmallDifferenceRatio.get()) {
            logRelease(itemId, ourLastValue, liveValue, ratio, "difference is within configured noise tolerance");
            return Decision.RELEASE_TO_LIVE;
        }

        if (liveValue < ourLastValue) {
            AutoEMCFileLogger.warn("[AutoEMC] OWNERSHIP-DISPUTE item=" + itemId
                    + " ours=" + ourLastValue
                    + " live=" + liveValue
                    + " ratio=" + formatRatio(ratio)
                    + " lower -> keeping AutoEMC ownership.");
            return Decision.KEEP_OURS;
        }

        logRelease(itemId, ourLastValue, liveValue, ratio, "live value is meaningfully higher");
        return Decision.RELEASE_TO_LIVE;
    }

    private static void logRelease(String itemId, long ourLastValue, long liveValue, double ratio, String reason) {
        // Only the unknown-previous case passes a ratio of 0, which is printed as "unknown".
        String ratioText = ratio <= 0.0D ? "unknown" : formatRatio(ratio);
        AutoEMCFileLogger.info("[AutoEMC] OWNERSHIP-RELEASED item=" + itemId
                + " ours=" + ourLastValue
                + " live=" + liveValue
                + " ratio=" + ratioText
                + " reason=" + reason + ".");
    }

    private static String formatRatio(double ratio) {
        // Locale.ROOT keeps a dot as the decimal separator; 1.5 prints as "1.50x".
        return String.format(Locale.ROOT, "%.2fx", ratio);
    }
}
