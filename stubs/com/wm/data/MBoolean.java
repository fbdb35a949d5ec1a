// Stand-in for the host server's API: a boolean that can be changed in place.
package com.wm.data;

import java.io.Serializable;

public class MBoolean implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean value;

    public MBoolean(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }
}
