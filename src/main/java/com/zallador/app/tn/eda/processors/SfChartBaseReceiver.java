package com.zallador.app.tn.eda.processors;

import com.wm.app.tn.cache.TNCacheService;
import com.wm.app.tn.cache.impl.EhCacheManager;
import com.wm.app.tn.db.Datastore;
import com.wm.app.tn.db.SQLStatements;
import com.wm.app.tn.db.SQLWrappers;
import com.wm.app.tn.route.RoutingConstants;

import java.lang.ref.WeakReference;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.constructs.blocking.SelfPopulatingCache;

/**
 * Base of the receivers that keep the success/failure chart: a summary row counts the documents of
 * one sender, receiver, chart status, date and half hour, and a map ties each document to its row.
 * A status-changed event that comes before a document's data makes a row with only the status set
 * (its data null), which the data event later fills in.
 */
public abstract class SfChartBaseReceiver extends AbstractBaseCommandReceiver {

	/**
	 * Stored as the chart status of a summary row.
	 */
	public static final int SUCCESS = 1;
	public static final int FAILURE = 0;

	/**
	 * The chart status of each system status that the chart counts.
	 */
	protected static final Map<String, Integer> processingStatusMap = new HashMap<>(Map.of(
			RoutingConstants.STAT_DONE, SUCCESS,
			RoutingConstants.STAT_DONE_ERR, FAILURE,
			RoutingConstants.STAT_ABORTED, FAILURE));

	/**
	 * keySet is a live view, so a status added to processingStatusMap also appears here.
	 */
	protected static final Set<String> requiredStatusChange = processingStatusMap.keySet();

	/**
	 * Hands out one lock object per document id; shared by all the receivers of this chart.
	 */
	protected static final Ehcache spCache = createLockCache("PopulateSFSummaryDataCache");

	private static Ehcache createLockCache(String cacheName) {
		// The cast fails with ClassCastException if the cache service uses another cache manager.
		CacheManager manager = ((EhCacheManager) TNCacheService.getInstance().getCacheManager()).getNativeCacheManager();
		// Size 0 means no limit and nothing overflows to disk. An entry expires 60 seconds after
		// it is made even though its idle limit is 30 minutes, as the shorter limit applies.
		// Adding the same name twice throws ObjectExistsException, so this runs once, in static
		// init.
		manager.addCache(new Cache(cacheName, 0, false, false, 60, 60 * 30));
		// The value for a document id is made on its first get. SelfPopulatingCache blocks other
		// getters of that key until it exists, so they all receive the same element.
		return new SelfPopulatingCache(manager.getCache(cacheName), key -> new WeakReference<Object>(new Object()));
	}

	/**
	 * One summary row, or the data of one document's event.
	 */
	protected static final class SFSummaryData {
		private final String senderId;
		private final String receiverId;
		/**
		 * Only the status and the document id can change after the row is built.
		 */
		private Integer processingstatus;
		private String internalDocumentId;
		private final Integer halfHour;
		private final Date transactionDate;
		private final Integer totalCount;

		public SFSummaryData(String senderId, String receiverId, Integer processingstatus, String internalDocumentId,
				Integer halfHour, Date transactionDate, Integer totalCount) {
			this.senderId = senderId;
			this.receiverId = receiverId;
			this.processingstatus = processingstatus;
			this.internalDocumentId = internalDocumentId;
			this.halfHour = halfHour;
			this.transactionDate = transactionDate;
			this.totalCount = totalCount;
		}

		public String getSenderId() {
			return senderId;
		}

		public String getReceiverId() {
			return receiverId;
		}

		public Integer getProcessingstatus() {
			return processingstatus;
		}

		public void setProcessingstatus(Integer processingstatus) {
			this.processingstatus = processingstatus;
		}

		public String getInternalDocumentId() {
			return internalDocumentId;
		}

		public void setInternalDocumentId(String internalDocumentId) {
			this.internalDocumentId = internalDocumentId;
		}

		public Integer getHalfHour() {
			return halfHour;
		}

		public Date getTransactionDate() {
			return transactionDate;
		}

		public Integer getTotalCount() {
			return totalCount;
		}
	}

	/**
	 * Returns the id of the summary row the document is counted in, or "" when it is in none.
	 */
	protected String getRowIdFromMap(Connection conn, String docId) throws SQLException {
		// Gives "" rather than null when the document has no map row.
		return queryRowId(conn, "select.rowid.chartdocidmap", docId);
	}

	/**
	 * Returns the summary row of the id, or null when there is none.
	 */
	protected SFSummaryData getSfSummaryDataById(Connection conn, String rowId) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = prepare(conn, "select.sfsummaryData.byrowid", rowId);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}
			// getInt reads a NULL status or count as 0, the same as FAILURE. getObject keeps a
			// NULL half hour as null. The document id is not in the row and stays null.
			return new SFSummaryData(rs.getString(1), rs.getString(2), rs.getInt(3), null,
					rs.getObject(4, Integer.class), rs.getDate(5), rs.getInt(6));
		} catch (SQLException sqle) {
			// The datastore's handler sees the error first, then it is rethrown unchanged.
			Datastore.handleSQLException(conn, sqle);
			throw sqle;
		} finally {
			// Released in finally, so a failed query still frees the result set and the statement.
			SQLWrappers.close(rs);
			SQLStatements.releaseStatement(stmt);
		}
	}

	/**
	 * True for a row made by a status-changed event, whose data is not known yet.
	 */
	protected boolean isSummaryNull(SFSummaryData summaryData) {
		// Only the four data fields are tested, because such a row has its status set.
		return summaryData.getSenderId() == null && summaryData.getReceiverId() == null
				&& summaryData.getHalfHour() == null && summaryData.getTransactionDate() == null;
	}

	/**
	 * Returns the id of the summary row with the same sender, receiver, status, half hour and
	 * date, or "" when there is none.
	 */
	protected String getRowPresent(Connection conn, SFSummaryData sfSummaryData) throws SQLException {
		return queryRowId(conn, "select.rowid.sfsummaryData", sfSummaryData.getSenderId(), sfSummaryData.getReceiverId(),
				sfSummaryData.getProcessingstatus(), sfSummaryData.getHalfHour(), sfSummaryData.getTransactionDate());
	}

	protected void updateMapTable(Connection conn, String rowId, String docId) throws SQLException {
		executeUpdate(conn, "update.chartdocidmap", rowId, docId);
	}

	protected void deleteFromSfTransaction(Connection conn, String rowId) throws SQLException {
		executeUpdate(conn, "delete.sfsummaryData", rowId);
	}

	protected void insertIntoChartDocIdMap(Connection conn, String rowId, String docId) throws SQLException {
		executeUpdate(conn, "insert.chartdocidmap", rowId, docId);
	}

	private String queryRowId(Connection conn, String statement, Object... params) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = prepare(conn, statement, params);
			rs = stmt.executeQuery();
			// Only the first column of the first row is read; further matches are ignored. A NULL
			// id column gives null.
			return rs.next() ? rs.getString(1) : "";
		} catch (SQLException sqle) {
			Datastore.handleSQLException(conn, sqle);
			throw sqle;
		} finally {
			SQLWrappers.close(rs);
			SQLStatements.releaseStatement(stmt);
		}
	}

	/**
	 * Takes only strings; queryRowId takes Object so it can bind the Integer status and the Date.
	 */
	private void executeUpdate(Connection conn, String statement, String... params) throws SQLException {
		PreparedStatement stmt = null;
		try {
			// The cast passes the String array as the varargs array itself, one parameter per
			// element.
			stmt = prepare(conn, statement, (Object[]) params);
			stmt.executeUpdate();
		} catch (SQLException sqle) {
			Datastore.handleSQLException(conn, sqle);
			throw sqle;
		} finally {
			SQLStatements.releaseStatement(stmt);
		}
	}

	private PreparedStatement prepare(Connection conn, String statement, Object... params) throws SQLException {
		// Takes the name of a statement, not SQL text.
		PreparedStatement stmt = SQLStatements.prepareStatement(conn, statement);
		for (int i = 0; i < params.length; i++) {
			// Placeholders count from 1, so params[0] binds the first one; the order must match
			// the named statement.
			stmt.setObject(i + 1, params[i]);
		}
		return stmt;
	}
}
