package com.wm.app.tn.doc;

/**
 * The type of a business document: its name and the MIME type of its content.
 */
public class BizDocType {

    private final String name;
    private final String type;

    public BizDocType(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    /**
     * The MIME type of the content, not the name of the document type.
     */
    public String getType() {
        return type;
    }
}
