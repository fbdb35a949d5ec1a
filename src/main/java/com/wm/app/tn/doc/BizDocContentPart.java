package com.wm.app.tn.doc;

import com.wm.app.tn.db.BDTypeOperations;
import com.wm.app.tn.db.BizDocStore;
import com.wm.app.tn.util.TNFixedData;
import com.wm.data.IData;
import com.wm.data.MBoolean;
import com.wm.util.Strings;
import com.wm.util.tspace.Reservation;
import com.wm.util.tspace.ReservationAgent;
import com.wm.util.tspace.ReservationException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

/**
 * Represents a part of content for a BizDoc.
 */
public class BizDocContentPart extends TNFixedData {
    /**
     * 'tspace' storage type; content held in a reservation.
     */
    public static final String STORAGE_TYPE_TSPACE = "tspace";

    /**
     * 'shared-disk' storage type.
     */
    public static final String STORAGE_TYPE_SHARED_DISK = "shared-disk";

    /**
     * 'database' storage type.
     */
    public static final String STORAGE_TYPE_DB = "database";

    /**
     * Positions of the fields in the row table built by the widest constructor. They must stay in
     * step with it.
     */
    private static final int PARTNAME_IDX = 0;
    private static final int MIMETYPE_IDX = 1;
    private static final int LENGTH_IDX = 2;
    private static final int BYTES_IDX = 3;
    private static final int PARTINDEX_IDX = 4;
    private static final int STORAGETYPE_IDX = 5;
    private static final int STORAGEREF_IDX = 6;
    private static final int LARGEPART_IDX = 7;
    private static final int RESUBMITALLOWED_IDX = 8;
    private static final int READONLY_IDX = 9;


    /**
     * Construct a BizDocContentPart object.
     */
    protected BizDocContentPart() {
        // Gives a part with every field null, length and index 0, and not large.
        this(null, null, (byte[])null, 0);
    }

    /**
     * Construct a BizDocContentPart object.
     *
     * @param   partName
     *              Name of the part.
     * @param   mimeType
     *              MIME type of the content part, as MIME type, text subtype and character
     *              set valued parameter.
     * @param   bytes
     *              Content bytes, if any.
     * @param   partIndex
     *              Index , starting from 0, of this part.
     */
    public BizDocContentPart(String partName, String mimeType, byte[] bytes, int partIndex) {
        // The length is taken from the array, so a null array gives length 0. With no storage
        // type, the part is never large.
        this(partName, mimeType, bytes, partIndex, bytes == null ? 0 : bytes.length,
                null, null, false);
    }

    /**
     * Construct a BizDocContentPart object for large content.
     *
     * @param   partName
     *              Name of the part.
     * @param   mimeType
     *              MIME type of the content part, as MIME type, text subtype and character
     *              set valued parameter.
     * @param   partIndex
     *              Index , starting from 0, of this part.
     * @param   length
     *              Length of the content part in bytes.
     * @param   storageType
     *              Storage type used by this part of content.
     * @param   storageRef
     *              Reference to the storage medium.
     */
    public BizDocContentPart(String partName, String mimeType, int partIndex, int length, 
                String storageType, Object storageRef) {
        // Only storage type "tspace" marks the part as large. "shared-disk", "database" or null
        // leave it small.
        this(partName, mimeType, null, partIndex, length, storageType, storageRef,
                STORAGE_TYPE_TSPACE.equals(storageType));
    }

    /**
     * Construct a BizDocContentPart object.
     *
     * @param   partName
     *              Name of the part.
     * @param   mimeType
     *              MIME type of the content part, as MIME type, text subtype and character
     *              set valued parameter.
     * @param   bytes
     *              Content bytes, if any.
     * @param   partIndex
     *              Index , starting from 0, of this part.
     * @param   length
     *              Length of the content part in bytes.
     * @param   storageType
     *              Storage type used by this part of content.
     * @param   storageRef
     *              Reference to the storage medium. Can for example be a reservation.
     */
    public BizDocContentPart(String partName, String mimeType, byte[] bytes,
                int partIndex, int length, String storageType, Object storageRef) {
        this(partName, mimeType, bytes, partIndex, length, storageType, storageRef,
                STORAGE_TYPE_TSPACE.equals(storageType));
    }

    /**
     * Construct a BizDocContentPart object.
     *
     * @param   partName
     *              Name of the part.
     * @param   mimeType
     *              MIME type of the content part, as MIME type, text subtype and character
     *              set valued parameter.
     * @param   bytes
     *              Content bytes, if any.
     * @param   partIndex
     *              Index , starting from 0, of this part.
     * @param   length
     *              Length of the content part in bytes.
     * @param   storageType
     *              Storage type used by this part of content.
     * @param   storageRef
     *              Reference to the storage medium.
     * @param   largePart
     *              <code>true</code> if content to be stored in large part.
     */
    public BizDocContentPart(String partName, String mimeType, byte[] bytes,
                int partIndex, int length, String storageType, Object storageRef,
                boolean largePart) {
        // The order of these rows must match the *_IDX constants above, because every getter and
        // setter reads by position. Adding or moving a row means renumbering the constants.
        super( new Object [][] {
                { "PartName", partName },
                { "MimeType", mimeType },
                { "Length", length },
                { "Bytes", bytes },
                { "PartIndex", partIndex },
                { "StorageType", storageType },
                { "StorageRef", storageRef },
                { "LargePart?", new MBoolean(largePart) },
                { "ResubmitAllowed?", new MBoolean(true) },
                { "ReadOnly?", new MBoolean(false) }
            }
        );
    }


    /**
     * Create a BizDocContentPart object of type IData.
     *
     * @return  The BizDocContentPart object of type IData.
     */
    public static IData create() {
        return new BizDocContentPart();
    }

    /**
     * Get the name of this content part.
     *
     * @return  The name of this content part.
     */
    public String getPartName() {
        return (String)get(PARTNAME_IDX);
    }

    /**
     * Get the MIME type of this content part.
     *
     * @return  The MIME type of this content part.
     */
    public String getMimeType() {
        return (String)get(MIMETYPE_IDX);
    }

    /**
     * Get the length of this content part.
     *
     * @return  The length of this content part.
     */
    public int getLength() {
        // Length and index are stored as boxed Integers, so these casts depend on the setters and
        // constructors storing Integers.
        return ((Integer)get(LENGTH_IDX)).intValue();
    }

    /**
     * Get the bytes of this content part.
     *
     * @return  The bytes of this content part.
     */
    public byte[] getBytes() {
        return (byte[])get(BYTES_IDX);
    }

    /**
     * Get the index of this content part.
     *
     * @return  The index of this content part.
     */
    public int getPartIndex() {
        return ((Integer)get(PARTINDEX_IDX)).intValue();
    }

    /**
     * Get the  storage type of this content part.
     *
     * @return  The storage type of this content part.
     */
    public String getStorageType() {
        return (String)get(STORAGETYPE_IDX);
    }

    /**
     * Get the reference to the stored content for this content part.
     *
     * @return  The reference to the stored content for this content part.
     */
    public Object getStorageRef() {
        return get(STORAGEREF_IDX);
    }

    /**
     * Returns indication if this content part is a large part.
     *
     * @return  <code>true</code> is content of this content part to be stored
     *          as a large part.
     */
    public boolean isLargePart() {
        // Relies on the MBoolean created in the constructor. The flag is never replaced, only
        // changed.
        return ((MBoolean)get(LARGEPART_IDX)).getValue();
    }

    /**
     * Returns indication whether resubmission of this part of content allowed.
     *
     * @return  <code>true</code> is resubmission of this part of content allowed.
     */
    public boolean isResubmitAllowed() {
        return ((MBoolean)get(RESUBMITALLOWED_IDX)).getValue();
    }

    /**
     * Returns indication whether this part of content is read-only.
     *
     * @return  <code>true</code> is this part of content is read-only.
     */
    public boolean isReadOnly() {
        return ((MBoolean)get(READONLY_IDX)).getValue();
    }

    /**
     * Set the name of this content part.
     *
     * @param   partName
     *              Name of this content part.
     */
    final public void setPartName(String partName) {
        set(PARTNAME_IDX, partName);
    }

    /**
     * Set the MIME type of this content part.
     *
     * @param   mimeType
     *              MIME type of this content part.
     */
    final public void setMimeType(String mimeType) {
        set(MIMETYPE_IDX, mimeType);
    }

    /**
     * Set the length of this content part.
     *
     * @param   length
     *              Length of this content part.
     */
    final public void setLength(int length) {
        set(LENGTH_IDX, Integer.valueOf(length));
    }

    /**
     * Set the bytes of this content part.
     *
     * @param   bytes
     *              Bytes of this content part.
     */
    final public void setBytes(byte[] bytes) {
        set(BYTES_IDX, bytes);
    }

    /**
     * Set the index of this content part.
     *
     * @param   partIndex
     *              Index of this content part.
     */
    final public void setPartIndex(int partIndex) {
        set(PARTINDEX_IDX, Integer.valueOf(partIndex));
    }

    /**
     * Set the type of storage used for this content part.
     *
     * @param   storageType
     *              Type of storage used for this content part.
     */
    final public void setStorageType(String storageType) {
        set(STORAGETYPE_IDX, storageType);
        // Keeps the large-part flag in step with the storage type. Any later setLargePart call
        // overrides it.
        if (STORAGE_TYPE_TSPACE.equals(storageType)) {
            setLargePart(true);
        } else {
            setLargePart(false);
        }
    }

    /**
     * Set the reference to the stored content for this content part.
     *
     * @param   storageRef
     *              Reference to the stored content for this content part,
     *              for example a 'Reservation' object.
     */
    final public void setStorageRef(Object storageRef) {
        set(STORAGEREF_IDX, storageRef);
    }

    /**
     * Set the indication if this content part is a large part.
     *
     * @param   largePart
     *              <code>true</code> if this content part is a large part.
     */
    public void setLargePart(boolean largePart) {
        ((MBoolean)get(LARGEPART_IDX)).setValue(largePart);
    }

    /**
     * Set the indication whether resubmission of this part of content allowed.
     *
     * @param   resubmitAllowed
     *              <code>true</code> if resubmission of this part of content allowed.
     */
    public void setResubmitAllowed(boolean resubmitAllowed) {
        ((MBoolean)get(RESUBMITALLOWED_IDX)).setValue(resubmitAllowed);
    }

    /**
     * Set the indication whether this part of content is read-only.
     *
     * @param   readOnly
     *              <code>true</code> if this part of content is read-only.
     */
    public void setReadOnly(boolean readOnly) {
        ((MBoolean)get(READONLY_IDX)).setValue(readOnly);
    }

    /**
     * Get the content for this part.
     *
     * @return  The content for this part of the document. It may be
     *          either be the byte[] or a stream.
     *
     * @exception   java.io.IOException
     *              Thrown if unable to retrieve content.
     */
    final public Object getContent() throws IOException {
       // Passing a null docId rules out the cache path and gives the DB fallback no document id.
       return getContent(null);
    }

    /**
     * Get the content for this part.
     *
     * @param   docId
     *              Internal identifier for the BizDoc containing this content part.
     *              This is required (can not be <code>null</code>) if this content
     *              stored in Cache.
     * @return  The content for this part of the document. It may be
     *          either be the byte[] or a stream.
     *
     * @exception   java.io.IOException
     *              Thrown if unable to retrieve content.
     */
    final public Object getContent(String docId) throws IOException {
        // A part that is not large always returns its in-memory bytes, which may be null, whatever
        // its storage type or reference.
        if (!isLargePart()) {
            return getBytes();
        }

        // For "tspace" the storage reference must be a Reservation. With any other reference the
        // method falls through and returns null.
        if (STORAGE_TYPE_TSPACE.equals(getStorageType())) {
            if (getStorageRef() instanceof Reservation) {
                Reservation r = (Reservation)getStorageRef();
                try {
                    return r.getInputStream();
                } catch (FileNotFoundException fnf) {
                    // The reservation's content is no longer available;
                    // fall back to retrieving the content part from the DB
                    try {
                        // The fallback goes through BizDocStore with docId. When this is reached
                        // through getContent(), docId is null.
                        Reservation temp = BizDocStore.retrieveContentPartFromDB(docId, getPartName());
                        return temp.getInputStream();
                    } catch (Exception e) {
                        // Any failure of the fallback is handed on: the content cannot be retrieved.
                        throw new IOException(e.getLocalizedMessage(), e);
                    }
                }
            }
        } else {
            // For other storage types the content is served only through the cache. That needs a
            // non-null docId and a String reference. Without them, or on a cache miss, the result
            // is null.
            if ((docId != null) && (getStorageRef() instanceof String)) {
                String rid = BizDocContentCacheMgr.getFromCache(docId, getPartName());
                if (rid != null) {
                    // The reservation is looked up by the id found in the cache for this docId and
                    // part name.
                    Reservation r = ReservationAgent.current().getReservation(rid);
                    return r.getInputStream();
                }
            }
        }
        return null;
    }


    /**
     * Add a BizDocContent part to and array of BizDocContentPart objects.
     *
     * @param   ary
     *              Array of BizDocContentPart objects.
     * @param   part
     *              BizDocContentPart object to be added to the array.
     * @return  The array of BizDocContentPart objects, including the
     *          newly added element.
     */
    public static BizDocContentPart[] addContentPart(BizDocContentPart[] ary,
                BizDocContentPart part) {
        // A null array is treated as empty. The part itself may be null and is still added.
        if (ary == null) {
            return new BizDocContentPart[]{part};
        }

        int len = ary.length;
        // Always copies into a new array one longer, so the caller's array is left unchanged.
        BizDocContentPart[] ary2 = new BizDocContentPart[len+1];
        System.arraycopy(ary, 0, ary2, 0, len);
        ary2[len] = part;
        return ary2;
    }

    /**
     * Cast an array of <code>Object</code> to an array of
     * <code>BizDocContentPart</code>.
     *
     * @param   ary
     *              Array to be cast.
     * @return  The cast array of <code>BizDocContentPart</code> objects.
     */
    public static BizDocContentPart[] arrayCast(Object[] ary) {
        if (ary == null) {
            return null;
        }

        // An array that is already of this type is returned as is, not copied.
        if (ary instanceof BizDocContentPart[]) {
            return (BizDocContentPart[])ary;
        }

        // An empty input still gives a new, correctly typed empty array.
        if (ary.length == 0) {
            return new BizDocContentPart[0];
        }

        BizDocContentPart[] bary = new BizDocContentPart[ary.length];
        // Copies element by element. Any element that is not a BizDocContentPart causes an
        // ArrayStoreException.
        System.arraycopy(ary, 0, bary, 0, ary.length);
        return bary;
    }

    /**
     * Create a large <code>BizDocContentPart</code> object by copying
     * from an <code>InputStream</code> object using a reservation.
     *
     * @param   partName
     *              Name of the part.
     * @param   mimeType
     *              MIME type of the content part, as MIME type, text subtype and character
     *              set valued parameter.
     * @param   partIndex
     *              Index , starting from 0, of this part.
     * @param   contentStream
     *              Content stream to be read from.
     * @param   contentLength
     *              Length of content stream to be read. A value of 0 or less means
     *              unknown; the reservation is then grown as content is read in.
     * @return  BizDocContentPart object for large content stored against a
     *          reservation.
     * @exception   IOException
     *              Thrown if the content can not be read or written.
     * @exception   ReservationException
     *              Thrown if errors using a reservation.
     */
    public static BizDocContentPart createLargeContentPart(String partName, String mimeType,
                    int partIndex, InputStream contentStream,
                    int contentLength)
                    throws IOException, ReservationException {
        // Buffer size of 40,000 bytes
        final int BUFFER_SIZE = 40000;
        // The caller's stream is wrapped but never closed here. Closing it stays with the caller.
        BufferedInputStream bis = new BufferedInputStream(contentStream, BUFFER_SIZE); 

        Reservation r = null;
        // A positive length sizes the reservation once, up front. Zero or less takes the growing
        // path below.
        if (contentLength > 0) {
            r = ReservationAgent.current().createReservation(contentLength);
            BufferedOutputStream bos = new BufferedOutputStream(r.getOutputStream(),
                                                                BUFFER_SIZE);

            // Read the data in chunks of 40,000 bytes and write to reservation
            byte[] data = new byte[BUFFER_SIZE];
            int bytesRead;
            // Stops only at end of stream (-1). A read of 0 bytes just loops again, and each chunk
            // is written as it arrives, so the reservation receives exactly the bytes of the
            // stream. The bytes read are not checked against contentLength.
            try {
                while ((bytesRead = bis.read(data, 0, BUFFER_SIZE)) >= 0) {
                    bos.write(data, 0, bytesRead);
                }
                bos.flush();
            } finally {
                // closed also when a read or write throws
                bos.close();
            }
        } else {
            // Length unknown: grow the reservation as content is read
            ReservationAgent ra = ReservationAgent.current();
            r = ra.createReservation(BUFFER_SIZE);
            BufferedOutputStream bos = new BufferedOutputStream(r.getOutputStream(),
                                                                BUFFER_SIZE);

            // Read the data in chunks of 40,000 bytes and write to reservation
            byte[] data = new byte[BUFFER_SIZE];
            int bytesRead;
            int size = 0;
            // Grows the reservation after every chunk, to the running total, before writing that
            // chunk. For example, reads of 40000 and then 12345 bytes resize it to 40000 and then
            // 52345. The initial reservation of BUFFER_SIZE is only a starting size.
            try {
                while ((bytesRead = bis.read(data, 0, BUFFER_SIZE)) >= 0) {
                    size += bytesRead;
                    ra.resizeReservation(r, size);
                    bos.write(data, 0, bytesRead);
                }
                bos.flush();
            } finally {
                bos.close();
            }
        }
        // The length comes from what the reservation reports as used, not from contentLength. The
        // long is narrowed with intValue(), so a count above Integer.MAX_VALUE wraps to a wrong
        // value. Storage type "tspace" makes this part a large part.
        return new BizDocContentPart(partName, mimeType, partIndex,
                    Long.valueOf(r.getUsed()).intValue(), STORAGE_TYPE_TSPACE, r);
    }

    /**
     * Get the value from MIMETYPE to a given key e.g. 'charset'.
     *
     *
     * @param   mimeType
     *              MIME type, as MIME type, text subtype and character
     *              set valued parameter in which the value need to be retrieved.
     * @param   key
     *              Key for which value need to be retrieved from the MIME type.
     * @return  The value of the key, or <code>null</code> if the key not found.
     */
    public static String getFromMimeType(String mimeType, String key) {
        // A null or empty MIME type or key gives null, the same as a key that is not found.
        if (Strings.isEmpty(mimeType) || Strings.isEmpty(key)) {
            return null;
        }

        String value = null;
        StringTokenizer st = new StringTokenizer(mimeType, ";");
        while (st.hasMoreTokens()) {
            String next = st.nextToken().trim();
            // The match is a substring test, so key "set" would also match "charset=..." in the
            // same parameter. The first parameter that contains it wins.
            int pos = next.indexOf(key + "=");
            if (pos >= 0) {
                // The value starts after the first '=' in the parameter and keeps any quotes. For
                // example, "text/xml; charset=UTF-8" with key "charset" gives "UTF-8". "charset="
                // gives an empty string.
                pos = next.indexOf("=");
                if (pos >= 0) {
                    value = next.substring(pos + 1);
                }
                break;
            }
        }
        return value;
    }

    /**
     * Retrieve content from DB from the BizDoc via BDTypeOperations.
     *
     * @param   internalId
     *              The internal id of the BizDoc whose content part
     *              needs to be retrieved.
     * @param   partName
     *              The name of the content part to be retrieved.
     * @return  Reservation holding the content.
     *
     * @throws  Exception
     *              If any error.
     */
    public static Reservation retrieveContentPartFromDB(String internalId, String partName)
            throws Exception {
        // Forwards directly to BDTypeOperations. Any exception from it is passed on to the caller.
        return BDTypeOperations.retrieveContentPartFromDB(internalId, partName);
    }
}
