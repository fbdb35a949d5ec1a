package com.wm.app.tn.doc;

/**
 * An attribute that documents may carry: its name and type (STRING, NUMBER or DATETIME).
 */
public class BizDocAttribute {

    private final String name;
    private final String type;

    public BizDocAttribute(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public boolean isString() {
        // Case-sensitive. A null type, "NUMBER" or "DATETIME" all give false.
        return "STRING".equals(type);
    }
}
