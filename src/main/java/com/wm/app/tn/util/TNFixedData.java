package com.wm.app.tn.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.io.Serializable;

/**
 * A record of named slots whose number and order are fixed when it is built; subclasses read and
 * write the slots by index, and as an IData it shows them by name in the same order.
 */
public class TNFixedData implements IData, Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Held as given, so set also changes the caller's array.
     */
    private final Object[][] rows;

    /**
     * @param rows one {name, value} pair per slot
     */
    public TNFixedData(Object[][] rows) {
        this.rows = rows;
    }

    protected Object get(int idx) {
        // idx must be below the number of slots, else ArrayIndexOutOfBoundsException.
        return rows[idx][1];
    }

    protected void set(int idx, Object value) {
        rows[idx][1] = value;
    }

    @Override
    public IDataCursor getCursor() {
        return IDataFactory.create(rows).getCursor();
    }
}
