package com.zallador.app.tn.eda.processors.commands.receivers;

import com.zallador.app.tn.eda.processors.EventProcessorCommandContext;
import com.zallador.app.tn.eda.processors.IEventProcessorCommandReceiver;
import com.zallador.app.tn.eda.processors.SfChartBaseReceiver;
import com.zallador.app.tn.policies.IInvoker;
import com.wm.app.tn.data.TuplePair;
import com.wm.app.tn.db.Counter;
import com.wm.app.tn.db.Datastore;
import com.wm.app.tn.db.SQLStatements;
import com.wm.app.tn.db.SQLWrappers;
import com.wm.app.tn.err.SystemLog2;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;

import org.w3c.dom.Element;

/**
 * This is SF Event persist Command Receivers implementation. Implements IEventProcessorCommandReceiver interface
 *
 */
public final class SFPersistCommandReceiver extends SfChartBaseReceiver
implements IEventProcessorCommandReceiver {

	private static final SFPersistCommandReceiver instance = new SFPersistCommandReceiver();

	private SFPersistCommandReceiver() {}

	public static SFPersistCommandReceiver getInstance() {
		return instance;
	}


	@Override
	public void action(EventProcessorCommandContext[] ctx) throws Exception {

		Connection conn = (Connection) ctx[1].get("connection");
		Element element = (Element) ctx[1].get("element");


		if (conn != null && element != null) {

			String processingStatus = getNodeValue("SystemStatus", element);
			String senderId = getNodeValue("SenderID", element);
			String receiverId = getNodeValue("ReceiverID", element);
			String internalDocumentId = getNodeValue("InternalDocumentID",element);
			TuplePair<Date, Integer> dhtuple = getDateAndHalfhour((String) ((IInvoker) ctx[0].get("elementToDatestringConverter")).invoke(element));
			Integer status = processingStatusMap.get(processingStatus);

			boolean sysStsChangedEvntCame = false;
			boolean skipProcessing = false;

			if (requiredStatusChange.contains(processingStatus)) {
				try {

					// Locks per internal document id so concurrent events for one document update
					// its map row in order.
					Object monitor = spCache.get(internalDocumentId);

					synchronized (monitor) {

						String rowId = getRowIdFromMap(conn, internalDocumentId);

						if (!rowId.isEmpty()) {

							SFSummaryData summaryData = getSfSummaryDataById(conn, rowId);

							// Per SfChartBaseReceiver, a row with its data still null was created
							// by an earlier status-changed event; its status is reused here and
							// the row is filled in rather than duplicated.
							if(isSummaryNull(summaryData)) {
								status = summaryData.getProcessingstatus();
								sysStsChangedEvntCame = true;
							} else {
								// A row that already holds data was written before, so this event
								// is not applied again.
								skipProcessing = true;
							}
						}

						//skipping doDbAction if processing summary already exists
						if(!skipProcessing) {

							SFSummaryData sfSummaryData = new SFSummaryData(
									senderId, receiverId, status, internalDocumentId,
									dhtuple.getSecond(), dhtuple.getFirst(), null);
							try {
								doDbAction(conn, sfSummaryData, rowId, sysStsChangedEvntCame);
							} catch(SQLIntegrityConstraintViolationException inte) {
								// On a duplicate key another event made the row or the map entry
								// meanwhile, so the map is read again: a status-only row is filled in
								// as above, and a row that holds data already is not applied again.
								SystemLog2.log(1, "\n" + SystemLog2.getStackTrace(inte) + " \n");
								//retry against what the other event made
								rowId = getRowIdFromMap(conn, internalDocumentId);
								SFSummaryData mapped = rowId.isEmpty() ? null : getSfSummaryDataById(conn, rowId);
								if (rowId.isEmpty() || isSummaryNull(mapped)) {
									// a status-only row keeps its status, as above
									if (mapped != null)
										sfSummaryData.setProcessingstatus(mapped.getProcessingstatus());
									doDbAction(conn, sfSummaryData, rowId, !rowId.isEmpty());
								}
							}
						}
					} 
				} catch (SQLException sqle) {
					SystemLog2.log(1, "\n" + SystemLog2.getStackTrace(sqle) + " \n");
					SystemLog2.log(4,SystemLog2.clientFormat(2, 24005, internalDocumentId));
					throw sqle;
				} 
			}
		}
	}

	/**
	 * existingRowId is empty when the document has no map entry; it is only used when
	 * sysStsChangedEvntCame is true.
	 */
	private void doDbAction(Connection conn, SFSummaryData sfSummaryData, String existingRowId, boolean sysStsChangedEvntCame) throws SQLException {
		//Find out whether Summary data present yes or no
		String newRowId = getRowPresent(conn, sfSummaryData);
		//If Summary data present, update it and point the map table to newRowId
		if (!newRowId.isEmpty()) {
			// The document moves from its status-only row to the matching data row, and the now
			// unused status-only row is removed.
			if (sysStsChangedEvntCame) {
				updateTxnSummary(conn, sfSummaryData);
				updateMapTable(conn, newRowId, sfSummaryData.getInternalDocumentId());
				deleteFromSfTransaction(conn, existingRowId);
			} else {
				// the map entry comes first, so a document mapped meanwhile is not counted here
				insertIntoChartDocIdMap(conn, newRowId, sfSummaryData.getInternalDocumentId());
				updateTxnSummary(conn, sfSummaryData);
			}
			//if no such Row present then find out sysStsChangedEvnt
		} else if (sysStsChangedEvntCame) {

			//this is update on existing status row
			updateTxnSummaryByrowId(conn, sfSummaryData, existingRowId);
		} else {
			//this is insert on new SFTransaction row
			insertTxnSummaryAndUpdateMap(conn, sfSummaryData);
		}
	}


	private void insertTxnSummaryAndUpdateMap(Connection conn, SFSummaryData sfSummaryData) throws SQLException {

		PreparedStatement stmt = null;
		String id = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, "insert.sfsummaryData");
			// The new row id comes from Counter and is also the key written into the document map.
			id = Counter.next();
			SQLWrappers.setString(stmt, 1, id);
			SQLWrappers.setString(stmt, 2, sfSummaryData.getSenderId());
			SQLWrappers.setString(stmt, 3, sfSummaryData.getReceiverId());
			SQLWrappers.setInteger(stmt, 4, sfSummaryData.getProcessingstatus());
			SQLWrappers.setInteger(stmt, 5, sfSummaryData.getHalfHour());
			stmt.setDate(6, sfSummaryData.getTransactionDate());
			stmt.executeUpdate();
			insertIntoChartDocIdMap(conn,id , sfSummaryData.getInternalDocumentId());
		}catch (SQLIntegrityConstraintViolationException e){ 
			//a row made above for an already mapped document is not kept; the caller handles the rest
			deleteFromSfTransaction(conn, id);
			throw e;
		} catch (SQLException sqle) {
			Datastore.handleSQLException(conn, sqle);
			throw sqle;
		} finally {
			SQLStatements.releaseStatement(stmt);
		}
	}

	private void updateTxnSummary(Connection conn, SFSummaryData sfSummaryData) throws SQLException {

		PreparedStatement stmt = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, "update.sfsummaryData");
			SQLWrappers.setString(stmt, 1, sfSummaryData.getSenderId());
			SQLWrappers.setString(stmt, 2, sfSummaryData.getReceiverId());
			SQLWrappers.setInteger(stmt, 3, sfSummaryData.getProcessingstatus());
			SQLWrappers.setInteger(stmt, 4, sfSummaryData.getHalfHour());
			stmt.setDate(5, sfSummaryData.getTransactionDate());
			stmt.executeUpdate();
		} catch (SQLException sqle) {
			Datastore.handleSQLException(conn, sqle);
			throw sqle;
		} finally {
			SQLStatements.releaseStatement(stmt);
		}
	}

	private void updateTxnSummaryByrowId(Connection conn, SFSummaryData sfSummaryData, String rowId) throws SQLException {

		PreparedStatement stmt = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, "update.sfsummaryData.byrowid");
			SQLWrappers.setString(stmt, 1, sfSummaryData.getSenderId());
			SQLWrappers.setString(stmt, 2, sfSummaryData.getReceiverId());
			SQLWrappers.setInteger(stmt, 3, sfSummaryData.getHalfHour());
			stmt.setDate(4, sfSummaryData.getTransactionDate());
			SQLWrappers.setString(stmt, 5, rowId);
			stmt.executeUpdate();
		} catch (SQLException sqle) {
			Datastore.handleSQLException(conn, sqle);
			throw sqle;
		} finally {
			SQLStatements.releaseStatement(stmt);
		}
	}

}
