// Stand-in for the host server's API: key access to an IData.
package com.wm.data;

public class ValuesEmulator {

    public static Object get(IData data, String key) {
        IDataCursor c = data.getCursor();
        Object value = c.first(key) ? c.getValue() : null;
        c.destroy();
        return value;
    }

    public static String getString(IData data, String key) {
        Object value = get(data, key);
        return value == null ? null : value.toString();
    }

    /** Replaces the value of the key, or adds the key at the end. */
    public static void put(IData data, String key, Object value) {
        IDataCursor c = data.getCursor();
        if (c.first(key)) {
            c.setValue(value);
        } else {
            while (c.next())
                ;
            c.insertAfter(key, value);
        }
        c.destroy();
    }
}
