package com.wm.app.tn.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wm.app.tn.db.Datastore;
import com.wm.app.tn.doc.BizDocContentPart;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.doc.BizDocType;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Base64;
import java.util.UUID;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class IntegrationUtilTest {

    private static final String SENDER = "integ-" + UUID.randomUUID();
    private static final String RECEIVER = "integ-" + UUID.randomUUID();
    private static final byte[] BYTES = "<a>é</a>".getBytes(StandardCharsets.UTF_8);
    private static final BizDocType TYPE = new BizDocType("Order " + SENDER, "text/xml");

    @BeforeClass
    public static void addPartners() throws Exception {
        for (String id : new String[] {SENDER, RECEIVER}) {
            update("INSERT INTO tn_profile (profile_id, display_name, is_mine) VALUES (?, ?, 0)", id, "Name " + id);
        }
    }

    @AfterClass
    public static void removePartners() throws Exception {
        update("DELETE FROM tn_profile WHERE profile_id IN (?, ?)", SENDER, RECEIVER);
    }

    private static void update(String sql, String... args) throws Exception {
        try (Connection conn = Datastore.getConnection(); PreparedStatement stmt = conn.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                stmt.setString(i + 1, args[i]);
            }
            stmt.executeUpdate();
        }
    }

    private static JsonObject request(BizDocContentPart part, String id) throws Exception {
        String json = IntegrationUtil.createIntegrationRequest(new BizDocEnvelope(id, SENDER, RECEIVER, TYPE, part));
        return JsonParser.parseString(json).getAsJsonObject();
    }

    @Test
    public void createIntegrationRequest() throws Exception {
        String id = UUID.randomUUID().toString();
        JsonObject json = request(new BizDocContentPart("xmldata", "text/xml", BYTES, 0), id);
        JsonObject metadata = json.getAsJsonObject("metadata");
        assertEquals("Name " + SENDER, metadata.get("sender").getAsString());
        assertEquals("Name " + RECEIVER, metadata.get("receiver").getAsString());
        assertEquals(TYPE.getName(), metadata.get("documentType").getAsString());
        assertEquals(id, metadata.get("documentId").getAsString());
        JsonObject request = json.getAsJsonObject("request");
        assertEquals(Base64.getEncoder().encodeToString(BYTES), request.get("content").getAsString());
        assertEquals(TYPE.getType(), request.get("type").getAsString());
        assertEquals("UTF8", request.get("encoding").getAsString());

        byte[] binary = { (byte) 0xFF, 0, (byte) 0x80 };
        request = request(new BizDocContentPart("bin", "application/octet-stream", binary, 0), id).getAsJsonObject("request");
        assertEquals(Base64.getEncoder().encodeToString(binary), request.get("content").getAsString());
    }

    @Test
    public void createIntegrationRequestFromLargePart() throws Exception {
        BizDocContentPart part = BizDocContentPart.createLargeContentPart("xmldata", "text/xml", 0,
                new ByteArrayInputStream(BYTES), BYTES.length);
        JsonObject request = request(part, UUID.randomUUID().toString()).getAsJsonObject("request");
        assertEquals(Base64.getEncoder().encodeToString(BYTES), request.get("content").getAsString());
    }

    private static JsonObject part(String... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            o.addProperty(pairs[i], pairs[i + 1]);
        }
        return o;
    }

    @Test
    public void getResponse() throws Exception {
        String latin1 = Base64.getEncoder().encodeToString("<a>é</a>".getBytes(StandardCharsets.ISO_8859_1));
        JsonObject json = new JsonObject();
        json.add("error", part("code", "E42", "message", "refusé"));
        json.add("response", part("content", latin1, "type", "text/xml", "encoding", "ISO-8859-1"));
        IntegrationResponse response = IntegrationUtil.getResponse(json.toString());
        assertEquals("E42", response.getError().getCode());
        assertEquals("refusé", response.getError().getMessage());
        assertEquals("<a>é</a>", response.getResponse().getContent());
        assertEquals("text/xml", response.getResponse().getType());
    }

    @Test
    public void getResponseWithPartsAbsent() throws Exception {
        JsonObject noError = new JsonObject();
        noError.add("response", part("content", Base64.getEncoder().encodeToString(BYTES), "type", "text/xml",
                "encoding", ""));
        IntegrationResponse response = IntegrationUtil.getResponse(noError.toString());
        assertNull(response.getError());
        assertEquals("<a>é</a>", response.getResponse().getContent());

        JsonObject noResponse = new JsonObject();
        noResponse.add("error", part("code", "E1", "message", "down"));
        response = IntegrationUtil.getResponse(noResponse.toString());
        assertEquals("E1", response.getError().getCode());
        assertNull(response.getResponse());
    }
}
