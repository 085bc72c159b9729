package com.drarotro.easycapture.core.model.output;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Replaces, in the metadata values sent to the DMS, each character the DMS forbids.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ForbiddenCharProcess {

    private String forbiddenChars = "\\/:*?\"<>|";
    private String replacement = "_";

    /**
     * Returns the value with each forbidden character replaced; null stays null.
     */
    public String replaceForbiddenCharDMS(String value) {
        if (value == null || forbiddenChars == null) {
            return value;
        }
        StringBuilder result = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (forbiddenChars.indexOf(c) >= 0) {
                result.append(replacement == null ? "" : replacement);
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

    public String getForbiddenChars() {
        return forbiddenChars;
    }

    public void setForbiddenChars(String forbiddenChars) {
        this.forbiddenChars = forbiddenChars;
    }

    public String getReplacement() {
        return replacement;
    }

    public void setReplacement(String replacement) {
        this.replacement = replacement;
    }
}
