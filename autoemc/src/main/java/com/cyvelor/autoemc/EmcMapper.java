/*
 * Contract for conversion sources, which the registry consults only when applicable and enabled.
 */
package com.cyvelor.autoemc;

import com.cyvelor.autoemc.config.AutoEMCConfig;

public interface EmcMapper {
    String id();

    boolean isApplicable();

    boolean isEnabled(AutoEMCConfig.Common config);

    void collectConversions(ConversionSink sink);
}
