package com.wm.app.tn.doc;

import java.io.IOException;

/**
 * A business document: its internal id, sender and receiver, document type and content part.
 */
public class BizDocEnvelope {

    private final String internalId;
    private final String senderId;
    private final String receiverId;
    private final BizDocType docType;
    private final BizDocContentPart contentPart;

    /**
     * The given references are kept as they are, and none is checked for null.
     */
    public BizDocEnvelope(String internalId, String senderId, String receiverId, BizDocType docType,
            BizDocContentPart contentPart) {
        this.internalId = internalId;
        this.senderId = senderId;
        this.receiverId = receiverId;
        this.docType = docType;
        this.contentPart = contentPart;
    }

    public String getInternalId() {
        return internalId;
    }

    public String getSenderId() {
        return senderId;
    }

    public String getReceiverId() {
        return receiverId;
    }

    public BizDocType getDocType() {
        return docType;
    }

    /**
     * @return the content to deliver: byte[] for a small part, an InputStream for a large one
     */
    public Object getDeliveryContent() throws IOException {
        // The part gets the envelope's internal id to find its content. Callers must test which of
        // the two types came back.
        return contentPart.getContent(internalId);
    }
}
