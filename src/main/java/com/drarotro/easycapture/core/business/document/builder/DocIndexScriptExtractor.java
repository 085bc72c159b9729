package com.drarotro.easycapture.core.business.document.builder;

/**
 * An index computed from the other indexes by its script (see ScriptService), once they are all found.
 */
public class DocIndexScriptExtractor extends SimpleDocIndexExtractor {

    private String script;

    public String getScript() {
        return script;
    }

    public void setScript(final String pScript) {
        this.script = pScript;
    }
}
