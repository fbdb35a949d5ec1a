package com.wm.app.tn.security;

import com.wm.app.tn.err.EXMLException;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.util.I18NUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.security.Util;
import com.wm.util.coder.IDataCodable;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;

/**
* The class contains a certificate id, ownerID, partnerID, usage, keystore aliases,
* certificate chain and private key.
 */
public class CertData implements IDataCodable {

     public Throwable getError() {
        return _error;
    }

     public void setError(Throwable v) {
        _error = v;
    }

    private String certId;
    private String ownerId;
    private String partnerId;
    private String usage;
    private String keyStoreAliasName; 
    private String keyAliasName;
    private byte[][] chainBytes;
    private byte[] keyBytes;
    private String ownerDisplayName;
    private String partnerDisplayName;
    private int priority;
    private Throwable _error;
    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }


    /**
     * Constructor
     */
    public CertData() {
        certId = null;
        ownerId = null;
        partnerId = null;
        usage = null;
        keyStoreAliasName = null;
        keyAliasName = null;
        chainBytes = null;
        keyBytes = null;
        ownerDisplayName = null; 
        partnerDisplayName = null;
        priority = 0;
        _error = null;
    }
    /**
     * Constructor
     * @param certID
     * @param ownerID
     * @param partnerID
     * @param usage
     * @param chain
     * @param key
     * @throws EXMLException
     */
    public CertData(String certID, String ownerID, String partnerID, String usage,  byte[][] chain, byte[] key)
        throws EXMLException {
         this(certID,ownerID, partnerID, usage, chain, key, 0);
    }

    /**
     * Stores the chain and key as given, with no check that the key matches the chain.
     */
    public CertData(String certID, String ownerID, String partnerID, String usage, byte[][] chain, byte[] key, int priority)
            throws EXMLException {
        // The usage check in setCertificateUsage runs before the chain and key are stored, so a
        // bad usage throws before they are set.
        setCertificateID(certID);
        setOwnerID(ownerID);
        setPartnerID(partnerID);
        setCertificateUsage(usage);
        setCertificateChain(chain);
        setPrivateKey(key);
        setPriority(priority);
        setError(null);

    }
    
    /**
     * Constructor
     * @param certID
     * @param ownerID
     * @param partnerID
     * @param usage
     * @param keyStoreAliasName
     * @param keyAliasName
     * @throws EXMLException
     */
    public CertData(String certID, String ownerID, String partnerID, String usage, String keyStoreAliasName, String keyAliasName)
        throws EXMLException {
         this(certID, ownerID, partnerID, usage, keyStoreAliasName, keyAliasName, 0);
    }

    /**
     * Constructor; loads the key and chain from the keystore, recording any failure as the error.
     * @param certID
     * @param ownerID
     * @param partnerID
     * @param usage
     * @param keyStoreAliasName
     * @param keyAliasName
     * @param priority
     * @throws EXMLException
     */
    public CertData(String certID, String ownerID, String partnerID, String usage, String keyStoreAliasName, String keyAliasName, int priority)
        throws EXMLException {
        setCertificateID(certID);
        setOwnerID(ownerID);
        setPartnerID(partnerID);
        setCertificateUsage(usage);
        setKeyStoreAliasName(keyStoreAliasName);
        setKeyAliasName(keyAliasName);
        setPriority(priority);
        setError(null);

        IData certData = null;
        try {
            // A keystore lookup failure is kept as the error rather than thrown, so the object is
            // still built with its IDs and aliases but with no key or chain.
            certData = CertUtil.getCertificateDataFromKeystore(keyStoreAliasName, keyAliasName);

        }catch (Throwable t) {
            setError(t);
        }
        
        
        if (certData!=null) {
            IDataCursor certDataCur = null;
            try {
                certDataCur = certData.getCursor();
                
                // Each entry is optional; a missing "keyBytes" or "chainBytes" leaves that field
                // null rather than failing.
                if(certDataCur.first("keyBytes")) {
                    byte[] keyBytes = (byte[]) certDataCur.getValue();
                    setPrivateKey(keyBytes);
                }
                
                if(certDataCur.first("chainBytes")) {
                    byte[][] chainBytes = (byte[][]) certDataCur.getValue();
                    setCertificateChain(chainBytes);
                } 
                
    
            } finally {
                // The cursor is destroyed even if a cast of a stored value throws a
                // ClassCastException.
                if (certDataCur!=null) {
                    certDataCur.destroy();
                }    
            }
        }
        
    }
    
    /**
     * Return the certificate data as an IData (serialize to IData)
     * @return
     */
    @Override
    public synchronized IData getIData() {
        // The error field is not written, so it is lost on a round trip through getIData and
        // setIData.
        IData data = IDataFactory.create();
        IDataCursor cur = data.getCursor();
        cur.insertAfter("certId",certId);
        cur.insertAfter("ownerId",ownerId);
        cur.insertAfter("partnerId",partnerId);
        cur.insertAfter("usage",usage);
        cur.insertAfter("keyStoreAliasName", keyStoreAliasName);
        cur.insertAfter("keyAliasName", keyAliasName);
        cur.insertAfter("chainBytes",chainBytes);
        cur.insertAfter("keyBytes",keyBytes);
        cur.insertAfter("ownerDisplayName",ownerDisplayName);
        cur.insertAfter("partnerDisplayName",partnerDisplayName);
        // priority is autoboxed to an Integer, which is the type setIData casts it back to.
        cur.insertAfter("priority",priority);
        
        cur.destroy();
        return data;
    }

    /**
     * Populate CertData from IData (deserialize from IData)
     *
     * @param data IS document containing the certificate info
     */
    public synchronized void setIData(IData data) {
        if (data == null) {
            SystemLog2.logWarning(6, 1035);
            return;
        }

        // All values are read into locals first, so a ClassCastException from a wrongly typed
        // entry leaves every field unchanged.
        IDataCursor cur = data.getCursor();
        String certId = null;
        String ownerId = null;
        String partnerId = null;
        String usage = null;
        String keyStoreAliasName = null;
        String keyAliasName = null;
        String ownerDisplayName = null;
        String partnerDisplayName = null;
        int priority = 0;
        byte[][] chainBytes = null;
        byte[] keyBytes = null;

        if ( cur.first("certId") ) {
            certId = (String) cur.getValue();
        }
        if ( cur.first("ownerId") ) {
            ownerId = (String) cur.getValue();
        }
        if ( cur.first("partnerId") ) {
            partnerId = (String) cur.getValue();
        }
        if ( cur.first("usage")) {
            usage = (String) cur.getValue();
        }
        if ( cur.first("keyStoreAliasName")) {
            keyStoreAliasName = (String) cur.getValue();
        }
        if ( cur.first("keyAliasName")) {
            keyAliasName = (String) cur.getValue();
        }
        
        
        if ( cur.first("chainBytes")) {
            chainBytes = (byte[][])cur.getValue();
        }
        if ( cur.first("keyBytes")) {
            keyBytes = (byte[])cur.getValue();
        }
        if ( cur.first("ownerDisplayName")) {
            ownerDisplayName = (String)cur.getValue();
        }
        if ( cur.first("partnerDisplayName")) {
            partnerDisplayName = (String)cur.getValue();
        }
        if ( cur.first("priority")) {
            // A missing "priority" entry gives 0; an entry holding null would throw a
            // NullPointerException on unboxing.
            priority = (Integer)cur.getValue();
        }
        cur.destroy();
        
        // Fields are assigned in this order and setCertificateUsage can throw, so IDs set before
        // it stay changed while the alias, chain, key and display-name fields keep their old
        // values; the failure is only logged.
        try {
            setCertificateID(certId);
            setOwnerID(ownerId);
            setPartnerID(partnerId);
            setCertificateUsage(usage);
            setKeyStoreAliasName(keyStoreAliasName);
            setKeyAliasName(keyAliasName);
            setCertificateChain(chainBytes);
            setPrivateKey(keyBytes);
            setOwnerDisplayName(ownerDisplayName);
            setPriority(priority);
            setPartnerDisplayName(partnerDisplayName);

        } catch (EXMLException ee) {
            SystemLog2.logInfo(6, 1036);
            SystemLog2.logInfo(ee);
        }

    }

//---------------------------------------------------------
    /**
     * @return The certificate Id
     */
    public String getCertificateID() {
        return certId;
    }

    /**
     * @return The owners nodeID
     */
    public String getOwnerID() {
        return ownerId;
    }
    public String getUsage() {
        return usage;
    }

   
    /**
     * @return The partner Id
     */
    public String getPartnerID() {
        return partnerId;
    }

    /**
     * @return The certificate usage
     */
    public String getCertificateUsage() {
        return usage;
    }
    
     /**
     * @return The keystore alias name
     */
    public String getKeyStoreAliasName() {
        return keyStoreAliasName;
    }
    
    /**
     * @return The key alias name
     */
    public String getKeyAliasName() {
        return keyAliasName;
    }

    /**
     * @return The certificate chain bytes
     */
    public byte[][] getCertChainBytes() {
        return chainBytes;
    }

    
    
    /**
     * @return The certificate chain object
     */
    public X509Certificate[] getCertificateChain() throws EXMLException {

        return CertUtil.bytesToCertificateChain(chainBytes);

    }

    /**
     * @return The actual node certificate or null
     */
    public X509Certificate getNodeCert() throws EXMLException {

        // Index 0 is taken to be the node certificate; a null or empty chain throws rather than
        // returning null.
        return CertUtil.bytesToCertificate(chainBytes[0]);

    }

    /**
     * @return The expiration date of the certificate chain or null
     */
    public String getExpirationDate() throws EXMLException {
        // With no chain there is no expiry date, so null is returned.
        if (chainBytes == null || chainBytes.length == 0) {
        	
        	return null;
        }

        X509Certificate cert = null;

        Timestamp earliestTime = null;
        Timestamp time = null;
        
        try {
            // The chain expires when its first certificate does, so the earliest notAfter is kept;
            // for example, notAfter values of 2030 and 2027 give 2027.
            for (int lv = 0; lv < chainBytes.length; lv++) {

                cert = CertUtil.bytesToCertificate(chainBytes[lv]);
                // Entries that decode to null are skipped; if all of them do, the result is null.
                if (cert != null) {
                    time = new Timestamp(cert.getNotAfter().getTime());

                    if (earliestTime == null) {
                        earliestTime = time;
                    } else if (earliestTime.after(time)) {
                        earliestTime = time;
                    }
                }
            }
        } catch (EXMLException e) {
            throw (e.prependInfo(SystemLog2.clientFormat(6, 1037)) );
        }

        if (earliestTime!=null) {
            return earliestTime.toString();
        }
        return null;

    }

    /**
     * @return The Private key
     */
    public PrivateKey getPrivateKey() throws EXMLException {
        if (keyBytes == null) {
            return null;
        }

        PrivateKey key = null;

        try {
            // Only RSA keys are loaded here; other key bytes fail as an InvalidKeyException and
            // are wrapped.
            key = Util.loadRSAPrivateKey(keyBytes);
        } catch (InvalidKeyException ike) {
            throw ( new EXMLException(SystemLog2.clientFormat(6, 1038), ike) );
        }

        return key;
    }

    /**
     * @return The Private key
     */
    public byte[] getPrivateKeyBytes() {

        return keyBytes;

    }

    /**
     * @return Get the subjectName or null
     */
    public String getSubjectName() throws EXMLException {

        if (getNodeCert() == null) {

            return null;

        }

        // getNodeCert decodes the certificate again on this second call.
        return getNodeCert().getSubjectDN().getName();

    }

    /**
     * @return IData representation of the certificate and key.
     */
    public IData getCertIData() {
        IData data = IDataFactory.create();
        IDataCursor cur = data.getCursor();
        cur.insertAfter("chainBytes",chainBytes);
        cur.insertAfter("keyBytes",keyBytes);
        cur.destroy();
        return data;
    }
    
    /**
     * @return Returns the owner display name
     */
    public String getOwnerDisplayName(){
        return ownerDisplayName;
    }
    /**
     * @return Returns the partner display name
     */
    public String getParnterDisplayName(){
        return partnerDisplayName;
    }

    //--- Setters -------------------------------------------------------

    /**
     * set method for the logical certificate name
     */
    public void setCertificateID(String s) {

        certId = s;
    }

    /**
     * set method for the node ID associated with owner's private key
     */
    public void setOwnerID(String s) {

        ownerId = s;
    }

    /**
     * set method for the partner ID associated with public certificate
     */
    public void setPartnerID(String s) {

        partnerId = s;
    }
    /**
     * set method for the usage ID ( sign / decrypt / ssl)
     */
    public void setCertificateUsage(String s) throws EXMLException {

        // Only "sign", "decrypt" and "ssl" are accepted, and the match is case-sensitive; null and
        // "" are rejected too.
        if (s== null || "".equals(s) || (!"sign".equals(s)  && !"decrypt".equals(s) && !"ssl".equals(s)) ) {
            throw(new EXMLException(SystemLog2.clientFormat(6, 1039, s), null));
        }
        usage = s;
    }
    
    public void setKeyStoreAliasName(String keyStoreAliasName) {
        this.keyStoreAliasName = keyStoreAliasName;
    }

    
    
    public void setKeyAliasName(String keyAliasName) {
        this.keyAliasName = keyAliasName;
    }

    
    /**
     * set method for the logical certificate key chain
     */
    public void setCertificateChain(byte[][] bytes) {

        // The array is stored by reference, so later changes by the caller show through here.
        chainBytes = bytes;
    }

    /**
     * set method for private key used only if owner
     */
    public void setPrivateKey(byte[] bytes) {

        keyBytes = bytes;
    }
    
    /**
     * set method for the owner display name used in key mapping message.
     */
    public void setOwnerDisplayName(String s) {

        ownerDisplayName = s;
    }
    /**
     * set method for the partner display name used in key mapping message.
     */
    public void setPartnerDisplayName(String s) {

        partnerDisplayName = s;
    }
   
//---------------------------------------------------------

    @Override
    public String toString() {
        String[] arr = { "\n---( CertData )---\n", "CertID                 ", certId, "\n", "Owner                  ", ownerId,
                "\n", "Partner                ", partnerId, "\n", "Usage                  ", usage, "\n", 
                "keyStoreAliasName           ", keyStoreAliasName, "\n",
                "keyAliasName           ", keyAliasName, "\n",
                "chain length           ", displayChainLength(), "\n","Cert subject           ", 
                displayNodeCert(), "\n", "expirationDate         ", displayExpDate(), "\n",
                "privateKey             ", displayKey(), "\n", "ownerDisplayName       ", ownerDisplayName,
                "\n", "partnerDisplayName     ", partnerDisplayName};
        return I18NUtil.concat(arr);

    }

    /**
     * @return "Defined" if a private key is set, otherwise "Not Defined"
     */
    public String displayKey() {
        if (keyBytes != null) {
            return ("Defined");
        }
        return ("Not Defined");
    }

    /**
     * @return The number of certificates in the chain as text
     */
    public String displayChainLength() {
        if (chainBytes == null) {
            return ("0");
        }
        return (chainBytes.length + "");
    }

    private String displayExpDate() {
        // Only a null chain is checked here; an empty chain makes getNodeCert throw an
        // ArrayIndexOutOfBoundsException.
        if (chainBytes == null) {
            return (null);
        }
        String s = null;
        try {
            // A null node certificate would throw a NullPointerException here, because only
            // EXMLException is caught.
            s = I18NUtil.formatDate(getNodeCert().getNotAfter());
        } catch (EXMLException e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * @return The subject name of the node certificate or null
     */
    public String displayNodeCert() {
        String s = null;
        try {
            // Skipping getSubjectName on a null chain avoids indexing a null array.
            if (chainBytes == null) {
                s = null;
            } else {
                s = getSubjectName();
            }
        } catch (EXMLException e) {
            e.printStackTrace();
        }
        return s;
    }

}
