package com.wm.app.tn.util;

import com.wm.data.IData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Turns an IData into bytes for a BLOB column and back.
 */
public class IDataCodingUtil {

    /**
     * Uses Java serialization, so every value in the IData must be Serializable or writeObject
     * throws NotSerializableException.
     */
    public static byte[] wrappedBinEncode(IData data) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
            oos.writeObject(data);
        }
        // Read only after the object stream is closed, so its buffered bytes have been flushed
        // into bos.
        return bos.toByteArray();
    }

    /**
     * A class missing from the classpath comes out as an IOException; the caller casts the result.
     */
    public static Object wrappedBinDecode(byte[] bytes) throws IOException {
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return ois.readObject();
        } catch (ClassNotFoundException cnfe) {
            throw new IOException(cnfe);
        }
    }
}
