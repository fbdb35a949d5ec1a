/*
 * Checks that APIResourceRequest turns a resource definition, decoded from JSON, into a name, a
 * description and a list of APIPayload entries keyed by content type. It also checks that the
 * request's IData form round-trips into a new instance. json builds the inputs, get reads values
 * by a path of keys, and assertSameData compares two payload lists key by key. Expected values are
 * read back from the same decoded definition, so they hold whatever value types the decoder gives.
 */
package com.zallador.app.tn.apigateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

import com.wm.app.tn.util.IDataUtilExtension;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.util.coder.IDataCodable;

public class APIResourceRequestTest {

    static IData json(String text) throws Exception {
        return IDataUtilExtension.extractDocumentFromJSONBytes(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Follows the keys from the top. Every key but the last must name a nested IData, since each
     * step casts the value it reached; with no keys it returns data itself.
     */
    static Object get(IData data, String... path) {
        Object value = data;
        for (String key : path)
            value = ValuesEmulator.get((IData) value, key);
        return value;
    }

    /**
     * The key is the assertion message, so a failure names the field that differs.
     */
    static void assertSameData(List<? extends IDataCodable> expected, List<? extends IDataCodable> actual, String... keys) {
        assertEquals(expected.size(), actual.size());
        for (int i = 0; i < expected.size(); i++)
            for (String key : keys)
                assertEquals(key, get(expected.get(i).getIData(), key), get(actual.get(i).getIData(), key));
    }

    @Test
    public void readsPayloadsFromGatewayDefinition() throws Exception {
        IData def = json("{\"name\":\"getOrder\",\"description\":\"Reads an order\","
                + "\"schema\":{\"application/json\":{\"type\":\"object\"},\"application/xml\":{\"type\":\"string\"}},"
                + "\"examples\":{\"application/json\":\"{\\\"id\\\":1}\",\"text/plain\":\"id=1\"}}");
        APIResourceRequest request = new APIResourceRequest();
        request.extractResourceRequestFromResponse(def);

        assertEquals(get(def, "name"), request.getName());
        assertEquals(get(def, "description"), request.getDescription());
        List<APIPayload> payloads = request.getPayloads();
        // There are three payloads, not four: application/json is in both maps and yields one
        // payload holding its schema and its example.
        assertEquals(3, payloads.size());
        // Schema types come first in map order, then text/plain, which has only an example. The
        // second column only marks whether a schema is expected.
        String[][] expected = { { "application/json", "schema" }, { "application/xml", "schema" }, { "text/plain", null } };
        for (int i = 0; i < 3; i++) {
            IData payload = payloads.get(i).getIData();
            String type = expected[i][0];
            assertEquals(type, get(payload, "contentType"));
            assertEquals(expected[i][1] == null ? null : get(def, "schema", type), get(payload, "schema"));
            // The examples map has no application/xml key, so get yields null and that payload
            // must have no sample.
            assertEquals(get(def, "examples", type), get(payload, "sample"));
        }

        // inType is not in the definition, so it is set here to let the copy check a field that
        // only the setter fills.
        request.setInType("body");
        APIResourceRequest copy = new APIResourceRequest();
        copy.setIData(request.getIData());
        assertEquals(request.getName(), copy.getName());
        assertEquals(request.getDescription(), copy.getDescription());
        assertEquals(request.getInType(), copy.getInType());
        assertSameData(payloads, copy.getPayloads(), "contentType", "schema", "sample");
    }

    @Test
    public void spreadsSchemaPayloadOverContentTypes() throws Exception {
        IData def = json("{\"name\":\"createOrder\",\"schema\":{\"schema\":{\"type\":\"object\"}}}");
        APIResourceRequest request = new APIResourceRequest();
        request.extractResourceRequestFromResponse(def);
        List<String> types = List.of("application/json", "application/xml");
        // Each listed type should get its own payload, in list order, with the schema stored under
        // the key schema and no sample.
        request.populatePayloadSchemaContentTypes(types);

        assertEquals(types.size(), request.getPayloads().size());
        for (int i = 0; i < types.size(); i++) {
            IData payload = request.getPayloads().get(i).getIData();
            assertEquals(types.get(i), get(payload, "contentType"));
            assertEquals(get(def, "schema", "schema"), get(payload, "schema"));
            assertNull(get(payload, "sample"));
        }

        APIResourceRequest clash = new APIResourceRequest();
        clash.extractResourceRequestFromResponse(
                json("{\"schema\":{\"application/json\":{\"type\":\"object\"},\"schema\":{\"type\":\"string\"}}}"));
        clash.populatePayloadSchemaContentTypes(List.of("application/json"));
        // both stay in the list, and the later one is the payload of the type
        IData examples = json("{\"examples\":{\"application/json\":\"{}\"}}");
        // A second extraction on the same request, with only examples, adds no payload: the count
        // stays 2 and only the later entry gets the sample.
        clash.extractResourceRequestFromResponse(examples);
        assertEquals(2, clash.getPayloads().size());
        assertNull(get(clash.getPayloads().get(0).getIData(), "sample"));
        assertEquals(get(examples, "examples", "application/json"), get(clash.getPayloads().get(1).getIData(), "sample"));
    }
}
