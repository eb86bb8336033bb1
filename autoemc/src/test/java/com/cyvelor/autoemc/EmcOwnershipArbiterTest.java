package com.cyvelor.autoemc;

import static com.cyvelor.autoemc.EmcOwnershipArbiter.Decision.KEEP_OURS;
import static com.cyvelor.autoemc.EmcOwnershipArbiter.Decision.RELEASE_TO_LIVE;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyvelor.autoemc.config.AutoEMCConfig;

import org.junit.jupiter.api.Test;

/** The arbiter the scanner asks whether a live ProjectE value takes an AutoEMC-owned item back. */
class EmcOwnershipArbiterTest {
    /**
     * Every case uses the same item id and the shared COMMON config, so only our value and the
     * live value vary.
     */
    private static EmcOwnershipArbiter.Decision decide(long ours, long live) {
        return EmcOwnershipArbiter.decide("mod:item", ours, live, AutoEMCConfig.COMMON);
    }

    @Test
    void decidesByHowTheLiveValueComparesWithOurs() {
        // no live value: keep ours, even when our previous value is unknown
        assertEquals(KEEP_OURS, decide(0, 0));
        // previous value unknown
        assertEquals(RELEASE_TO_LIVE, decide(0, 500));
        // An equal live value counts as no change, so ours is kept.
        assertEquals(KEEP_OURS, decide(100, 100));
        // within the default ratio 1.15: 115/100 = 1.15, 100/87 = 1.149
        assertEquals(RELEASE_TO_LIVE, decide(100, 115));
        assertEquals(RELEASE_TO_LIVE, decide(100, 87));
        // lower beyond the ratio (100/86 = 1.163): a dispute, keep ours
        assertEquals(KEEP_OURS, decide(100, 86));
        // higher beyond the ratio (10x)
        assertEquals(RELEASE_TO_LIVE, decide(100, 1000));
    }

    @Test
    void smallDifferenceRatioMovesTheReleaseBoundary() {
        // The ratio lives in the shared COMMON config, so the old value is saved here and put back
        // in finally for the other tests.
        double ratio = AutoEMCConfig.COMMON.ownershipSmallDifferenceRatio.get();
        AutoEMCConfig.COMMON.ownershipSmallDifferenceRatio.set(2.0D);
        try {
            // 100/50 = 2.0 is now within the tolerance; 100/49 = 2.04 is not
            assertEquals(RELEASE_TO_LIVE, decide(100, 50));
            assertEquals(KEEP_OURS, decide(100, 49));
        } finally {
            AutoEMCConfig.COMMON.ownershipSmallDifferenceRatio.set(ratio);
        }
    }
}
