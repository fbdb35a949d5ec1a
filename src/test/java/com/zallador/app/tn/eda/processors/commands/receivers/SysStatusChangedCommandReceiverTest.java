/*
 * Checks that SysStatusChangedCommandReceiver moves a document from its SUCCESS row to a FAILURE
 * row of tn_sf_summary on ChangedSystemStatus ABORTED, with SFPersistCommandReceiver recording
 * documents first. The cases cover an event without that element, a failed map update, a map entry
 * written meanwhile, a row left empty, and a status that arrives before the document's data.
 */
package com.zallador.app.tn.eda.processors.commands.receivers;

import static com.zallador.app.tn.eda.processors.SfChartBaseReceiver.FAILURE;
import static com.zallador.app.tn.eda.processors.SfChartBaseReceiver.SUCCESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.sql.SQLException;
import java.util.List;

import org.junit.Test;

public class SysStatusChangedCommandReceiverTest extends ChartReceiverTestBase {

    private final SysStatusChangedCommandReceiver receiver = SysStatusChangedCommandReceiver.getInstance();
    private final SFPersistCommandReceiver sf = SFPersistCommandReceiver.getInstance();
    private final String d1 = id + "D1";
    private final String d2 = id + "D2";

    @Test
    public void movesAnAbortedDocumentToAFailureRow() throws Exception {
        fire(sf, s, d1, "SystemStatus", "DONE");
        fire(sf, s, d2, "SystemStatus", "DONE");
        fire(receiver, s, d1, "ChangedSystemStatus", "ABORTED");
        // An event with no ChangedSystemStatus leaves d2 where it was.
        fire(receiver, s, d2);
        assertEquals(List.of(row(s, FAILURE, 1, d1), row(s, SUCCESS, 1, d2)), sfRows());
    }

    @Test
    public void aFailedMoveFailsTheEventAndChangesNothing() throws Exception {
        fire(sf, s, d1, "SystemStatus", "DONE");
        // The proxy rethrows the cause of a failed invoke, so this SQLException itself leaves
        // fire; d1 must still sit under SUCCESS afterwards.
        before("UPDATE tn_chart_docid_map", () -> {
            throw new SQLException("the map cannot be updated");
        });
        assertThrows(SQLException.class, () -> fire(receiver, s, d1, "ChangedSystemStatus", "ABORTED"));
        assertEquals(List.of(row(s, SUCCESS, 1, d1)), sfRows());
    }

    @Test
    public void movesADocumentThatAnotherEventMapsMeanwhile() throws Exception {
        // This query has no parameters and counts across the whole table, so the check compares
        // before and after instead of expecting zero.
        String unmapped = "SELECT COUNT(*) FROM tn_sf_summary WHERE row_id NOT IN (SELECT row_id FROM tn_chart_docid_map)";
        List<String> unmappedBefore = rows(unmapped);
        before("INSERT INTO tn_chart_docid_map", () -> fire(sf, s, d1, "SystemStatus", "DONE"));
        fire(receiver, s, d1, "ChangedSystemStatus", "ABORTED");
        assertEquals(List.of(row(s, FAILURE, 1, d1)), sfRows());
        // the status-only row made before the map entry failed is not left behind
        assertEquals(unmappedBefore, rows(unmapped));
    }

    @Test
    public void deletesTheEmptiedRowAndKeepsAnUnchangedChartStatus() throws Exception {
        fire(sf, s, d1, "SystemStatus", "DONE");
        fire(sf, s, d2, "SystemStatus", "DONE");
        fire(receiver, s, d1, "ChangedSystemStatus", "ABORTED");
        fire(receiver, s, d2, "ChangedSystemStatus", "ABORTED");
        fire(receiver, s, d2, "ChangedSystemStatus", "DONE W/ ERRORS");
        // The emptied SUCCESS row is gone. The later DONE W/ ERRORS leaves d2 under FAILURE,
        // giving one row with count 2.
        assertEquals(List.of(row(s, FAILURE, 2, d1 + "," + d2)), sfRows());
    }

    @Test
    public void keepsAStatusThatComesBeforeTheDocumentsData() throws Exception {
        String s2 = id + "S2";
        fire(receiver, s, d1, "ChangedSystemStatus", "ABORTED");
        // The status-only row has a null sender, receiver, half hour and date, printed as null.
        // sfRows finds it only through the map's doc_id, so the string is built by hand instead of
        // with row.
        assertEquals(List.of("null null null null " + FAILURE + " 1 " + d1), sfRows());
        fire(sf, s2, d1, "SystemStatus", "DONE");
        assertEquals(List.of(row(s2, FAILURE, 1, d1)), sfRows());
        // a second such document joins the filled-in row, and its status-only row goes
        fire(receiver, s, d2, "ChangedSystemStatus", "ABORTED");
        fire(sf, s2, d2, "SystemStatus", "DONE");
        assertEquals(List.of(row(s2, FAILURE, 2, d1 + "," + d2)), sfRows());
    }
}
