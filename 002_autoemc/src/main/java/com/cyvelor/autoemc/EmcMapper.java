package com.cyvelor.autoemc;

public interface EmcMapper {
    String id();

    boolean isApplicable();

    boolean isEnabled(AutoEMCConfig.Common config);

    void collectConversions(ConversionSink sink);
}
