package com.wm.app.tn.util;

import com.wm.data.IData;
import com.wm.util.coder.IDataJSONCoder;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * IData helpers beyond those of the host server.
 */
public class IDataUtilExtension {

    /**
     * Reads a UTF-8 JSON object into an IData.
     */
    public static IData extractDocumentFromJSONBytes(byte[] bytes) throws IOException {
        // A new coder per call; a null array throws NullPointerException when the stream is made.
        return new IDataJSONCoder().decode(new ByteArrayInputStream(bytes));
    }
}
