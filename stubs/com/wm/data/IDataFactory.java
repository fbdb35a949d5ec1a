// Stand-in for the host server's API: creates IData documents.
package com.wm.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IDataFactory {

    public static IData create() {
        return new Doc(new ArrayList<Object[]>());
    }

    /** An IData over the given {key, value} rows, which it reads and writes in place. */
    public static IData create(Object[][] rows) {
        return new Doc(Arrays.asList(rows));
    }

    private static class Doc implements IData, Serializable {
        private static final long serialVersionUID = 1L;
        private final List<Object[]> entries;

        Doc(List<Object[]> entries) {
            this.entries = entries;
        }

        @Override
        public IDataCursor getCursor() {
            return new IDataCursor() {
                private int pos = -1;

                @Override
                public boolean first(String key) {
                    for (int i = 0; i < entries.size(); i++) {
                        if (entries.get(i)[0].equals(key)) {
                            pos = i;
                            return true;
                        }
                    }
                    return false;
                }

                @Override
                public boolean next() {
                    if (pos + 1 >= entries.size()) {
                        return false;
                    }
                    pos++;
                    return true;
                }

                @Override
                public String getKey() {
                    return (String) entries.get(pos)[0];
                }

                @Override
                public Object getValue() {
                    return entries.get(pos)[1];
                }

                @Override
                public void setValue(Object value) {
                    entries.get(pos)[1] = value;
                }

                @Override
                public void insertAfter(String key, Object value) {
                    entries.add(++pos, new Object[] { key, value });
                }

                @Override
                public void destroy() {
                    pos = -1;
                }
            };
        }
    }
}
