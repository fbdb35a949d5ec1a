/*
 * Records a document's system-status change in the summary rows and the document-to-row map
 * reached through SfChartBaseReceiver. action skips statuses outside requiredStatusChange and
 * locks on the cache entry for the document id. A mapped document is then moved to a row for its
 * new status through readCheckUpdate. An unmapped one gets a status-only row plus its map entry. A
 * duplicate key on that insert means another event mapped the document first, so the move is
 * retried against the row it mapped.
 */
package com.zallador.app.tn.eda.processors.commands.receivers;

import com.zallador.app.tn.eda.processors.EventProcessorCommandContext;
import com.zallador.app.tn.eda.processors.IEventProcessorCommandReceiver;
import com.zallador.app.tn.eda.processors.SfChartBaseReceiver;
import com.wm.app.tn.db.Counter;
import com.wm.app.tn.db.Datastore;
import com.wm.app.tn.db.SQLStatements;
import com.wm.app.tn.db.SQLWrappers;
import com.wm.app.tn.err.SystemLog2;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;

import org.w3c.dom.Element;

/**
 * This is the system status changed Event Command Receivers implementation. Implements IEventProcessorCommandReceiver interface
 *
 */
public final class SysStatusChangedCommandReceiver extends SfChartBaseReceiver implements
		IEventProcessorCommandReceiver {

	private static final SysStatusChangedCommandReceiver instance = new SysStatusChangedCommandReceiver();

	private SysStatusChangedCommandReceiver() {}

	public static SysStatusChangedCommandReceiver getInstance() {
		return instance;
	}

	@Override
	public void action(EventProcessorCommandContext[] ctx) throws Exception {

		Element element = (Element) ctx[1].get("element");
		Connection conn = (Connection) ctx[1].get("connection");

		if (conn != null && element != null ) {

			String processingStatus = getNodeValue("ChangedSystemStatus",element);
			String internalDocumentId = getNodeValue("InternalDocumentID",element);

			// The status name is translated through processingStatusMap; only names in
			// requiredStatusChange are handled.
			if (requiredStatusChange.contains(processingStatus)) {
				try {

					// Keyed by internal document id, so the map lookup and writes for one document
					// run one at a time within this process.
					Object monitor = spCache.get(internalDocumentId);
					synchronized (monitor) {

						// An empty row id means the document has no map entry yet.
						String rowId = getRowIdFromMap(conn, internalDocumentId);

						if (!rowId.isEmpty()) {

							readCheckUpdate(conn, rowId, processingStatusMap.get(processingStatus), internalDocumentId);
						} else {
							try {
								insertSFTransactionAndMap(conn, processingStatusMap.get(processingStatus), internalDocumentId);
							} catch(SQLIntegrityConstraintViolationException inte) {
								SystemLog2.log(1, " \n" + SystemLog2.getStackTrace(inte) + " \n ");
								// Another event mapped the document meanwhile, so the retry reads the
								// row id it mapped.
								readCheckUpdate(conn, getRowIdFromMap(conn, internalDocumentId), processingStatusMap.get(processingStatus), internalDocumentId);

							}
						}
					} 
					// 24006 is logged once the locked work completes, and 24007 is logged before
					// an SQL failure is rethrown.
					SystemLog2.log(4,SystemLog2.clientFormat(2, 24006, internalDocumentId));
				} catch(SQLException sqle) {
					SystemLog2.log(1, "\n" + SystemLog2.getStackTrace(sqle) + " \n ");
					SystemLog2.log(4,SystemLog2.clientFormat(2, 24007, internalDocumentId));
					throw sqle;
				}
			}
		}
	}

	/**
	 * Moves the document from rowId to a row for status. Nothing happens if the row is missing or
	 * already has that status. A row that isSummaryNull reports as empty only has its status
	 * rewritten. Otherwise the counts shift between rows inside one transaction.
	 */
	private void readCheckUpdate(Connection conn, String rowId, Integer status, String docId) throws SQLException {

		PreparedStatement stmt = null;
		try {

			SFSummaryData sfSummaryData = getSfSummaryDataById(conn, rowId);
			if(sfSummaryData != null && !status.equals(sfSummaryData.getProcessingstatus())) {
				//a summary row without data only needs its status updated
				if(isSummaryNull(sfSummaryData)) {
					updateStatusByrowId(conn, status, rowId);
				} else {

					// With auto-commit off, the new-row step, the remap and the old-row step
					// commit or roll back together, so a failure leaves neither row changed.
					conn.setAutoCommit(false);
					try {
						sfSummaryData.setProcessingstatus(status);
						sfSummaryData.setInternalDocumentId(docId);
						// The summary now carries the new status, so getRowPresent looks for a row
						// with the same data under it. If one is found, increaseCount runs on it
						// and the map points there; otherwise a new row is inserted and mapped.
						String newStatusRowId = getRowPresent(conn, sfSummaryData);
						if(!newStatusRowId.isEmpty()) {
							increaseCount(conn, newStatusRowId);
							updateMapTable(conn, newStatusRowId, docId);
						} else {
							String newRowId = insertSFTransaction(conn, sfSummaryData, status);
							updateMapTable(conn, newRowId, docId);
						}
						// An old row whose total count is exactly 1 is deleted; any other count,
						// null included, goes to decreaseCount.
						if(sfSummaryData.getTotalCount() != null && sfSummaryData.getTotalCount().equals(1)) {
							deleteFromSfTransaction(conn, rowId);
						} else {
							decreaseCount(conn, rowId);
						}
						conn.commit();
					} catch(Exception e) {
						conn.rollback();
						throw e;
					} finally {
						// Auto-commit is restored whether the transaction committed or rolled
						// back.
						conn.setAutoCommit(true);
					}
				}
			}
		} catch (SQLException sqle) {
			Datastore.handleSQLException(conn, sqle);
			throw sqle;
		} finally {
			SQLStatements.releaseStatement(stmt);
		}

	}

	private void updateStatusByrowId(Connection conn, Integer status, String rowId) throws SQLException {

		PreparedStatement stmt = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, "update.status.sfsummaryData.byrowid");
			SQLWrappers.setInteger(stmt, 1, status);
			SQLWrappers.setString(stmt, 2, rowId);
			stmt.executeUpdate();
		} catch (SQLException sqle) {
			Datastore.handleSQLException(conn, sqle);
			throw sqle;
		} finally {
			SQLStatements.releaseStatement(stmt);
		}
	}

	/**
	 * Binds only the row id; the named statement decides how the count changes.
	 */
	private void increaseCount(Connection conn, String rowId) throws SQLException {

		PreparedStatement stmt = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, "update.plus.sfsummaryData");
			SQLWrappers.setString(stmt, 1, rowId);
			stmt.executeUpdate();
		} catch (SQLException sqle) {
			Datastore.handleSQLException(conn, sqle);
			throw sqle;
		} finally {
			SQLStatements.releaseStatement(stmt);
		}
	}

	private void decreaseCount(Connection conn, String rowId) throws SQLException {

		PreparedStatement stmt = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, "update.minus.sfsummaryData");
			SQLWrappers.setString(stmt, 1, rowId);
			stmt.executeUpdate();
		} catch (SQLException sqle) {
			Datastore.handleSQLException(conn, sqle);
			throw sqle;
		} finally {
			SQLStatements.releaseStatement(stmt);
		}
	}


	/**
	 * Inserts a full summary row under a fresh Counter id with the given status and returns that
	 * id for the map update. Integrity violations skip handleSQLException.
	 */
	private String insertSFTransaction(Connection conn, SFSummaryData sfSummaryData, Integer status) throws SQLException {

		PreparedStatement stmt = null;
		String newRowId = null;
		stmt = SQLStatements.prepareStatement(conn, "insert.sfsummaryData");
		try {

			newRowId = Counter.next();
			SQLWrappers.setString(stmt, 1, newRowId);
			SQLWrappers.setString(stmt, 2, sfSummaryData.getSenderId());
			SQLWrappers.setString(stmt, 3, sfSummaryData.getReceiverId());
			SQLWrappers.setInteger(stmt, 4, status);
			SQLWrappers.setInteger(stmt, 5, sfSummaryData.getHalfHour());
			stmt.setDate(6, sfSummaryData.getTransactionDate());
			stmt.executeUpdate();

		}catch (SQLIntegrityConstraintViolationException e) {
			throw e;
		}
		catch (SQLException sqle) {
			Datastore.handleSQLException(conn, sqle);
			throw sqle;
		} finally {
			SQLStatements.releaseStatement(stmt);
		}
		return newRowId;
	}


	/**
	 * Inserts a status-only row, with sender, receiver, half-hour and date all null, under a fresh
	 * Counter id, then maps docId to it.
	 */
	private String insertSFTransactionAndMap(Connection conn, Integer status,
			String docId) throws SQLException {

		PreparedStatement stmt = null;
		String newRowId = null;
		stmt = SQLStatements.prepareStatement(conn, "insert.status.sfsummaryData");
		try {
			newRowId = Counter.next();
			SQLWrappers.setString(stmt, 1, newRowId);
			SQLWrappers.setString(stmt, 2, null);
			SQLWrappers.setString(stmt, 3, null);
			SQLWrappers.setInteger(stmt, 4, status);
			SQLWrappers.setInteger(stmt, 5, null);
			stmt.setDate(6, null);
			stmt.executeUpdate();
			insertIntoChartDocIdMap(conn,newRowId , docId);
		}catch (SQLIntegrityConstraintViolationException e) {
			// the document is mapped already, so the status row made above is not kept
			deleteFromSfTransaction(conn, newRowId);
			// Rethrown so action can reread the map and retry through readCheckUpdate.
			throw e;
		} catch (SQLException sqle) {
			Datastore.handleSQLException(conn, sqle);
			throw sqle;
		} finally {
			SQLStatements.releaseStatement(stmt);
		}
		return newRowId;
	}
}
