/*
 * Collects one mapper's conversions and drops nulls; conversions() returns the backing list
 * itself.
 */
package com.cyvelor.autoemc;

import java.util.ArrayList;
import java.util.List;

public final class ConversionSink {
    private final List<EmcConversion> conversions = new ArrayList<>();

    public void add(EmcConversion conversion) {
        if (conversion != null) {
            conversions.add(conversion);
        }
    }

    public List<EmcConversion> conversions() {
        return conversions;
    }
}
