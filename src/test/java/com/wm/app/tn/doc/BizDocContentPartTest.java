package com.wm.app.tn.doc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.wm.app.tn.cache.TNCacheService;
import com.wm.app.tn.cache.impl.EhCacheManager;
import com.wm.app.tn.db.Datastore;
import com.wm.util.tspace.Reservation;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Random;
import java.util.UUID;

import net.sf.ehcache.Element;

import org.junit.Test;

public class BizDocContentPartTest {

    private static byte[] bytes(int n, long seed) {
        byte[] b = new byte[n];
        // A seeded Random gives the same bytes on every run and different data for each test.
        new Random(seed).nextBytes(b);
        return b;
    }

    private static byte[] read(Object content) throws Exception {
        // Closes the stream after reading; content that is not a stream throws ClassCastException.
        try (InputStream is = (InputStream) content) {
            return is.readAllBytes();
        }
    }

    private static BizDocContentPart large(byte[] data, int length) throws Exception {
        return BizDocContentPart.createLargeContentPart("xmldata", "text/xml", 0,
                new ByteArrayInputStream(data), length);
    }

    @Test
    public void largePartFromStreamGivesItsContentBack() throws Exception {
        byte[] data = bytes(100000, 1);
        BizDocContentPart part = large(data, data.length);

        assertTrue(part.isLargePart());
        assertEquals(BizDocContentPart.STORAGE_TYPE_TSPACE, part.getStorageType());
        assertEquals(data.length, part.getLength());
        assertArrayEquals(data, read(part.getContent()));
    }

    @Test
    public void inMemoryPartAndArrays() throws Exception {
        byte[] data = bytes(10, 2);
        BizDocContentPart part = new BizDocContentPart("xmldata", "text/xml", data, 3);
        // An in-memory part returns its own array whatever document id is given.
        assertSame(data, part.getContent("any-doc"));
        assertFalse(part.isLargePart());
        assertEquals(data.length, part.getLength());
        assertEquals(3, part.getPartIndex());

        BizDocContentPart other = new BizDocContentPart("other", "text/plain", null, 1);
        // A null array is treated as empty.
        BizDocContentPart[] one = BizDocContentPart.addContentPart(null, part);
        BizDocContentPart[] two = BizDocContentPart.addContentPart(one, other);
        assertArrayEquals(new BizDocContentPart[] {part}, one);
        assertArrayEquals(new BizDocContentPart[] {part, other}, two);

        assertSame(two, BizDocContentPart.arrayCast(two));
        assertArrayEquals(two, BizDocContentPart.arrayCast(new Object[] {part, other}));
        // An empty Object[] still yields a BizDocContentPart[].
        assertEquals(BizDocContentPart[].class, BizDocContentPart.arrayCast(new Object[0]).getClass());
        assertNull(BizDocContentPart.arrayCast(null));
    }

    @Test
    public void largePartWithUnknownLength() throws Exception {
        byte[] data = bytes(100000, 3);
        // Length 0 means unknown; the part counts the bytes itself while storing them.
        BizDocContentPart part = large(data, 0);

        assertTrue(part.isLargePart());
        assertEquals(data.length, part.getLength());
        assertArrayEquals(data, read(part.getContent()));
    }

    @Test
    public void goneReservationIsReadFromTheDatabase() throws Exception {
        BizDocContentPart part = large(bytes(1000, 4), 1000);
        // The reservation id is a file path; deleting the file leaves only the database copy.
        assertTrue(new File(((Reservation) part.getStorageRef()).getId()).delete());

        String docId = "content-" + UUID.randomUUID();
        byte[] stored = bytes(500, 5);
        try (Connection conn = Datastore.getConnection()) {
            try (PreparedStatement ps = conn.prepareStatement(
                    "INSERT INTO tn_bizdoc_content (doc_id, part_name, content) VALUES (?, ?, ?)")) {
                ps.setString(1, docId);
                ps.setString(2, part.getPartName());
                ps.setBytes(3, stored);
                ps.executeUpdate();
            }
            try {
                // The bytes come from tn_bizdoc_content for this doc id and part name, not from
                // the deleted file.
                assertArrayEquals(stored, read(part.getContent(docId)));
                // A document with no stored row gives IOException.
                assertThrows(IOException.class, () -> part.getContent("content-" + UUID.randomUUID()));
            } finally {
                // Deleted in finally, so a failed assertion leaves no row behind.
                try (PreparedStatement ps = conn.prepareStatement(
                        "DELETE FROM tn_bizdoc_content WHERE doc_id = ?")) {
                    ps.setString(1, docId);
                    ps.executeUpdate();
                }
            }
        }
    }

    @Test
    public void sharedDiskPartIsReadThroughTheCache() throws Exception {
        byte[] data = bytes(2000, 6);
        Reservation r = (Reservation) large(data, data.length).getStorageRef();
        // A shared-disk part holds no bytes of its own; its content is found only through a doc
        // id.
        BizDocContentPart part = new BizDocContentPart("xmldata", "text/xml", null, 0, data.length,
                BizDocContentPart.STORAGE_TYPE_SHARED_DISK, "shared/ref", true);

        // The cache maps "docId:partName" to the file of the earlier reservation.
        String docId = "content-" + UUID.randomUUID();
        ((EhCacheManager) TNCacheService.getInstance().getCacheManager()).getNativeCacheManager()
                .addCacheIfAbsent(BizDocContentCacheMgr.CACHE_NAME)
                .put(new Element(docId + ":" + part.getPartName(), r.getId()));

        assertArrayEquals(data, read(part.getContent(docId)));
        // Without a doc id, or with an unknown one, a shared-disk part gives null.
        assertNull(part.getContent());
        assertNull(part.getContent("content-" + UUID.randomUUID()));
    }

    @Test
    public void mimeTypeParameter() {
        String charset = "UTF-8";
        assertEquals(charset,
                BizDocContentPart.getFromMimeType("text/xml; charset=" + charset, "charset"));
        assertNull(BizDocContentPart.getFromMimeType("text/xml; charset=" + charset, "boundary"));
        // An empty MIME type gives null rather than an exception.
        assertNull(BizDocContentPart.getFromMimeType("", "charset"));
    }
}
