// Stand-in for the host server's API: a document of ordered key/value pairs.
package com.wm.data;

public interface IData {

    IDataCursor getCursor();
}
