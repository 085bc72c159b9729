/*
 * Pairs an output type with the stage it runs after. AppInformation filters these by usage and
 * creates missing ones in reInitStandardOutput.
 */
package com.drarotro.easycapture.core.model.output;

import com.drarotro.easycapture.core.model.general.AppInformation;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An output run for documents at one stage (usage) of their processing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StandardOutput {

    private OutputType outputType;
    private AppInformation.OUTPUT usage;

    /**
     * Used by Jackson binding; both fields stay null until set, and reInitStandardOutput drops an
     * entry whose outputType is still null.
     */
    public StandardOutput() {
    }

    public StandardOutput(OutputType outputType, AppInformation.OUTPUT usage) {
        this.outputType = outputType;
        this.usage = usage;
    }

    public OutputType getOutputType() {
        return outputType;
    }

    public void setOutputType(OutputType outputType) {
        this.outputType = outputType;
    }

    public AppInformation.OUTPUT getUsage() {
        return usage;
    }

    public void setUsage(AppInformation.OUTPUT usage) {
        this.usage = usage;
    }
}
