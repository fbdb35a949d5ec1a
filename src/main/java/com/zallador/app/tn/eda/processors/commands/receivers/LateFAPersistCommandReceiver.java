/*
 * Keeps one summary row per sender, receiver, transaction date and half-hour up to date for
 * documents whose Late FA attribute is "Y". action takes the connection and DOM element from the
 * command context and filters them with containsLateFATrue. It then builds a LateFASummaryData key
 * and, while holding the spCache lock for that key, updates the matching row if it exists or
 * inserts it otherwise. The class is an eagerly built singleton, and its constructor sets spCache
 * only when the cache service uses an EhCacheManager.
 */
package com.zallador.app.tn.eda.processors.commands.receivers;

import com.zallador.app.tn.eda.processors.AbstractBaseCommandReceiver;
import com.zallador.app.tn.eda.processors.EventProcessorCommandContext;
import com.zallador.app.tn.eda.processors.IEventProcessorCommandReceiver;
import com.zallador.app.tn.policies.IInvoker;
import com.wm.app.tn.cache.ICacheManager;
import com.wm.app.tn.cache.TNCacheService;
import com.wm.app.tn.cache.impl.EhCacheManager;
import com.wm.app.tn.data.TuplePair;
import com.wm.app.tn.db.BizDocAttributeStore;
import com.wm.app.tn.db.Datastore;
import com.wm.app.tn.db.SQLStatements;
import com.wm.app.tn.db.SQLWrappers;
import com.wm.app.tn.doc.BizDocAttribute;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.util.StringUtil;

import java.lang.ref.WeakReference;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.constructs.blocking.CacheEntryFactory;
import net.sf.ehcache.constructs.blocking.SelfPopulatingCache;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This is Late FA Event persist Command Receivers implementation. Implements IEventProcessorCommandReceiver interface
 */
public final class LateFAPersistCommandReceiver extends
		AbstractBaseCommandReceiver implements IEventProcessorCommandReceiver {

	/**
	 * Hands out one lock object per summary key, so events for the same key run their
	 * check-then-write steps one at a time within this process.
	 */
	private Ehcache spCache = null;
	private final String cacheName = "PopulateLateFASummaryDataCache";

	private static final LateFAPersistCommandReceiver instance = new LateFAPersistCommandReceiver();

	private LateFAPersistCommandReceiver() {

		ICacheManager cm = TNCacheService.getInstance().getCacheManager();

		if (cm instanceof EhCacheManager) {

			CacheManager manager = ((EhCacheManager) cm).getNativeCacheManager();

			// The backing cache does not overflow to disk and is not eternal, with a time to live
			// of 60 seconds and a time to idle of 1800 seconds.
			manager.addCache(new Cache(cacheName, 0, false, false, 60, 60 * 30)); // 30min == (1800s)

			spCache = new SelfPopulatingCache(manager.getCache(cacheName),
					new CacheEntryFactory() {
						@Override
						public Object createEntry(Object key) throws Exception {
							// Each new key gets a fresh object, so the entry returned for a key
							// differs from every other key's entry and is shared by all callers of
							// that key while it stays cached.
							return new WeakReference<Object>(new Object());
						}
					}
					);
		}
	}

	public static LateFAPersistCommandReceiver getInstance() {
		return instance;
	}

	/**
	 * Immutable summary key; internalDocumentId travels along only for logging and is not part of
	 * the lock key or any SQL.
	 */
	private final class LateFASummaryData {
		private final String senderId;
		private final String receiverId;
		private final java.sql.Date transactionDate;
		private final Integer halfHour;
		private final String internalDocumentId;

		public LateFASummaryData(String senderId, String receiverId, java.sql.Date transactionDate, Integer halfhour, String internalDocumentId) {
			this.senderId = senderId;
			this.receiverId = receiverId;
			this.transactionDate = transactionDate;
			this.halfHour = halfhour;
			this.internalDocumentId = internalDocumentId;
		}

		@Override
		public String toString() {
			// The lock key is the MD5 digest of sender, receiver, half-hour and date, joined in
			// that order. For sender "A", receiver "B" and half-hour 3, the digested text is "AB3"
			// followed by the date's text, so every document in that slot shares one lock.
			try {
				return StringUtil.getMD5DigestString(senderId + receiverId
						+ halfHour + transactionDate);
			} catch (Throwable t) {
				return senderId + receiverId + halfHour + transactionDate;
			}
		}

		public String getInternalDocumentId() {
			return internalDocumentId;
		}

		public String getSenderId() {
			return senderId;
		}

		public String getReceiverId() {
			return receiverId;
		}

		public Integer getHalfHour() {
			return halfHour;
		}

		public java.sql.Date getTransactionDate() {
			return transactionDate;
		}
	}

	/**
	 * Runs the named count query on the four key columns and returns true only when a first row
	 * exists and its first column is above zero. SQL errors go through
	 * Datastore.handleSQLException before being rethrown.
	 */
	private boolean isRowExist(Connection conn, LateFASummaryData lfaSummaryData) throws SQLException {

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, "is.row.exists.lfasummaryData");
			SQLWrappers.setString(stmt, 1, lfaSummaryData.getSenderId());
			SQLWrappers.setString(stmt, 2, lfaSummaryData.getReceiverId());
			stmt.setDate(3, lfaSummaryData.getTransactionDate());
			SQLWrappers.setInteger(stmt, 4, lfaSummaryData.getHalfHour());
			rs = stmt.executeQuery();
			if(!rs.next()) {
				return false;
			}
			int count = rs.getInt(1);
			if (count > 0) {
				return true;
			}
		} catch (SQLException sqle) {
			Datastore.handleSQLException(conn, sqle);
			throw sqle;
		} finally {
			if(rs != null) {
				rs.close();
			}
			SQLStatements.releaseStatement(stmt);
		}
		return false;
	}

	/*
	 * insert into Summary TABLE
	 */
	private void insertTxnSummary(Connection conn, LateFASummaryData lfaSummaryData) throws SQLException {

		PreparedStatement stmt = null;
		try {
			// Integrity violations skip handleSQLException and reach action unchanged, where a
			// duplicate key means another writer inserted the same key first.
			stmt = SQLStatements.prepareStatement(conn, "insert.lfasummaryData");
			SQLWrappers.setString(stmt, 1, lfaSummaryData.getSenderId());
			SQLWrappers.setString(stmt, 2, lfaSummaryData.getReceiverId());
			stmt.setDate(3, lfaSummaryData.getTransactionDate());
			SQLWrappers.setInteger(stmt, 4, lfaSummaryData.getHalfHour());
			stmt.executeUpdate();
		} catch (SQLIntegrityConstraintViolationException e){ 
			//just rethrow on constraint violation, the caller handles it
			throw e;
		}catch (SQLException sqle) {
			Datastore.handleSQLException(conn, sqle);
			throw sqle;
		} finally {
			SQLStatements.releaseStatement(stmt);
		}
	}

	private void updateTxnSummary(Connection conn, LateFASummaryData lfaSummaryData) throws SQLException {

		PreparedStatement stmt = null;
		try {
			// Only the four key columns are bound, so the named statement alone decides what
			// changes on the matching row.
			stmt = SQLStatements.prepareStatement(conn, "update.lfasummaryData");
			SQLWrappers.setString(stmt, 1, lfaSummaryData.getSenderId());
			SQLWrappers.setString(stmt, 2, lfaSummaryData.getReceiverId());
			stmt.setDate(3, lfaSummaryData.getTransactionDate());
			SQLWrappers.setInteger(stmt, 4, lfaSummaryData.getHalfHour());
			stmt.executeUpdate();
		}catch (SQLIntegrityConstraintViolationException e){ 
			throw e;
		}catch (SQLException sqle) {
			Datastore.handleSQLException(conn, sqle);
			throw sqle;
		} finally {
			SQLStatements.releaseStatement(stmt);
		}

	}

	private boolean containsLateFATrue(Element element) {

		// Scans the children of the first Attribute element. Any Id child other than the fixed id
		// below, whose stored definition must be a string attribute named "Late FA", makes the
		// method return false at once. The last Value child seen is kept, and the result is true
		// only if it equals "Y", so an element with no Value child yields false.
		NodeList nl = element.getElementsByTagName("Attribute").item(0).getChildNodes();

		String attrId = "";
		String value = "";

		for (int i = 0; i < nl.getLength(); i++) {
			if ("Id".equals(nl.item(i).getNodeName())) {
				attrId = nl.item(i).getChildNodes().item(0).getNodeValue();

				BizDocAttribute bda=BizDocAttributeStore.get(attrId, false);
				if ("EDILateFA---------------".equals(attrId) && (bda.isString() 
						&& "Late FA".equals(bda.getName()))) 
				{
					continue;
				} else {
					return false;
				}
			} else if ("Value".equals(nl.item(i).getNodeName())) {
				value = nl.item(i).getChildNodes().item(0).getNodeValue();
			}
		}

		return "Y".equals(value);

	}

	@Override
	public void action(EventProcessorCommandContext[] ctx) throws Exception {

		Connection conn = (Connection) ctx[1].get("connection");
		Element element = (Element) ctx[1].get("element");

		if (conn != null && element != null && containsLateFATrue(element)) {

			String senderId = getNodeValue("SenderID", element);
			String receiverId = getNodeValue("ReceiverID", element);
			String internalDocumentId = getNodeValue("InternalDocumentID",element);
			// The converter in ctx[0] turns the element into a date string, which
			// getDateAndHalfhour turns into the transaction date and half-hour number used in the
			// key.
			TuplePair<Date, Integer> dhtuple = getDateAndHalfhour((String) ((IInvoker) ctx[0].get("elementToDatestringConverter")).invoke(element));
			LateFASummaryData lfaSummary = new LateFASummaryData(senderId,
					receiverId, dhtuple.getFirst(), dhtuple.getSecond(),
					internalDocumentId);


			try {

				Object monitor = spCache.get(lfaSummary.toString());
				synchronized (monitor) {
					// The existence check and the write share one lock, so two events for one key
					// in this process cannot both insert. A duplicate key from a writer outside
					// this lock falls back to update.
					if (isRowExist(conn, lfaSummary)) {
						updateTxnSummary(conn, lfaSummary);
					} else {
						try {
							insertTxnSummary(conn, lfaSummary);
						} catch(SQLIntegrityConstraintViolationException e) {
							//violation occurred some other process already created, so update it
							updateTxnSummary(conn, lfaSummary);
						}
					}
				}

				// Message 24008 is logged with the document id only after the row is written. On
				// an SQL failure, 24009 is logged and the exception still propagates.
				SystemLog2.log(4,SystemLog2.clientFormat(2, 24008, lfaSummary.getInternalDocumentId()));

			} catch (SQLException sqle) {
				SystemLog2.log(4,SystemLog2.clientFormat(2, 24009, lfaSummary.getInternalDocumentId()));
				throw sqle;
			}
		}
	}
}
