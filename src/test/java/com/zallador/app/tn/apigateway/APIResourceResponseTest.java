/*
 * Checks that APIResourceResponse reads a response definition into a description, payloads and
 * headers. It also checks that its IData form, with a status code set afterwards, round-trips into
 * a new instance. It reuses the JSON, path and list-comparison helpers of APIResourceRequestTest.
 */
package com.zallador.app.tn.apigateway;

import static com.zallador.app.tn.apigateway.APIResourceRequestTest.assertSameData;
import static com.zallador.app.tn.apigateway.APIResourceRequestTest.get;
import static com.zallador.app.tn.apigateway.APIResourceRequestTest.json;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import com.wm.data.IData;

public class APIResourceResponseTest {

    @Test
    public void readsHeadersAndRoundTrips() throws Exception {
        // One content type appears in both schema and examples, and one header sits under the key
        // X-Rate-Limit.
        IData def = json("{\"description\":\"Order found\",\"schema\":{\"application/json\":{\"type\":\"object\"}},"
                + "\"examples\":{\"application/json\":\"{}\"},"
                + "\"headers\":{\"X-Rate-Limit\":{\"description\":\"Calls left\",\"type\":\"integer\"}}}");
        APIResourceResponse response = new APIResourceResponse();
        response.extractResourceResponseFromResponse(def);

        assertEquals(get(def, "description"), response.getDescription());
        assertEquals(1, response.getPayloads().size());
        IData payload = response.getPayloads().get(0).getIData();
        assertEquals(get(def, "schema", "application/json"), get(payload, "schema"));
        assertEquals(get(def, "examples", "application/json"), get(payload, "sample"));
        assertEquals(1, response.getHeaders().size());
        IData header = response.getHeaders().get(0).getIData();
        // The header map's key becomes the header's name, and the header is marked with inType
        // header.
        assertEquals("X-Rate-Limit", get(header, "name"));
        assertEquals("header", get(header, "inType"));
        assertEquals(get(def, "headers", "X-Rate-Limit", "description"), get(header, "description"));
        assertEquals(get(def, "headers", "X-Rate-Limit", "type"), get(header, "type"));

        // The status code is not in the definition, so it is set by hand before the copy checks
        // it.
        response.setStatusCode("200");
        APIResourceResponse copy = new APIResourceResponse();
        copy.setIData(response.getIData());
        assertEquals(response.getStatusCode(), copy.getStatusCode());
        assertEquals(response.getDescription(), copy.getDescription());
        assertSameData(response.getPayloads(), copy.getPayloads(), "contentType", "schema", "sample");
        assertSameData(response.getHeaders(), copy.getHeaders(), "name", "inType", "description", "type");
    }

    @Test
    public void spreadsSchemaOverATypeThatHasAnExample() throws Exception {
        // The schema sits under the key schema, while the only example is keyed by
        // application/json.
        IData def = json("{\"schema\":{\"schema\":{\"type\":\"object\"}},\"examples\":{\"application/json\":\"{}\"}}");
        APIResourceResponse response = new APIResourceResponse();
        response.extractResourceResponseFromResponse(def);
        response.populatePayloadSchemaContentTypes(List.of("application/json"));

        List<APIPayload> payloads = response.getPayloads();
        // Spreading the schema over application/json does not merge it into the example's payload.
        // Two payloads are expected for the one type, the schema one first.
        assertEquals(2, payloads.size());
        assertEquals(get(def, "schema", "schema"), get(payloads.get(0).getIData(), "schema"));
        assertEquals(get(def, "examples", "application/json"), get(payloads.get(1).getIData(), "sample"));
    }
}
