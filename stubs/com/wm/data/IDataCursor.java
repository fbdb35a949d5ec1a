// Stand-in for the host server's API: a cursor over the entries of an IData.
package com.wm.data;

public interface IDataCursor {

    /** Moves onto the first entry with this key; false, and no move, when there is none. */
    boolean first(String key);

    /** Moves onto the next entry (from before the first one for a new cursor); false at the end. */
    boolean next();

    String getKey();

    Object getValue();

    void setValue(Object value);

    /** Adds an entry after the current one and moves onto it. */
    void insertAfter(String key, Object value);

    void destroy();
}
