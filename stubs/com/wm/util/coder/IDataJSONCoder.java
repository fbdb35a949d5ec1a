// Stand-in for the host server's API: writes an IData as JSON and reads JSON back into one.
package com.wm.util.coder;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonWriter;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Map;

public class IDataJSONCoder {

    public enum JSON_ENCODING {
        UTF8
    }

    private JSON_ENCODING encoding = JSON_ENCODING.UTF8;

    public void setEncoding(JSON_ENCODING encoding) {
        this.encoding = encoding;
    }

    /** Writes the IData as a JSON object: nested IData as objects, arrays as arrays. */
    public void encode(OutputStream os, IData data) throws IOException, InvalidDatatypeException {
        JsonWriter w = new JsonWriter(new OutputStreamWriter(os, Charset.forName(encoding.name())));
        write(w, data);
        w.flush();
    }

    private void write(JsonWriter w, Object value) throws IOException, InvalidDatatypeException {
        if (value == null) {
            w.nullValue();
        } else if (value instanceof IData) {
            w.beginObject();
            IDataCursor c = ((IData) value).getCursor();
            while (c.next()) {
                w.name(c.getKey());
                write(w, c.getValue());
            }
            c.destroy();
            w.endObject();
        } else if (value instanceof Object[]) {
            w.beginArray();
            for (Object o : (Object[]) value) {
                write(w, o);
            }
            w.endArray();
        } else if (value instanceof String) {
            w.value((String) value);
        } else if (value instanceof Number) {
            w.value((Number) value);
        } else if (value instanceof Boolean) {
            w.value((Boolean) value);
        } else {
            throw new InvalidDatatypeException("Cannot encode " + value.getClass().getName() + " as JSON");
        }
    }

    /** Reads a JSON object: objects become IData, arrays Object[], other values strings. */
    public IData decode(InputStream is) throws IOException {
        JsonElement e = JsonParser.parseReader(new InputStreamReader(is, Charset.forName(encoding.name())));
        if (!e.isJsonObject()) {
            throw new IOException("JSON document is not an object");
        }
        return (IData) read(e);
    }

    private Object read(JsonElement e) {
        if (e.isJsonObject()) {
            IData data = IDataFactory.create();
            IDataCursor c = data.getCursor();
            for (Map.Entry<String, JsonElement> entry : ((JsonObject) e).entrySet()) {
                c.insertAfter(entry.getKey(), read(entry.getValue()));
            }
            c.destroy();
            return data;
        }
        if (e.isJsonArray()) {
            JsonArray a = (JsonArray) e;
            Object[] values = new Object[a.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = read(a.get(i));
            }
            return values;
        }
        return e.isJsonNull() ? null : e.getAsString();
    }
}
