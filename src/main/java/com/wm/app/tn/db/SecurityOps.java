/*
 * Stores, reads, reorders and deletes certificate records held in the database by owner, partner
 * and usage group. Within a group, rows are ranked by an integer priority, and priority 0 is the
 * primary certificate. Most operations come in two forms: one runs on a Connection the caller
 * supplies, and the other takes a pooled connection from Datastore and releases it afterwards. SQL
 * text comes from named SQLStatements entries, and the .mysql-suffixed key is used when
 * Datastore.DBTYPE is 5. The chain and private key are kept in a binary-encoded IData under the
 * keys chainBytes and keyBytes, unless both keystore aliases are set, in which case the chain is
 * taken from the keystore. Inserts take the next free priority, swaps exchange two priorities in
 * one statement, and reading the unexpired certificate promotes it to priority 0.
 */
package com.wm.app.tn.db;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.app.tn.err.EXMLException;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.security.CertData;
import com.wm.app.tn.security.CertUtil;
import com.wm.app.tn.util.IDataCodingUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.ValuesEmulator;
import com.wm.util.text.Strings;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

/**
 * Used to perform Certificate DB operations.
 *
 */
public class SecurityOps {
    
    /**
     * Upper bound on rows per owner/partner/usage group, checked by insert. With 0 or 1 existing
     * rows the insert goes ahead, and with 2 it is refused with the 9006 error. The field is a
     * non-final static, so changing it changes the limit for every later insert.
     */
    private static int MAX_CERT_ALLOWED = 2;

    /* Insert a Certificate into the DB */
    public static String insertCertificateData(Connection conn, CertData data, boolean skipChainValidation)
        throws EXMLException {
        // Inserts one certificate row into its group and returns the row's id. The steps run in a
        // fixed order: input checks, optional chain and key validation, the group-size limit,
        // priority assignment, storage choice, and finally the insert. A null CertData is refused
        // before anything else is read.
        if (data == null) {
            throw new EXMLException(SystemLog2.clientFormat(6, 1040), null);
        }

        // A caller-supplied id is kept as it is. Only a missing id is replaced by Counter.next(),
        // and the generated id is the one returned.
        String certId = data.getCertificateID();
        if (certId == null)
            certId = Counter.next();
        String ownerId = data.getOwnerID();
        String partnerId = data.getPartnerID();
        String usage = data.getCertificateUsage();
        String keyStoreAliasName = data.getKeyStoreAliasName();
        String keyAliasName = data.getKeyAliasName();
 
        IData cData = data.getCertIData();
        // With skipChainValidation false, three checks run in turn: chain structure, trust for
        // this usage and partner, and the private key. The first failure raises an EXMLException
        // carrying the usage and the reason, and nothing is written. The keystore aliases play no
        // part in this choice here, unlike in update.
        if (!skipChainValidation) {
            // The chain is a byte[][] with one byte array per element, and the key is a single
            // byte[]. Both are taken straight from the IData supplied with the certificate.
            byte[][] chainBytes = (byte[][]) ValuesEmulator.get(cData, "chainBytes");
            byte[] keyBytes = (byte[]) ValuesEmulator.get(cData, "keyBytes");

            // validate certificates and private key
            String err = CertUtil.validateChainBytes(chainBytes);
            if (err != null)
            	throw new EXMLException(SystemLog2.clientFormat(6, 1026, usage, err), null);
            String err2 = CertUtil.verifyTrusted(usage, partnerId, chainBytes);
            if (err2 != null)
            	throw new EXMLException(SystemLog2.clientFormat(6, 1026, usage, err2), null);
            String err3 = CertUtil.validatePrivateKey(keyBytes);
            if (err3 != null)
            	throw new EXMLException(SystemLog2.clientFormat(6, 1193, usage, err3), null);
        }

        PreparedStatement stmt = null;
        ResultSet rs = null;
        Timestamp expDate = null;
        byte[] cDataBytes = null; // BLOB
        try {
            // The current group is read on the same connection before inserting, and its length
            // drives both the limit and the new priority. For example, no rows gives priority 0,
            // one row gives priority 1, and two rows raise the 9006 error.
            CertData arrCertData[] = getAllCertificateData(conn, ownerId, partnerId, usage);
            if (arrCertData != null && arrCertData.length >= MAX_CERT_ALLOWED) {
                throw new EXMLException(SystemLog2.clientFormat(6, 9006, ownerId, partnerId, usage), null);
            }
            if (arrCertData == null) {
                data.setPriority(0);
            }else {
                data.setPriority(arrCertData.length);
            }
            // When both keystore aliases are set, the chain is loaded from the keystore into data
            // and cDataBytes stays null, so null is bound to the BLOB parameter. Otherwise the
            // whole IData, including the key bytes, is binary-encoded into that parameter.
            if (CertUtil.isKeyStoreDefined(keyStoreAliasName, keyAliasName)){
                data.setCertificateChain(CertUtil.getCertChainBytesFromKeyStore(keyStoreAliasName,keyAliasName));
            }else {
                cDataBytes = IDataCodingUtil.wrappedBinEncode(cData);
            }
            
            
            // The expiration value from data is converted with Timestamp.valueOf, so it must be in
            // a form that method accepts.
            expDate = Timestamp.valueOf(data.getExpirationDate());
            // Only the statement key varies by database type. Both variants take the same nine
            // parameters in this order: id, owner, partner, usage, encoded data, expiration,
            // keystore alias, key alias, priority. This order must match the statement text.
            if (Datastore.DBTYPE == 5) {
                stmt = SQLStatements.prepareStatement(conn, "cert.insert.mysql");
            } else {
                stmt = SQLStatements.prepareStatement(conn, "cert.insert");
            }
            stmt.clearParameters();

            SQLWrappers.setCharString(stmt, 1, certId);
            SQLWrappers.setCharString(stmt, 2, ownerId);
            SQLWrappers.setCharString(stmt, 3, partnerId);
            SQLWrappers.setString(stmt, 4, usage);
            SQLWrappers.setBinaryStream(stmt, 5, cDataBytes);
            SQLWrappers.setTimestamp(stmt, 6, expDate);
            SQLWrappers.setString(stmt, 7, keyStoreAliasName);
            SQLWrappers.setString(stmt, 8, keyAliasName);
            SQLWrappers.setInteger(stmt, 9, data.getPriority());

            // Any update count other than exactly one row is reported as a failed insert (error
            // 1042).
            if (stmt.executeUpdate() != 1) {
                throw new EXMLException(SystemLog2.clientFormat(6, 1042), null);
            }
        } catch (IOException ioe) {
            throw new EXMLException(SystemLog2.clientFormat(6, 1043), ioe);
        } catch (SQLException sqlex) {
            // SQL errors go to Datastore.handleSQLException for this connection before being
            // rethrown wrapped as 1044. The finally releases the statement on every path. The
            // connection itself stays with the caller.
            Datastore.handleSQLException(conn, sqlex);
            throw new EXMLException(SystemLog2.clientFormat(6, 1044,
                    sqlex.getLocalizedMessage()), sqlex);
        } finally {
            SQLWrappers.close(rs);
            SQLStatements.releaseStatement(stmt);
        }
        return certId;
    }

    /**
     * Pooled-connection form of the insert. It takes a connection from Datastore, delegates to the
     * connection form and releases the connection in finally. EXMLExceptions from the delegate
     * pass through unchanged. The SQLException caught here can only come from acquiring the
     * connection, since the delegate declares only EXMLException.
     */
    public static String insertCertificateData(CertData data, boolean skipChainValidation) throws EXMLException {
        Connection conn = null;
        try {
            conn = Datastore.getConnection();
            return insertCertificateData(conn, data, skipChainValidation);
        } catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw new EXMLException(SystemLog2.clientFormat(6, 1044, sqlex.getLocalizedMessage()), sqlex);
        } finally {
            if (conn != null) {
                Datastore.releaseConnection(conn);
            }
        }
    }

    /**
     * Pooled-connection form of the update. The connection is released in finally, and a failure
     * to acquire it is wrapped as 1050.
     */
    public static boolean updateCertificateData(CertData data) throws EXMLException {
        Connection conn = null;
        try {
            conn = Datastore.getConnection();
            return updateCertificateData(conn, data);
        } catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw new EXMLException(SystemLog2.clientFormat(6, 1050, sqlex.getLocalizedMessage()), sqlex);
        } finally {
            if (conn != null) {
                Datastore.releaseConnection(conn);
            }
        }
    }

    /**
     * Rewrites the stored row named by data's certificate id, and the id is required. Priority is
     * read from data only to check for a clash; it is never written.
     */
    public static boolean updateCertificateData(Connection conn, CertData data) throws EXMLException {
        if (data == null)
            throw new EXMLException(SystemLog2.clientFormat(6, 1045), null);

        String updtCertId = data.getCertificateID();
        if (updtCertId == null)
            throw new EXMLException(SystemLog2.clientFormat(6, 1046), null);
       
        String usage = data.getCertificateUsage();
        String partnerId = data.getPartnerID();
        String keyStoreAliasName = data.getKeyStoreAliasName();
        String keyAliasName = data.getKeyAliasName();
        int priority = data.getPriority();

        // A certificate in the same group may already hold data's priority. If that certificate
        // has a different id, the update is refused with its id. Example: updating cert A with
        // priority 0 while cert B is stored at 0 fails. If A itself holds 0, or no row holds it,
        // the update goes on.
        CertData cd = getCertificateDataWithPriority(conn, data.getOwnerID(), partnerId, usage, priority);
        if (cd != null) {
            String exCertId = cd.getCertificateID();
            if (!updtCertId.equals(exCertId)) {
                throw new EXMLException(SystemLog2.clientFormat(6, 1047, exCertId), null);
            }
        }

        IData cData = data.getCertIData();
        byte[][] chainBytes = (byte[][]) ValuesEmulator.get(cData, "chainBytes");
        byte[] keyBytes = (byte[]) ValuesEmulator.get(cData, "keyBytes");
        
        // Unlike insert, validation here depends on the keystore aliases. Keystore-backed entries
        // skip the chain, trust and key checks. All other entries must pass all three, in that
        // order, with the same error codes as insert.
        if (!CertUtil.isKeyStoreDefined(keyStoreAliasName, keyAliasName)) {
            // validate certificates and private key
            String err = CertUtil.validateChainBytes(chainBytes);
            if (err != null)
            	throw new EXMLException(SystemLog2.clientFormat(6, 1026, usage, err), null);

            String err2 = CertUtil.verifyTrusted(data.getCertificateUsage(), data.getPartnerID(), chainBytes);
            if (err2 != null)
            	throw new EXMLException(SystemLog2.clientFormat(6, 1026, usage, err2), null);

            String err3 = CertUtil.validatePrivateKey(keyBytes);
            if (err3 != null)
            	throw new EXMLException(SystemLog2.clientFormat(6, 1193, usage, err3), null);
        }

        PreparedStatement stmt = null;

        try {
            byte[] cDataBytes = null;
            // Storage follows the same rule as insert. Keystore-backed entries get their chain
            // loaded from the keystore and a null BLOB parameter. Other entries have their IData
            // encoded into the BLOB.
            if (CertUtil.isKeyStoreDefined(keyStoreAliasName, keyAliasName)) {
                data.setCertificateChain(CertUtil.getCertChainBytesFromKeyStore(keyStoreAliasName, keyAliasName));
            } else {
                cDataBytes = IDataCodingUtil.wrappedBinEncode(cData); // BLOB
            }
            Timestamp expDate = Timestamp.valueOf(data.getExpirationDate());
            if (Datastore.DBTYPE == 5) {
                stmt = SQLStatements.prepareStatement(conn, "cert.update.mysql");
            } else {
                stmt = SQLStatements.prepareStatement(conn, "cert.update");
            }
            stmt.clearParameters();

            // Parameters 1 to 7 carry the new column values and parameter 8 is the certificate id.
            // No priority value is bound, so an update never changes a certificate's place in its
            // group.
            SQLWrappers.setCharString(stmt, 1, data.getOwnerID());
            SQLWrappers.setCharString(stmt, 2, data.getPartnerID());
            SQLWrappers.setString(stmt, 3, data.getCertificateUsage());
            SQLWrappers.setBinaryStream(stmt, 4, cDataBytes);
            SQLWrappers.setTimestamp(stmt, 5, expDate);
            SQLWrappers.setString(stmt, 6, keyStoreAliasName);
            SQLWrappers.setString(stmt, 7, keyAliasName);
            SQLWrappers.setCharString(stmt, 8, updtCertId);

            // Exactly one row must change. Zero rows, for example for an id that is not stored,
            // raise the 1048 error.
            if (stmt.executeUpdate() != 1) {
                throw new EXMLException(SystemLog2.clientFormat(6, 1048), null);
            }

            return true;
        } catch (IOException ioe) {
            throw new EXMLException(SystemLog2.clientFormat(6, 1049), ioe);
        } catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw new EXMLException(SystemLog2.clientFormat(6, 1050, sqlex.getLocalizedMessage()), sqlex);
        } finally {
            SQLStatements.releaseStatement(stmt);
        }

    }

    /**
     * Single-id form. The id goes through the same trimming and blank filtering as a batch, so a
     * null or blank id deletes nothing and still returns 1.
     */
    public static int deleteCertificateData(Connection conn, String certId) throws EXMLException {
        return deleteCertificateData(conn, new String[] { certId });
    }

    /**
     * Deletes a batch of certificates in one transaction on the caller's connection. Ids are
     * trimmed, blank ones are dropped and duplicates are merged; for example, {" c1 ", "c1", ""}
     * becomes {"c1"}. The set's iteration order is not guaranteed. The method returns 1 after the
     * commit, including when no id remained to delete.
     */
    private static int deleteCertificateData(Connection conn, String certIds[]) throws EXMLException {
         Set<String> certsSet = Arrays.asList(certIds)
                                     .stream()
                                     .filter(certId -> !Strings.isEmpty(certId))
                                     .map(certId -> certId.trim()).collect(Collectors.toSet());
        
        PreparedStatement stmt = null;
        Boolean autoCommit = null;
        ResultSet rs = null;

        String ownerId = null;
        String partnerId = null;
        String usage = null;
        int priority = -1;

        try {
            // The current auto-commit setting is saved so the finally can restore it, and a null
            // reading aborts before any change. Auto-commit is then switched off, so every delete
            // and priority update in the batch commits or rolls back together.
            autoCommit = SQLWrappers.getAutoCommit(conn);
            if (autoCommit == null) {
                throw new EXMLException(SystemLog2.clientFormat(6, 1052), null);
            }
            SQLWrappers.setAutoCommit(conn, false);
            for (String certId : certsSet) {
                // Each pass releases the statement left over from the previous pass before
                // preparing the lookup for the next id.
                SQLStatements.releaseStatement(stmt);
                if (Datastore.DBTYPE == 5) {
                    stmt = SQLStatements.prepareStatement(conn, "cert.select.certId.mysql");
                } else {
                    stmt = SQLStatements.prepareStatement(conn, "cert.select.certId");
                }
                stmt.clearParameters();
                SQLWrappers.setCharString(stmt, 1, certId);
                rs = stmt.executeQuery();
                // The row is read before it is deleted. Its owner, partner, usage and priority
                // (column 7) are needed for the priority update that follows the delete.
                if (rs.next()) {
                    ownerId = rs.getString(1);
                    partnerId = rs.getString(2);
                    usage = rs.getString(3);
                    priority = rs.getInt(7);
                    SQLWrappers.close(rs);
                    SQLStatements.releaseStatement(stmt);

                    stmt = SQLStatements.prepareStatement(conn, "cert.delete");
                    stmt.clearParameters();
                    SQLWrappers.setCharString(stmt, 1, certId);
                    // A delete that does not affect exactly one row aborts the batch. The catch
                    // then rolls back the deletions already made in this transaction.
                    if (stmt.executeUpdate() != 1) {
                        throw new EXMLException(SystemLog2.clientFormat(6, 1052), null);
                    }
                    SQLStatements.releaseStatement(stmt);

                    // Only a null partner selects the default-group statement, bound with
                    // priority, owner and usage; any other partner is bound as well. The update is
                    // keyed by the deleted row's priority and group. Its update count is not
                    // checked, so a group left empty still succeeds.
                    if (partnerId == null) {
                        if (Datastore.DBTYPE == 5) {
                            stmt = SQLStatements.prepareStatement(conn, "cert.update.priority.default.mysql");
                        } else {
                            stmt = SQLStatements.prepareStatement(conn, "cert.update.priority.default");
                        }
                        stmt.clearParameters();
                        SQLWrappers.setInteger(stmt, 1, priority);
                        SQLWrappers.setString(stmt, 2, ownerId);
                        SQLWrappers.setString(stmt, 3, usage);
                    }else {
                        if (Datastore.DBTYPE == 5) {
                            stmt = SQLStatements.prepareStatement(conn, "cert.update.priority.mysql");
                        } else {
                            stmt = SQLStatements.prepareStatement(conn, "cert.update.priority");
                        }
                        stmt.clearParameters();
                        SQLWrappers.setInteger(stmt, 1, priority);
                        SQLWrappers.setString(stmt, 2, ownerId);
                        SQLWrappers.setString(stmt, 3, partnerId);
                        SQLWrappers.setString(stmt, 4, usage);
                    }
                    stmt.executeUpdate();
                }else {
                    // An id with no stored row stops the batch with the 1206 error naming that id,
                    // and earlier deletions in the batch are rolled back.
                    throw new EXMLException(SystemLog2.clientFormat(6, 1206, certId), null);
                }
            }
            // The commit is reached only after every id in the set has been deleted and its
            // priority update has run.
            SQLWrappers.commit(conn);
        } catch (SQLException sqlex) {
            // On an SQL or EXML failure the transaction is rolled back before rethrowing, so a
            // partly processed batch leaves no deletions behind. SQL errors also pass through
            // Datastore.handleSQLException and are wrapped as 1053.
            SQLWrappers.rollback(conn);
            Datastore.handleSQLException(conn, sqlex);
            throw new EXMLException(SystemLog2.clientFormat(6, 1053, sqlex.getLocalizedMessage()), sqlex);
        } catch (EXMLException exe) {
            SQLWrappers.rollback(conn);
            throw exe;
        } finally {
            if (autoCommit != null) {
                SQLWrappers.setAutoCommit(conn, autoCommit.booleanValue());
            }
            // Each statement is released before the next is prepared; the last one is released
            // here, and the result set of an id that has no row is closed.
            SQLWrappers.close(rs);
            SQLStatements.releaseStatement(stmt);
        }
        return 1;
    }

    /**
     * Pooled-connection form for batches. The connection is released in finally. The SQLException
     * caught here can only come from acquiring the connection, and it is wrapped as 1053.
     */
    public static int deleteCertificateData(String[] certIds) throws EXMLException {
        Connection conn = null;
        try {
            conn = Datastore.getConnection();
            return deleteCertificateData(conn, certIds);
        } catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw new EXMLException(SystemLog2.clientFormat(6, 1053, sqlex.getLocalizedMessage()), sqlex);
        } finally {
            if (conn != null) {
                Datastore.releaseConnection(conn);
            }
        }
    }

    /**
     * Swaps the priorities of two certificates using a pooled connection. Both swap overloads are
     * static synchronized, so they share the class lock, and the inner call re-enters it. A
     * failure to acquire the connection is reported with both ids as error 9007.
     */
    public synchronized static void swapPriority(String certId1, String certId2) throws EXMLException {
        Connection conn = null;
        try {
            conn = Datastore.getConnection();
            swapPriority(conn, certId1, certId2);
        } catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw new EXMLException(SystemLog2.clientFormat(6, 9007, certId1, certId2), sqlex);
        }finally {
            Datastore.releaseConnection(conn);
        }
    }

    /**
     * Exchanges the priorities of two certificates in the same group. Both ids must exist. Owner,
     * partner and usage must each match, ignoring case, and any mismatch raises 9011 naming the
     * two differing values.
     */
    private synchronized static void swapPriority(Connection conn, String certId1, String certId2) throws EXMLException {
        PreparedStatement stmt = null;
        // The certificates are looked up through the no-connection overload, so each read uses a
        // separately acquired connection rather than conn. A missing id is refused.
        CertData certificateDataByCertID1 = getCertificateDataByCertID(certId1);
        if (certificateDataByCertID1 == null)
            throw new EXMLException(SystemLog2.clientFormat(6, 1206, certId1), null);
        String ownerId1 = certificateDataByCertID1.getOwnerID();
        String partnerId1 = certificateDataByCertID1.getPartnerID();
        String usage1 = certificateDataByCertID1.getUsage();

        CertData certificateDataByCertID2 = getCertificateDataByCertID(certId2);
        if (certificateDataByCertID2 == null)
            throw new EXMLException(SystemLog2.clientFormat(6, 1206, certId2), null);
        String ownerId2 = certificateDataByCertID2.getOwnerID();
        String partnerId2 = certificateDataByCertID2.getPartnerID();
        String usage2 = certificateDataByCertID2.getUsage();

        if (areValuesDifferent(ownerId1, ownerId2)) {
            ServiceException se =  new ServiceException(SystemLog2.clientFormat(6, 9011, "OwnerID1="+ownerId1+ " OwnerId2="+ownerId2));
            throw new EXMLException(se.getMessage(),se);
        }

        if (areValuesDifferent(partnerId1, partnerId2)) {
            ServiceException se =  new ServiceException(SystemLog2.clientFormat(6, 9011, "PartnerID1="+partnerId1+ " PartnerID2="+partnerId2));
            throw new EXMLException(se.getMessage(),se);
        }

        if (areValuesDifferent(usage1, usage2)) {
            ServiceException se =  new ServiceException(SystemLog2.clientFormat(6, 9011, "Usage1="+usage1+ " Usage2="+usage2));
            throw new EXMLException(se.getMessage(),se);
        }

        // The two priorities come from the stored rows, not from any caller input. They are read
        // before the swap statement is built.
        Integer priority1 = certificateDataByCertID1.getPriority();
        Integer priority2 = certificateDataByCertID2.getPriority();

        try {
            // A non-null partner selects the partner statement, bound with owner, partner and
            // usage. A null partner selects the default statement, bound with owner and usage
            // only.
            if (partnerId1 != null) {
                String sql = null;
                if (Datastore.DBTYPE == 5) {
                    sql = SQLStatements.getSql("cert.swap.priority.mysql");
                } else {
                    sql = SQLStatements.getSql("cert.swap.priority");
                }
                // The priorities are not bound as parameters; they are written into the SQL text.
                // Each '#' in turn receives priority1, priority2, priority2, priority1. For
                // priority1 = 0 and priority2 = 1, the four marks become 0, 1, 1, 0. Only the
                // decimal form of an int is inserted.
                sql = sql.replaceFirst("#", String.valueOf(priority1));
                sql = sql.replaceFirst("#", String.valueOf(priority2));
                sql = sql.replaceFirst("#", String.valueOf(priority2));
                sql = sql.replaceFirst("#", String.valueOf(priority1));
                                                           
                stmt = conn.prepareStatement(sql);
                SQLWrappers.setCharString(stmt, 1, ownerId1);
                SQLWrappers.setCharString(stmt, 2, partnerId1);
                SQLWrappers.setString(stmt, 3, usage1);
            }else {
                String sql = null;
                if (Datastore.DBTYPE == 5) {
                    sql = SQLStatements.getSql("cert.swap.priority.default.mysql");
                } else {
                    sql = SQLStatements.getSql("cert.swap.priority.default");
                }
                sql = sql.replaceFirst("#", String.valueOf(priority1));
                sql = sql.replaceFirst("#", String.valueOf(priority2));
                sql = sql.replaceFirst("#", String.valueOf(priority2));
                sql = sql.replaceFirst("#", String.valueOf(priority1));
                                                           
                stmt = conn.prepareStatement(sql);
                SQLWrappers.setCharString(stmt, 1, ownerId1);
                SQLWrappers.setString(stmt, 2, usage1);
            }
            // Exactly two rows must change, one per certificate, and any other count raises 9007.
            // The statement runs on conn, so when it takes effect follows that connection's
            // auto-commit setting.
            if (2 != stmt.executeUpdate()) {
                ServiceException se =  new ServiceException(SystemLog2.clientFormat(6, 9007, certId1, certId2));
                throw new EXMLException(se.getMessage(),se);
            }
        }catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw new EXMLException(SystemLog2.clientFormat(6, 9007, certId1, certId2), sqlex);
        }finally {
            SQLStatements.releaseStatement(stmt);
        }
    }

    /**
     * Case-insensitive comparison in which two nulls are equal and a null against a value is
     * different. Examples: "Abc" and "ABC" give false, null and null give false, and null and "x"
     * give true through the second clause.
     */
    private static boolean areValuesDifferent(String value1, String value2) {
        return (value1 != null && !value1.equalsIgnoreCase(value2)) || (value2 != null && !value2.equalsIgnoreCase(value1));
    }

    /**
     * Makes certId the group's primary certificate by swapping it with the current priority-0 row,
     * then logs an activity entry. If certId already holds priority 0 (compared ignoring case),
     * error 9012 is raised and nothing changes. The swap's own checks refuse an id that is missing
     * or belongs to another group.
     */
    public static void setPrimaryCertificate(Connection conn, String ownerId, String partnerId, String usage, String certId) throws EXMLException{
        String primaryCertificateId = null;
        try {
            CertData primaryCertData = getCertificateDataWithPriority(conn, ownerId, partnerId, usage, 0);

            primaryCertificateId = primaryCertData.getCertificateID();
            if (primaryCertificateId.equalsIgnoreCase(certId)) {
                ServiceException se = new ServiceException(SystemLog2.clientFormat(6, 9012, certId));
                throw new EXMLException(se.getMessage(), se);
            }
            
            swapPriority(conn, primaryCertificateId, certId);
            
            ActivityLogEntry msg = null;
            // A null partner selects message 9015, which carries owner, usage and id. Any other
            // partner selects 9014, which also includes the partner id.
            if (partnerId == null) {
                msg = ActivityLogEntry.createMessage("Security", SystemLog2.serverFormat(6, 9013), SystemLog2.serverFormat(6, 9015, ownerId, usage, certId));
                EventOperations.log(msg);
            }else {
                msg = ActivityLogEntry.createMessage("Security", SystemLog2.serverFormat(6, 9013), SystemLog2.serverFormat(6, 9014, ownerId, usage, partnerId, certId));
                EventOperations.log(msg);
            }
        }catch (EXMLException exmle) {
            throw exmle;
        }
    }

    // getCertificateData(ownerID, partnerID, usage)
    // - only returns certificates that are not expired (based on certificate)
    private static CertData getUnexpiredCertificateData(Connection conn, String ownerId, String partnerId, String usage) throws EXMLException {
        // Returns the first row the unexpired-select statement yields for the group, with the
        // current time as the cut-off, or null when no row comes back. Which row comes first is
        // decided by the statement text.
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // A null and an empty partner id are both treated as the default group and bound
            // without a partner parameter. The current time is always bound as the last parameter.
            if (partnerId != null && !partnerId.isEmpty()) {
                if (Datastore.DBTYPE == 5) {
                    stmt = SQLStatements.prepareStatement(conn, "cert.select.mysql");
                } else {
                    stmt = SQLStatements.prepareStatement(conn, "cert.select");
                }
                stmt.clearParameters();
                SQLWrappers.setCharString(stmt, 1, ownerId);
                SQLWrappers.setCharString(stmt, 2, partnerId);
                SQLWrappers.setString(stmt, 3, usage);
                SQLWrappers.setTimestamp(stmt, 4, new Timestamp(System.currentTimeMillis()));
            }else {
                if (Datastore.DBTYPE == 5) {
                    stmt = SQLStatements.prepareStatement(conn, "cert.select.default.mysql");
                } else {
                    stmt = SQLStatements.prepareStatement(conn, "cert.select.default");
                }
                stmt.clearParameters();
                SQLWrappers.setCharString(stmt, 1, ownerId);
                SQLWrappers.setString(stmt, 2, usage);
                SQLWrappers.setTimestamp(stmt, 3, new Timestamp(System.currentTimeMillis()));
            }
            rs = stmt.executeQuery();

            // Only the first row is used; any further rows are left unread.
            if (!rs.next()) {
                return null;
            }

            IData cData = null;
            String certId = rs.getString(1);
            // Column layout for this statement is 1 id, 2 encoded IData, 3 keystore alias, 4 key
            // alias, 5 priority. A null BLOB leaves cData null, and the chain and key then reach
            // CertData as null.
            byte[] bytes = getBytesFromStream(rs, 2);
            if (bytes != null) {
                cData = (IData) IDataCodingUtil.wrappedBinDecode(bytes);
            }
            String keyStoreAliasName = rs.getString(3);
            String keyAliasName = rs.getString(4);
            int priority = rs.getInt(5);
            byte[][] chainBytes = null;
            byte[] keyBytes = null;
            if (cData != null) {
                // Each key is located with its own first(key) call, so the order of entries in the
                // IData does not matter. A missing key leaves its value null. The cursor is
                // destroyed once both keys are read.
                IDataCursor c = cData.getCursor();
                if (c.first("chainBytes"))
                    chainBytes = (byte[][]) c.getValue();
                if (c.first("keyBytes"))
                    keyBytes = (byte[]) c.getValue();
                c.destroy();
            }
            CertData cd = null;
            try {
                // Keystore-backed rows build CertData from the two aliases, and an error reported
                // by that CertData is rethrown as an EXMLException. Construction failures from
                // either branch get the 1054 prefix.
                if (CertUtil.isKeyStoreDefined(keyStoreAliasName, keyAliasName)) {
                    cd = new CertData(certId, ownerId, partnerId, usage, keyStoreAliasName, keyAliasName, priority);
                    if (cd.getError() != null) {
                        throw new EXMLException(cd.getError().getMessage(), cd.getError());
                    }
                } else {
                    cd = new CertData(certId, ownerId, partnerId, usage, chainBytes, keyBytes, priority);
                }
            } catch (EXMLException e) {
                throw e.prependInfo(SystemLog2.clientFormat(6, 1054));
            }
            return cd;
        } catch (IOException ioe) {
            // IOException comes from reading or decoding the BLOB and becomes 1055. SQLException
            // is passed to Datastore first and becomes 1056; both messages name the group keys.
            throw new EXMLException(SystemLog2.clientFormat(6, 1055, ownerId, partnerId, usage), ioe);
        } catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw new EXMLException(
                    SystemLog2.clientFormat(6, 1056, ownerId, partnerId, usage, sqlex.getLocalizedMessage()), sqlex);
        } finally {
            SQLWrappers.close(rs);
            SQLStatements.releaseStatement(stmt);
        }
    }

    // getCertificateData(ownerID, partnerID, usage)
    // - only returns certificates that are not expired (based on certificate)
    public static CertData getCertificateData(Connection conn, String ownerId, String partnerId, String usage) throws EXMLException {
        // Returns the group's unexpired certificate and makes it primary. If its priority is above
        // 0, it is swapped with the priority-0 row, an activity entry is logged, and the returned
        // object's priority is set to 0. Example: the lookup yields a row at priority 1, so the
        // swap moves it to 0 and the old primary to 1. A null result leaves all priorities
        // untouched.
        CertData cd = getUnexpiredCertificateData(conn, ownerId, partnerId, usage);
        if (null != cd && cd.getPriority() > 0) {
            CertData certificateDataWithPriorityZero = getCertificateDataWithPriority(conn, ownerId, partnerId, usage, 0);
            swapPriority(conn, cd.getCertificateID(), certificateDataWithPriorityZero.getCertificateID());
            ActivityLogEntry msg = null;
            if (partnerId == null) {
                msg = ActivityLogEntry.createMessage("Security", SystemLog2.serverFormat(6, 9013), SystemLog2.serverFormat(6, 9015, ownerId, usage, cd.getCertificateID()));
                EventOperations.log(msg);
            }else {
                msg = ActivityLogEntry.createMessage("Security", SystemLog2.serverFormat(6, 9013), SystemLog2.serverFormat(6, 9014, ownerId, usage, partnerId, cd.getCertificateID()));
                EventOperations.log(msg);
            }
            // The database already holds 0 for this certificate after the swap; this line brings
            // the returned object into line with it.
            cd.setPriority(0);
        }
        return cd;
    }

    // getCertificateDataWithPriority(ownerID, partnerID, usage, priority)
    // - returns the certificate stored with the given priority
    public static CertData getCertificateDataWithPriority(Connection conn, String ownerId, String partnerId, String usage, int priority) throws EXMLException {
        // Looks up the certificate stored at one exact priority in the group, or returns null if
        // no row holds it. The priority is not read back from the row; the requested value is put
        // into the result.
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Parameters here go in the order owner, usage, partner, priority, which differs from
            // the other group queries and must match the statement text. The default form drops
            // the partner. Null and empty partner ids both select the default form.
            if (partnerId != null && !partnerId.isEmpty()) {
                if (Datastore.DBTYPE == 5) {
                    stmt = SQLStatements.prepareStatement(conn, "cert.select.priority.mysql");
                } else {
                    stmt = SQLStatements.prepareStatement(conn, "cert.select.priority");
                }
                stmt.clearParameters();
                SQLWrappers.setCharString(stmt, 1, ownerId);
                SQLWrappers.setString(stmt, 2, usage);
                SQLWrappers.setString(stmt, 3, partnerId);
                SQLWrappers.setInteger(stmt, 4, priority);
            }else {
                if (Datastore.DBTYPE == 5) {
                    stmt = SQLStatements.prepareStatement(conn, "cert.select.priority.default.mysql");
                } else {
                    stmt = SQLStatements.prepareStatement(conn, "cert.select.priority.default");
                }
                stmt.clearParameters();
                SQLWrappers.setCharString(stmt, 1, ownerId);
                SQLWrappers.setString(stmt, 2, usage);
                SQLWrappers.setInteger(stmt, 3, priority);
            }
            rs = stmt.executeQuery();

            if (!rs.next()) {
                return null;
            }

            IData cData = null;
            String certId = rs.getString(1);
            // Columns are 1 id, 2 encoded IData, 3 keystore alias, 4 key alias. No getError()
            // check is made on a keystore-backed CertData here. Construction failures get the 1054
            // prefix.
            byte[] bytes = getBytesFromStream(rs, 2);
            if (bytes != null) {
                cData = (IData) IDataCodingUtil.wrappedBinDecode(bytes);
            }
            String keyStoreAliasName = rs.getString(3);
            String keyAliasName = rs.getString(4);
            byte[][] chainBytes = null;
            byte[] keyBytes = null;
            if (cData != null) {
                IDataCursor c = cData.getCursor();
                if (c.first("chainBytes"))
                    chainBytes = (byte[][]) c.getValue();
                if (c.first("keyBytes"))
                    keyBytes = (byte[]) c.getValue();
                c.destroy();
            }
            CertData cd = null;
            try {
                if (CertUtil.isKeyStoreDefined(keyStoreAliasName, keyAliasName)) {
                    cd = new CertData(certId, ownerId, partnerId, usage, keyStoreAliasName, keyAliasName, priority);
                } else {
                    cd = new CertData(certId, ownerId, partnerId, usage, chainBytes, keyBytes, priority);
                }
            } catch (EXMLException e) {
                throw e.prependInfo(SystemLog2.clientFormat(6, 1054));
            }
            return cd;
        } catch (IOException ioe) {
            throw new EXMLException(SystemLog2.clientFormat(6, 1055, ownerId, partnerId, usage), ioe);
        } catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw new EXMLException(
                    SystemLog2.clientFormat(6, 1056, ownerId, partnerId, usage, sqlex.getLocalizedMessage()), sqlex);
        } finally {
            SQLWrappers.close(rs);
            SQLStatements.releaseStatement(stmt);
        }
    }

    /**
     * Returns every row of the group as CertData, in the order the statement yields them. An empty
     * group gives an empty array, never null. Insert uses the length of this array as the count
     * for the size limit and as the next priority.
     */
    public static CertData[] getAllCertificateData(Connection conn, String ownerId, String partnerId, String usage) throws EXMLException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The same partner rule as the other group lookups applies: a null or empty partner
            // uses the default statement with owner and usage only.
            if (partnerId != null && !partnerId.isEmpty()) {
                if (Datastore.DBTYPE == 5) {
                    stmt = SQLStatements.prepareStatement(conn, "cert.select.all.mysql");
                } else {
                    stmt = SQLStatements.prepareStatement(conn, "cert.select.all");
                }
                stmt.clearParameters();
                SQLWrappers.setCharString(stmt, 1, ownerId);
                SQLWrappers.setCharString(stmt, 2, partnerId);
                SQLWrappers.setString(stmt, 3, usage);
            }else {
                if (Datastore.DBTYPE == 5) {
                    stmt = SQLStatements.prepareStatement(conn, "cert.select.all.default.mysql");
                } else {
                    stmt = SQLStatements.prepareStatement(conn, "cert.select.all.default");
                }
                stmt.clearParameters();
                SQLWrappers.setCharString(stmt, 1, ownerId);
                SQLWrappers.setString(stmt, 2, usage);
            }
            rs = stmt.executeQuery();
            
            List<CertData> listCertData = new ArrayList<CertData>();
            // Each row is decoded like the single lookups: 1 id, 2 encoded IData, 3 and 4 aliases,
            // 5 priority. A failure on any row, including a keystore CertData that reports an
            // error, aborts the whole call, so no partial array is returned.
            while(rs.next()) {
                IData cData = null;
                String certId = rs.getString(1);
                byte[] bytes = getBytesFromStream(rs, 2);
                if (bytes != null) {
                    cData = (IData) IDataCodingUtil.wrappedBinDecode(bytes);
                }
                
                String keyStoreAliasName = rs.getString(3);
                String keyAliasName = rs.getString(4);
                int priority = rs.getInt(5);
                
                byte[][] chainBytes = null;
                byte[] keyBytes = null;
                
                if (cData != null) {
                    IDataCursor c = cData.getCursor();
                    if (c.first("chainBytes"))
                        chainBytes = (byte[][]) c.getValue();
                    if (c.first("keyBytes"))
                        keyBytes = (byte[]) c.getValue();
                    c.destroy();
                }
                
                CertData cd = null;
                try {
                    if (CertUtil.isKeyStoreDefined(keyStoreAliasName, keyAliasName)) {
                        cd = new CertData(certId, ownerId, partnerId, usage, keyStoreAliasName, keyAliasName, priority);
                        if (cd.getError() != null) {
                            throw new EXMLException(cd.getError().getMessage(), cd.getError());
                        }
                    } else {
                        cd = new CertData(certId, ownerId, partnerId, usage, chainBytes, keyBytes, priority);
                    }
                    listCertData.add(cd);
                } catch (EXMLException e) {
                    throw e.prependInfo(SystemLog2.clientFormat(6, 1054));
                }
            }
            return listCertData.toArray(new CertData[0]);
        } catch (IOException ioe) {
            throw new EXMLException(SystemLog2.clientFormat(6, 1055, ownerId, partnerId, usage), ioe);
        } catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw new EXMLException(
                    SystemLog2.clientFormat(6, 1056, ownerId, partnerId, usage, sqlex.getLocalizedMessage()), sqlex);
        } finally {
            SQLWrappers.close(rs);
            SQLStatements.releaseStatement(stmt);
        }
    }
    
    /**
     * Lists certificates that reference a keystore alias, using its own pooled connection. Only
     * the id, group keys, aliases and priority are filled in through setters. No BLOB is read or
     * decoded, so chain and key stay as the no-argument CertData constructor leaves them. No
     * matches give an empty array.
     */
    public static CertData[] getAllCertificateDataByKeystoreAlias(String keystoreAlias) throws EXMLException {
        
        List<CertData> certs = new ArrayList<>();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            conn = Datastore.getConnection();
            if (Datastore.DBTYPE == 5) {
                stmt = SQLStatements.prepareStatement(conn, "cert.select.all.by.keystorealias.mysql");
            } else {
                stmt = SQLStatements.prepareStatement(conn, "cert.select.all.by.keystorealias");
            }
            stmt.clearParameters();
            SQLWrappers.setCharString(stmt, 1, keystoreAlias);
            rs = stmt.executeQuery();
            CertData cert = null;
            while(rs.next()) {
                cert = new CertData();
                cert.setCertificateID(rs.getString(1));
                cert.setOwnerID(rs.getString(2));
                cert.setPartnerID(rs.getString(3));
                cert.setCertificateUsage(rs.getString(4));
                cert.setKeyStoreAliasName(rs.getString(5));
                cert.setKeyAliasName(rs.getString(6));
                cert.setPriority(rs.getInt(7));
                certs.add(cert);
            }
        } catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw new EXMLException(
                    SystemLog2.clientFormat(3, 4382, sqlex.getLocalizedMessage()), sqlex);
        } finally {
            // On every path the result set and statement are closed and a connection that was
            // obtained is released.
            SQLWrappers.close(rs);
            SQLStatements.releaseStatement(stmt);
            if (conn != null) {
                Datastore.releaseConnection(conn);
            }
        }
        return certs.toArray(new CertData[certs.size()]);
    }
    
    /**
     * Looks up one certificate by id with a pooled connection. EXMLExceptions from the lookup pass
     * through. An SQLException here comes from acquiring the connection; it is passed to Datastore
     * and the method returns null, the same result as for an id with no row. swapPriority relies
     * on that null to report a missing id.
     */
    public static CertData getCertificateDataByCertID(String certId) throws EXMLException {
        Connection conn = null;
        CertData cert = null;
        try {
            conn = Datastore.getConnection();
            cert = getCertificateDataByCertID(conn, certId);
        } catch (EXMLException exmlex) {
            throw exmlex;
        } catch (SQLException sqlex) {
            // The connection returned by handleSQLException replaces conn, and that connection is
            // the one released in finally.
            conn = Datastore.handleSQLException(conn, sqlex);
            return cert;
        } finally {
            Datastore.releaseConnection(conn);
        }
        return cert;
    }

    /**
     * Reads one row by id on the caller's connection, or returns null if none. Columns are 1
     * owner, 2 partner, 3 usage, 4 encoded IData, 5 keystore alias, 6 key alias, 7 priority.
     * deleteCertificateData uses the same statement keys and reads columns 1 to 3 and 7.
     */
    public static CertData getCertificateDataByCertID(Connection conn, String certId) throws EXMLException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            if (Datastore.DBTYPE == 5) {
                stmt = SQLStatements.prepareStatement(conn, "cert.select.certId.mysql");
            } else {
                stmt = SQLStatements.prepareStatement(conn, "cert.select.certId");
            }
            stmt.clearParameters();
            SQLWrappers.setCharString(stmt, 1, certId);
            rs = stmt.executeQuery();

            if (!rs.next()) {
                return null;
            }

            IData cData = null;
            String ownerId = rs.getString(1);
            String partnerId = rs.getString(2);
            String usage = rs.getString(3);
            // The BLOB is copied into memory before columns 5 to 7 are read, and it is decoded
            // only once those columns are in hand.
            byte bytes[] = getBytesFromStream(rs, 4);
            String keyStoreAliasName = rs.getString(5);
            String keyAliasName = rs.getString(6);
            int priority = rs.getInt(7);
            if (bytes != null) {
                cData = (IData) IDataCodingUtil.wrappedBinDecode(bytes);
            }

            byte[][] chainBytes = null;
            byte[] keyBytes = null;
            if (cData != null) {
                IDataCursor c = cData.getCursor();
                if (c.first("chainBytes"))
                    chainBytes = (byte[][]) c.getValue();
                if (c.first("keyBytes"))
                    keyBytes = (byte[]) c.getValue();
                c.destroy();
            }

            CertData cd = null;
            try {
                if (CertUtil.isKeyStoreDefined(keyStoreAliasName, keyAliasName)) {
                    cd = new CertData(certId, ownerId, partnerId, usage, keyStoreAliasName, keyAliasName,priority); 
                } else {
                    cd = new CertData(certId, ownerId, partnerId, usage, chainBytes, keyBytes,priority);
                }
            } catch (EXMLException e) {
                // Construction failures get the 1057 prefix. IOException from reading or decoding
                // becomes 1058 and SQLException becomes 1059, each naming the id.
                throw e.prependInfo(SystemLog2.clientFormat(6, 1057));
            }
            return cd;
        } catch (IOException ioe) {
            throw new EXMLException(SystemLog2.clientFormat(6, 1058, certId), ioe);
        } catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw new EXMLException(SystemLog2.clientFormat(6, 1059, certId, sqlex.getLocalizedMessage()), sqlex);
        } finally {
            SQLWrappers.close(rs);
            SQLStatements.releaseStatement(stmt);
        }
    }

    /**
     * Pooled-connection lookup of the owner id alone. The connection is passed to
     * SQLWrappers.close in finally. A failure to acquire it is wrapped as 1059.
     */
    public static String getOwnerByCertID(String certId) throws EXMLException {
        Connection conn = null;
        try {
            conn = Datastore.getConnection();
            return getOwnerByCertID(conn, certId);
        } catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw new EXMLException(SystemLog2.clientFormat(6, 1059, certId, sqlex.getLocalizedMessage()), sqlex);
        } finally {
            SQLWrappers.close(conn);
        }
    }

    /**
     * Returns the owner id of the certificate, or null when the id has no row. A single statement
     * key is used whatever the database type.
     */
    public static String getOwnerByCertID(Connection conn, String certId) throws EXMLException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String ownerId = null;
        try {
            stmt = SQLStatements.prepareStatement(conn, "cert.selectOwnerId.certId");
            stmt.clearParameters();
            SQLWrappers.setCharString(stmt, 1, certId);
            rs = stmt.executeQuery();

            if (rs.next()) {
                ownerId = rs.getString(1);
            }
        } catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw new EXMLException(SystemLog2.clientFormat(6, 1059, certId, sqlex.getLocalizedMessage()), sqlex);
        } finally {
            SQLWrappers.close(rs);
            SQLStatements.releaseStatement(stmt);
        }
        return ownerId;
    }

    /**
     * Returns all of an owner's certificates across partners and usages, as the forOwner statement
     * selects them. Columns are 1 id, 2 partner, 3 usage, 4 encoded IData, 5 and 6 aliases. The
     * CertData constructors used here take no priority.
     */
    public static Vector<CertData> getCertificateDataForOwner(Connection conn, String ownerId) throws EXMLException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            if (Datastore.DBTYPE == 5) {
                stmt = SQLStatements.prepareStatement(conn, "cert.select.forOwner.mysql");
            } else {
                stmt = SQLStatements.prepareStatement(conn, "cert.select.forOwner");
            }
            stmt.clearParameters();
            SQLWrappers.setCharString(stmt, 1, ownerId);
            rs = stmt.executeQuery();

            Vector<CertData> v = new Vector<CertData>();
            while (rs.next()) {
                IData cData = null;

                String certId = rs.getString(1);
                String partnerId = rs.getString(2);
                String usage = rs.getString(3);

                byte bytes[] = getBytesFromStream(rs, 4);
                String keyStoreAliasName = rs.getString(5);
                String keyAliasName = rs.getString(6);
                if (bytes != null) {
                    cData = (IData) IDataCodingUtil.wrappedBinDecode(bytes);
                }

                byte[][] chainBytes = null;
                byte[] keyBytes = null;

                if (cData != null) {
                    IDataCursor c = cData.getCursor();
                    if (c.first("chainBytes"))
                        chainBytes = (byte[][]) c.getValue();
                    if (c.first("keyBytes"))
                        keyBytes = (byte[]) c.getValue();
                    c.destroy();
                }

                CertData cd = null;
                try {
                    if (CertUtil.isKeyStoreDefined(keyStoreAliasName, keyAliasName)) {
                        cd = new CertData(certId, ownerId, partnerId, usage, keyStoreAliasName, keyAliasName); 
                    } else {
                        cd = new CertData(certId, ownerId, partnerId, usage, chainBytes, keyBytes);
                    }
                } catch (EXMLException e) {
                    throw e.prependInfo(SystemLog2.clientFormat(6, 1060));
                }
                v.addElement(cd);
            }
            // A non-empty Vector is returned here. An empty result falls through to return null
            // after the finally closes the result set and statement.
            if (!v.isEmpty()) {
                return v;
            }
        } catch (IOException ioe) {
            throw new EXMLException(SystemLog2.clientFormat(6, 1061, ownerId), ioe);
        } catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw new EXMLException(SystemLog2.clientFormat(6, 1062, ownerId, sqlex.getLocalizedMessage()), sqlex);
        } finally {
            SQLWrappers.close(rs);
            SQLStatements.releaseStatement(stmt);
        }
        return null;
    }

    /**
     * Like getCertificateDataForOwner, but uses the all.forOwner statement, reads priority from
     * column 7 and returns a List. It still returns null, not an empty list, when there are no
     * rows.
     */
    public static List<CertData> getAllCertificateDataForOwner(Connection conn, String ownerId) throws EXMLException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            if (Datastore.DBTYPE == 5) {
                stmt = SQLStatements.prepareStatement(conn, "cert.select.all.forOwner.mysql");
            } else {
                stmt = SQLStatements.prepareStatement(conn, "cert.select.all.forOwner");
            }
            stmt.clearParameters();
            SQLWrappers.setCharString(stmt, 1, ownerId);
            rs = stmt.executeQuery();

            List<CertData> certList = new ArrayList<>();
            while (rs.next()) {
                IData cData = null;

                String certId = rs.getString(1);
                String partnerId = rs.getString(2);
                String usage = rs.getString(3);

                byte bytes[] = getBytesFromStream(rs, 4);
                String keyStoreAliasName = rs.getString(5);
                String keyAliasName = rs.getString(6);
                int priority = rs.getInt(7);
                if (bytes != null) {
                    cData = (IData) IDataCodingUtil.wrappedBinDecode(bytes);
                }

                byte[][] chainBytes = null;
                byte[] keyBytes = null;

                if (cData != null) {
                    IDataCursor c = cData.getCursor();
                    if (c.first("chainBytes"))
                        chainBytes = (byte[][]) c.getValue();
                    if (c.first("keyBytes"))
                        keyBytes = (byte[]) c.getValue();
                    c.destroy();
                }

                CertData cd = null;
                try {
                    if (CertUtil.isKeyStoreDefined(keyStoreAliasName, keyAliasName)) {
                        cd = new CertData(certId, ownerId, partnerId, usage, keyStoreAliasName, keyAliasName,priority); 
                    } else {
                        cd = new CertData(certId, ownerId, partnerId, usage, chainBytes, keyBytes,priority);
                    }
                } catch (EXMLException e) {
                    throw e.prependInfo(SystemLog2.clientFormat(6, 1060));
                }
                certList.add(cd);
            }
            if (!certList.isEmpty()) {
                return certList;
            }
        } catch (IOException ioe) {
            throw new EXMLException(SystemLog2.clientFormat(6, 1061, ownerId), ioe);
        } catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw new EXMLException(SystemLog2.clientFormat(6, 1062, ownerId, sqlex.getLocalizedMessage()), sqlex);
        } finally {
            SQLWrappers.close(rs);
            SQLStatements.releaseStatement(stmt);
        }
        return null;
    }
    
    
    /**
     * Reads an owner's certificates with expDate bound as the second parameter of the forUpdt
     * statement. The columns and priority-less constructors match getCertificateDataForOwner, and
     * it returns null when no row comes back.
     */
    public static Vector<CertData> getCertificateDataForUpdate(Connection conn, String ownerId, Timestamp expDate)
        throws EXMLException {
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // A null expDate is refused with 1063 before any statement is prepared, so the finally
            // only sees null for both statement and result set.
            if (expDate == null) {
                throw new EXMLException(SystemLog2.clientFormat(6, 1063), null);
            }

            if (Datastore.DBTYPE == 5) {
                stmt = SQLStatements.prepareStatement(conn, "cert.select.forUpdt.mysql");
            } else {
                stmt = SQLStatements.prepareStatement(conn, "cert.select.forUpdt");
            }
            stmt.clearParameters();
            SQLWrappers.setCharString(stmt, 1, ownerId);
            SQLWrappers.setTimestamp(stmt, 2, expDate);
            rs = stmt.executeQuery();

            Vector<CertData> v = new Vector<CertData>();
            while (rs.next()) {
                IData cData = null;

                String certId = rs.getString(1);
                String partnerId = rs.getString(2);
                String usage = rs.getString(3);

                byte bytes[] = getBytesFromStream(rs, 4);
                String keyStoreAliasName = rs.getString(5);
                String keyAliasName = rs.getString(6);
                if (bytes != null) {
                    cData = (IData) IDataCodingUtil.wrappedBinDecode(bytes);
                }

                byte[][] chainBytes = null;
                byte[] keyBytes = null;

                if (cData != null) {
                    IDataCursor c = cData.getCursor();
                    if (c.first("chainBytes"))
                        chainBytes = (byte[][]) c.getValue();
                    if (c.first("keyBytes"))
                        keyBytes = (byte[]) c.getValue();
                    c.destroy();
                }

                CertData cd = null;
                try {
                    if (CertUtil.isKeyStoreDefined(keyStoreAliasName, keyAliasName)) {
                        cd = new CertData(certId, ownerId, partnerId, usage, keyStoreAliasName, keyAliasName); 
                    } else {
                        cd = new CertData(certId, ownerId, partnerId, usage, chainBytes, keyBytes);
                    }
                } catch (EXMLException e) {
                    // Per-row construction failures get the 1064 prefix, and I/O and SQL failures
                    // name both the owner and the date.
                    throw e.prependInfo(SystemLog2.clientFormat(6, 1064));
                }
                v.addElement(cd);
            }
            if (!v.isEmpty()) {
                return v;
            }
        } catch (IOException ioe) {
            throw new EXMLException(SystemLog2.clientFormat(6, 1065, ownerId, expDate), ioe);
        } catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw new EXMLException(SystemLog2.clientFormat(6, 1066, ownerId, expDate, sqlex.getLocalizedMessage()),
                    sqlex);
        } finally {
            SQLWrappers.close(rs);
            SQLStatements.releaseStatement(stmt);
        }
        return null;
    }

    /**
     * Returns certificates of every owner for one partner and usage. Columns are 1 id, 2 owner, 3
     * encoded IData, 4 and 5 aliases. Partner and usage in each result are copied from the
     * arguments. It returns null when no row comes back.
     */
    public static Vector<CertData> getCertificateDataForPartnerAndUsage(Connection conn, String partnerId, String usage)
        throws EXMLException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            if (Datastore.DBTYPE == 5) {
                stmt = SQLStatements.prepareStatement(conn, "cert.select.ptnrNusg.mysql");
            } else {
                stmt = SQLStatements.prepareStatement(conn, "cert.select.ptnrNusg");
            }
            // Both parameters, partner and usage, are bound with setCharString.
            stmt.clearParameters();
            SQLWrappers.setCharString(stmt, 1, partnerId);
            SQLWrappers.setCharString(stmt, 2, usage);
            rs = stmt.executeQuery();

            Vector<CertData> v = new Vector<CertData>();
            while (rs.next()) {
                IData cData = null;

                String certId = rs.getString(1);
                String ownerId = rs.getString(2);
                byte bytes[] = getBytesFromStream(rs, 3);
                String keyStoreAliasName = rs.getString(4);
                String keyAliasName = rs.getString(5);
                if (bytes != null) {
                    cData = (IData) IDataCodingUtil.wrappedBinDecode(bytes);
                }

                byte[][] chainBytes = null;
                byte[] keyBytes = null;

                if (cData != null) {
                    IDataCursor c = cData.getCursor();
                    if (c.first("chainBytes"))
                        chainBytes = (byte[][]) c.getValue();
                    if (c.first("keyBytes"))
                        keyBytes = (byte[]) c.getValue();
                    c.destroy();
                }

                CertData cd = null;
                try {
                    if (CertUtil.isKeyStoreDefined(keyStoreAliasName, keyAliasName)) {
                        cd = new CertData(certId, ownerId, partnerId, usage, keyStoreAliasName, keyAliasName); 
                    } else {
                        cd = new CertData(certId, ownerId, partnerId, usage, chainBytes, keyBytes);
                    }
                } catch (EXMLException e) {
                    throw e.prependInfo(SystemLog2.clientFormat(6, 1067));
                }
                v.addElement(cd);
            }
            if (!v.isEmpty()) {
                return v;
            }
        } catch (IOException ioe) {
            throw new EXMLException(SystemLog2.clientFormat(6, 1068, partnerId, usage), ioe);
        } catch (SQLException sqlex) {
            Datastore.handleSQLException(conn, sqlex);
            throw new EXMLException(SystemLog2.clientFormat(6, 1069, partnerId, usage, sqlex.getLocalizedMessage()),
                    sqlex);
        } finally {
            SQLWrappers.close(rs);
            SQLStatements.releaseStatement(stmt);
        }
        return null;
    }

    /**
     * Reads a binary column fully into memory. It returns null when the result set is null or
     * getBinaryStream gives null, as it does for an SQL NULL column. An empty stream gives an
     * empty array, not null.
     */
    private static byte[] getBytesFromStream(ResultSet rs, int colIndex) throws IOException, SQLException {
        if (rs == null) {
            return null;
        }

        InputStream is = rs.getBinaryStream(colIndex);
        if (is == null) {
            return null;
        }

        byte[] content = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        BufferedInputStream bis = null;
        int bytesRead = 0;
        int buffer_size = 1000;
        try {
            bis = new BufferedInputStream(is, buffer_size);
            byte[] data = new byte[buffer_size];
            // Copies in chunks of up to 1000 bytes until read returns -1. For example, a 2500-byte
            // value typically arrives as 1000, 1000 and 500 bytes. Read errors propagate to the
            // caller as IOException.
            while (true) {
                bytesRead = bis.read(data, 0, buffer_size);
                if (bytesRead < 0) {
                    break;
                }
                baos.write(data, 0, bytesRead);
                baos.flush();
            }
            baos.flush();
            content = baos.toByteArray();
        } finally {
            // Closing the buffered stream also closes the result set's stream it wraps. Exceptions
            // from either close are swallowed, so they cannot replace the returned content or an
            // exception already in flight.
            try {
                if (baos != null)
                    baos.close();
                if (bis != null)
                    bis.close();
            } catch (Exception e) {
                ;
            }
        }
        return content;
    }

}
