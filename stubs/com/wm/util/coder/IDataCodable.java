// Stand-in for the host server's API: an object that converts to and from an IData.
package com.wm.util.coder;

import com.wm.data.IData;

public interface IDataCodable {

    IData getIData();

    void setIData(IData data);
}
