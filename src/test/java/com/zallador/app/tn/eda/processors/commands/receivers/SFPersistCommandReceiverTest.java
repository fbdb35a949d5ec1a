/*
 * Checks that SFPersistCommandReceiver puts each document with SystemStatus DONE in a SUCCESS row
 * of tn_sf_summary and maps it in tn_chart_docid_map. It also checks that a document counts once
 * even when another event writes the row or map entry meanwhile. before in ChartReceiverTestBase
 * stages those races.
 */
package com.zallador.app.tn.eda.processors.commands.receivers;

import static com.zallador.app.tn.eda.processors.SfChartBaseReceiver.FAILURE;
import static com.zallador.app.tn.eda.processors.SfChartBaseReceiver.SUCCESS;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class SFPersistCommandReceiverTest extends ChartReceiverTestBase {

    private final SFPersistCommandReceiver receiver = SFPersistCommandReceiver.getInstance();

    @Test
    public void countsADoneDocumentInASuccessRow() throws Exception {
        fire(receiver, s, id + "D1", "SystemStatus", "DONE");
        assertEquals(List.of(row(s, SUCCESS, 1, id + "D1")), sfRows());
    }

    @Test
    public void countsEachDocumentOnceAndOnlyInCountedStatuses() throws Exception {
        fire(receiver, s, id + "D1", "SystemStatus", "DONE");
        fire(receiver, s, id + "D2", "SystemStatus", "DONE");
        fire(receiver, s, id + "D1", "SystemStatus", "DONE");
        fire(receiver, s, id + "D3", "SystemStatus", "NEW");
        fire(receiver, s, id + "D4");
        // D1 fired twice counts once, while NEW and a missing status count not at all, so the row
        // holds 2.
        assertEquals(List.of(row(s, SUCCESS, 2, id + "D1," + id + "D2")), sfRows());
    }

    @Test
    public void countsADocumentOnceWhenAnotherEventMakesItsRowOrMapEntryMeanwhile() throws Exception {
        // another document's event makes the summary row first
        before("INSERT INTO tn_sf_summary", () -> fire(receiver, s, id + "D2", "SystemStatus", "DONE"));
        // The nested D2 event runs through the same proxy. Its step is already marked taken, so it
        // does not fire again.
        fire(receiver, s, id + "D1", "SystemStatus", "DONE");
        // a status-changed event maps the document first; its status is kept, as when it came before
        String s2 = id + "S2";
        fire(receiver, s2, id + "D4", "SystemStatus", "DONE");
        // before wraps the current connection, already the first proxy with its step spent, so
        // only this new step can run.
        before("INSERT INTO tn_chart_docid_map", () -> fire(SysStatusChangedCommandReceiver.getInstance(), s2,
                id + "D3", "ChangedSystemStatus", "ABORTED"));
        fire(receiver, s2, id + "D3", "SystemStatus", "DONE");
        assertEquals(List.of(row(s2, FAILURE, 1, id + "D3"), row(s, SUCCESS, 2, id + "D1," + id + "D2"),
                row(s2, SUCCESS, 1, id + "D4")), sfRows());
    }
}
