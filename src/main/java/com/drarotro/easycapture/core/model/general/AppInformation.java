package com.drarotro.easycapture.core.model.general;

import com.drarotro.common.utils.Configuration;
import com.drarotro.easycapture.core.model.output.ForbiddenCharProcess;
import com.drarotro.easycapture.core.model.output.OutputType;
import com.drarotro.easycapture.core.model.output.StandardOutput;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Application settings kept in the database: the standard outputs of each processing stage and
 * the forbidden character process of the DMS metadata.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppInformation {

    /**
     * The stage after which a standard output runs.
     */
    public enum OUTPUT {
        AFTER_VIDEOCODAGE,
        AFTER_ACCOUNTS_ENTRY
    }

    private List<StandardOutput> standardOutputs = new ArrayList<>();
    private ForbiddenCharProcess forbiddenCharProcess = new ForbiddenCharProcess();

    /**
     * A new list, which the caller may change, of the standard outputs of one stage.
     */
    public List<StandardOutput> getStandardOutputFromUsage(OUTPUT usage) {
        return standardOutputs.stream().filter(o -> o.getUsage() == usage).collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Keeps the standard outputs whose type tools.output lists, and adds an AFTER_VIDEOCODAGE
     * output for each listed type that has none.
     */
    public void reInitStandardOutput(Configuration configuration) {
        List<String> configured = Arrays.asList(configuration.getStringArray("tools.output"));
        standardOutputs.removeIf(o -> o.getOutputType() == null || !configured.contains(o.getOutputType().name()));
        for (OutputType type : OutputType.values()) {
            if (configured.contains(type.name()) && standardOutputs.stream().noneMatch(o -> o.getOutputType() == type)) {
                standardOutputs.add(new StandardOutput(type, OUTPUT.AFTER_VIDEOCODAGE));
            }
        }
    }

    public List<StandardOutput> getStandardOutputs() {
        return standardOutputs;
    }

    public void setStandardOutputs(List<StandardOutput> standardOutputs) {
        this.standardOutputs = standardOutputs;
    }

    public ForbiddenCharProcess getForbiddenCharProcess() {
        return forbiddenCharProcess;
    }

    public void setForbiddenCharProcess(ForbiddenCharProcess forbiddenCharProcess) {
        this.forbiddenCharProcess = forbiddenCharProcess;
    }
}
