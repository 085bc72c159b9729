package com.drarotro.easycapture.core.template;

/**
 * An index shown in the lists of documents of a template, with its column label.
 */
public class IndexToDisplay {

    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(final String pId) {
        this.id = pId;
    }

    public String getName() {
        return name;
    }

    public void setName(final String pName) {
        this.name = pName;
    }
}
