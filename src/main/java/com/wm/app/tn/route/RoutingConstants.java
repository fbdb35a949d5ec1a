/*
 * Defines the string values the routing code stores and compares: record and routing statuses,
 * yes/no/don't-care flags, uniqueness and persistence options, sync modes, e-mail targets,
 * delivery methods and action keys. Two helpers build collections from them, getBuiltinServices
 * for the delivery-method names and getRoutingStatusList for the status names. getUnique turns
 * free-form input, ignoring case, into the exact spelling of one of these constants and falls back
 * to DONT_CARE.
 */
package com.wm.app.tn.route;

import java.util.HashSet;

/**
 * Only static members, so nothing here holds instance state.
 */
public class RoutingConstants {
    
    /**
     * Also matched by getUnique, which returns it in this exact case, so "TEXT/PLAIN" becomes
     * "text/plain".
     */
    public static final String DEFAULT_RESPONSE_TYPE = "text/plain";
    
    /*
     * RECORD STATUS AND ROUTING STATUS
     */
    
    public static final String STAT_NEW = "NEW";
    /**
     * Every status from STAT_NEW through STAT_NOT_ROUTED is collected by getRoutingStatusList, so
     * a new status must be added there too to appear in that set.
     */
    public static final String STAT_DONE = "DONE";
    public static final String STAT_ABORTED = "ABORTED";
    public static final String STAT_DONE_ERR = "DONE W/ ERRORS";
    public static final String STAT_POLLABLE = "POLLABLE";
    
    public static final String STAT_QUEUED = "QUEUED";
    public static final String STAT_ACCEPTED = "ACCEPTED";
    public static final String STAT_ACCEPTED_ERR = "ACCEPTED W/ ERRORS";
    
    public static final String STAT_RESUBMIT = "RESUBMITTING";
    public static final String STAT_REPROCESS = "REPROCESSING";
    public static final String STAT_RESUBMITTED = "RESUBMITTED";
    public static final String STAT_REPROCESSED = "REPROCESSED";
    public static final String STAT_RESUBMIT_ABORT = "RESUBMITTED AND ABORTED";
    public static final String STAT_REPROCESS_ABORT = "REPROCESSED AND ABORTED";
    public static final String STAT_RESUBMIT_ERR = "RESUBMITTED W/ ERROR";
    public static final String STAT_REPROCESS_ERR = "REPROCESSED W/ ERROR";

    /**
     * This String will be used to signify a record which has not been routed.
     */
    public static final String STAT_NOT_ROUTED = "NOT ROUTED";

    /**
     * This String will be used as the default receiver's queue.
     */
    public static final String DEFAULT_RECEIVERQUEUE = "Receiver's Queue";
    
    /**
     * Three-way answer values; getUnique maps "yes" and "no" in any case to MUST and MUST_NOT, and
     * anything it does not recognise to DONT_CARE.
     */
    public static final String MUST = "yes";
    public static final String MUST_NOT = "no";
    public static final String DONT_CARE = "don't care";
    
    /** Valid values for ensuring a document is unique */
    public static final String ONLY_IF_UNIQUE = "Only if unique";
    /**
     * getUnique also accepts the alternate labels "Native ID only" and "Native ID and Sender" and
     * maps them to UNQ_DOCID and UNQ_DOCID_SENDER.
     */
    public static final String UNQ_DOCID = "Document ID only";
    public static final String UNQ_DOCID_SENDER = "Document ID and sender";
    public static final String UNQ_DOCID_SNDRCV = "Document ID, sender and receiver";
    public static final String UNQ_DOCID_SNDTYP = "Document ID, sender and document type";
    public static final String UNQ_CUSTOM = "Custom";
    
    /** Valid values for indicating persistence */
    public static final String PERSIST_ALL = "content, attributes and activity log";
    /**
     * Together with PERSIST_ALL, all eight persistence values are matched by getUnique and
     * returned in this spelling.
     */
    public static final String PERSIST_NONE = "persist none";
    public static final String PERSIST_CONTENT = "content only";
    public static final String PERSIST_ATTRIB = "attributes only";
    public static final String PERSIST_ACTLOG = "activity log only";
    public static final String PERSIST_CONTENT_ATTRIB = "content and attributes";
    public static final String PERSIST_CONTENT_ACTLOG = "content and activity log";
    public static final String PERSIST_ATTRIB_ACTLOG = "attributes and activity log";

    /** Sync/Async */
    public static final String TYPE_SYNC = "sync";
    /**
     * getUnique does not check the sync, async or reliable values, so passing one of them returns
     * DONT_CARE.
     */
    public static final String TYPE_ASYNC = "async";
    public static final String TYPE_RELIABLE = "reliable";
    
    /** Send e-mail to */
    public static final String EMAIL_B2B = "B2B";
    /**
     * getUnique returns these upper-case forms for input in any case, so "sender" becomes
     * "SENDER".
     */
    public static final String EMAIL_SENDER = "SENDER";
    public static final String EMAIL_RECEIVER = "RECEIVER";
    
    /** Prefer polling, or post to queue, or post by protocols */
    public static final String POLL = "Queue for polling";
    /**
     * POLL is matched by getUnique, but QUEUE_DELIV and RECEIVERS_QUEUE are not and map to
     * DONT_CARE.
     */
    public static final String QUEUE_DELIV = "Queue for delivery";
    /**
     * Same string as DEFAULT_RECEIVERQUEUE, while RECVR_QUEUE below differs from it only by a
     * lower-case q, so exact comparisons tell the two apart and equalsIgnoreCase does not.
     */
    public static final String RECEIVERS_QUEUE = DEFAULT_RECEIVERQUEUE;
    public static final String PREFERRED = "Preferred protocol";
    public static final String PRIMARY_HTTP = "Primary HTTP";
    public static final String PRIMARY_HTTPS = "Primary HTTPS";
    public static final String PRIMARY_EMAIL = "Primary E-mail";
    public static final String PRIMARY_FTP = "Primary FTP";
    public static final String PRIMARY_FTPS = "Primary FTPS";
    public static final String PRIMARY_SFTP = "Primary SFTP";
    public static final String SECONDARY_HTTP = "Secondary HTTP";
    public static final String SECONDARY_HTTPS = "Secondary HTTPS";
	public static final String SECONDARY_EMAIL = "Secondary E-mail";
    public static final String SECONDARY_FTP = "Secondary FTP";
    public static final String SECONDARY_FTPS = "Secondary FTPS";
    public static final String SECONDARY_SFTP = "Secondary SFTP";
    
    /** Other dispatch protocols */
    public static final String BATCH_FTP = "Batch FTP";
    /**
     * BATCH_FTP is listed by getBuiltinServices but not matched by getUnique, which returns
     * DONT_CARE for it; ACTIVE_TRANSFER is matched by both.
     */
    public static final String ACTIVE_TRANSFER = "ActiveTransfer";
    
    /** The built-in delivery services */
    public static final String[] getBuiltinServices() {
        // A fresh array is built on each call, so a caller may change its copy without affecting
        // others; entries run as primary/secondary pairs per protocol, then the two other dispatch
        // methods, 14 in all.
        return new String[] {
            PRIMARY_HTTP,
            SECONDARY_HTTP,
            PRIMARY_HTTPS,
            SECONDARY_HTTPS,
            PRIMARY_FTP,
            SECONDARY_FTP,
            PRIMARY_SFTP,
            SECONDARY_SFTP,
            PRIMARY_FTPS,
            SECONDARY_FTPS,
            PRIMARY_EMAIL,
            SECONDARY_EMAIL,
            BATCH_FTP,
            ACTIVE_TRANSFER,
        };
    }
    
    /**
     * CLOUD_INTEGRATION_SVC below begins with this same string followed by ":integration".
     */
    public static final String DEFAULT_DEL_SVC_IFC = "wm.tn.transport";
    
    public static final String RECVR_QUEUE = "Receiver's queue";
    public static final String ASYNC_ROUTE = "Async Route";
    
    /**
     * These four action keys are dotted lower-case identifiers, and none of them is matched by
     * getUnique.
     */
    public static final String EXECUTE_SERVICE = "execute.a.service";
    public static final String DELVER_DOCUMENT_BY = "deliver.document.by";
    public static final String CHANGE_USER_STATUS = "change.user.status";
    public static final String ALERT_EMAIL = "alert.email";
    
    public static final String RESPOND_WITH = "respond.with";
    
    public static final String CLOUD_INTEGRATION_SVC = "wm.tn.transport:integration";
    
    public static final String SERVICE_EXECUTION = "Service execution";
    public static final String EXECUTE_INTEGRATION = "Execute Integration";
    public static final String CHANNEL = "Channel";
    
    /**
     * Routing status values
     */
    public static final HashSet<String> getRoutingStatusList() {
    	
    	// A new set is built on each call and holds all 17 distinct status strings,
    	// STAT_NOT_ROUTED included; a HashSet keeps no order, so a caller that needs a stable
    	// order must sort it.
    	HashSet<String> rStatusList = new HashSet<String>();
    	rStatusList.add(STAT_NEW);
    	rStatusList.add(STAT_DONE);
    	rStatusList.add(STAT_ABORTED);
    	rStatusList.add(STAT_DONE_ERR);
    	rStatusList.add(STAT_POLLABLE);
    	rStatusList.add(STAT_QUEUED);
    	rStatusList.add(STAT_ACCEPTED);
    	rStatusList.add(STAT_ACCEPTED_ERR);
    	rStatusList.add(STAT_RESUBMIT);
    	rStatusList.add(STAT_REPROCESS);
    	rStatusList.add(STAT_RESUBMITTED);
    	rStatusList.add(STAT_REPROCESSED);
    	rStatusList.add(STAT_RESUBMIT_ABORT);
    	rStatusList.add(STAT_REPROCESS_ABORT);
    	rStatusList.add(STAT_RESUBMIT_ERR);
    	rStatusList.add(STAT_REPROCESS_ERR);
    	rStatusList.add(STAT_NOT_ROUTED);

    	return rStatusList;
    }
    
    /**
     * Maps the given value, ignoring case, to its constant; unknown values map to DONT_CARE.
     * @param s
     * @return UNIQUE
     */
    public static String getUnique(String s) {
               
    	// Checks run top to bottom and the first case-insensitive match returns the constant's own
    	// spelling, so "primary http" yields "Primary HTTP". Calling equalsIgnoreCase on the
    	// constant makes a null argument simply fail every check, so null, blanks or unmatched
    	// text such as "Batch FTP" or "sync" all fall through to DONT_CARE.
    	if (MUST.equalsIgnoreCase(s)) return MUST;
    	else if (MUST_NOT.equalsIgnoreCase(s)) return MUST_NOT;
    	
    	else if (UNQ_DOCID.equalsIgnoreCase(s)) return UNQ_DOCID;
    	else if ("Native ID only".equalsIgnoreCase(s)) return UNQ_DOCID; // Native ID == Document ID
    		
    	else if (UNQ_DOCID_SENDER.equalsIgnoreCase(s)) return UNQ_DOCID_SENDER;
    	else if ("Native ID and Sender".equalsIgnoreCase(s)) return UNQ_DOCID_SENDER; // Native ID == Document ID
    		
    	else if (UNQ_DOCID_SNDRCV.equalsIgnoreCase(s)) return UNQ_DOCID_SNDRCV;
    	else if (UNQ_DOCID_SNDTYP.equalsIgnoreCase(s)) return UNQ_DOCID_SNDTYP;
    	else if (UNQ_CUSTOM.equalsIgnoreCase(s)) return UNQ_CUSTOM;
    		
    	else if (ONLY_IF_UNIQUE.equalsIgnoreCase(s)) return ONLY_IF_UNIQUE;
    	
    	else if (PERSIST_ALL.equalsIgnoreCase(s)) return PERSIST_ALL;
    	else if (PERSIST_NONE.equalsIgnoreCase(s)) return PERSIST_NONE;
    	else if (PERSIST_CONTENT.equalsIgnoreCase(s)) return PERSIST_CONTENT;
    	else if (PERSIST_ATTRIB.equalsIgnoreCase(s)) return PERSIST_ATTRIB;
    	else if (PERSIST_ACTLOG.equalsIgnoreCase(s)) return PERSIST_ACTLOG;
    	else if (PERSIST_CONTENT_ATTRIB.equalsIgnoreCase(s)) return PERSIST_CONTENT_ATTRIB;
    	else if (PERSIST_CONTENT_ACTLOG.equalsIgnoreCase(s)) return PERSIST_CONTENT_ACTLOG;
    	else if (PERSIST_ATTRIB_ACTLOG.equalsIgnoreCase(s)) return PERSIST_ATTRIB_ACTLOG;
    	
    	else if (DEFAULT_RESPONSE_TYPE.equalsIgnoreCase(s)) return DEFAULT_RESPONSE_TYPE;
    		
    	else if (EMAIL_B2B.equalsIgnoreCase(s)) return EMAIL_B2B;
    	else if (EMAIL_SENDER.equalsIgnoreCase(s)) return EMAIL_SENDER;
    	else if (EMAIL_RECEIVER.equalsIgnoreCase(s)) return EMAIL_RECEIVER;
    		
    	else if (POLL.equalsIgnoreCase(s)) return POLL;
    	
    	else if (PREFERRED.equalsIgnoreCase(s)) return PREFERRED;
    	else if (PRIMARY_HTTP.equalsIgnoreCase(s)) return PRIMARY_HTTP;
    	else if (PRIMARY_HTTPS.equalsIgnoreCase(s)) return PRIMARY_HTTPS;
    	else if (PRIMARY_EMAIL.equalsIgnoreCase(s)) return PRIMARY_EMAIL;
    	else if (PRIMARY_FTP.equalsIgnoreCase(s)) return PRIMARY_FTP;
    	else if (PRIMARY_FTPS.equalsIgnoreCase(s)) return PRIMARY_FTPS;
    	else if (PRIMARY_SFTP.equalsIgnoreCase(s)) return PRIMARY_SFTP;
    	
    	else if (SECONDARY_HTTP.equalsIgnoreCase(s)) return SECONDARY_HTTP;
    	else if (SECONDARY_HTTPS.equalsIgnoreCase(s)) return SECONDARY_HTTPS;
    	else if (SECONDARY_EMAIL.equalsIgnoreCase(s)) return SECONDARY_EMAIL;
    	else if (SECONDARY_FTP.equalsIgnoreCase(s)) return SECONDARY_FTP;
    	else if (SECONDARY_FTPS.equalsIgnoreCase(s)) return SECONDARY_FTPS;
    	else if (SECONDARY_SFTP.equalsIgnoreCase(s)) return SECONDARY_SFTP;
    	
    	else if (ACTIVE_TRANSFER.equalsIgnoreCase(s)) return ACTIVE_TRANSFER;
          
        else return DONT_CARE;
        
    }
    
}
