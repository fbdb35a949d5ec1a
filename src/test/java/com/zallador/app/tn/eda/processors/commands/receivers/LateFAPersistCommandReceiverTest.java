/*
 * Checks that LateFAPersistCommandReceiver counts, per sender, receiver and half hour in
 * tn_lfa_summary, the events whose Attribute has the id LATE_FA and the value Y. Events go through
 * fire of ChartReceiverTestBase.
 */
package com.zallador.app.tn.eda.processors.commands.receivers;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class LateFAPersistCommandReceiverTest extends ChartReceiverTestBase {

    private static final String LATE_FA = "EDILateFA---------------";

    private final LateFAPersistCommandReceiver receiver = LateFAPersistCommandReceiver.getInstance();

    @Test
    public void countsALateFA() throws Exception {
        fire(receiver, s, id + "D1", "Attribute", attribute(LATE_FA, "Y"));
        // row(s, 1) gives the sender, r, half hour 21, the date and total_count 1, the five
        // columns lfaRows selects.
        assertEquals(List.of(row(s, 1)), lfaRows());
    }

    @Test
    public void countsOnlyLateFAAttributesWithValueY() throws Exception {
        fire(receiver, s, id + "D1", "Attribute", attribute(LATE_FA, "Y"));
        fire(receiver, s, id + "D2", "Attribute", attribute(LATE_FA, "Y"));
        fire(receiver, s, id + "D3", "Attribute", attribute(LATE_FA, "N"));
        fire(receiver, s, id + "D4", "Attribute", attribute("EDIOtherAttribute-------", "Y"));
        // The value N and the other attribute id don't count, leaving a total of 2.
        assertEquals(List.of(row(s, 2)), lfaRows());
    }

    /**
     * Returns the inner content of one Attribute element; fire wraps it in Attribute tags.
     */
    private static String attribute(String attributeId, String value) {
        return "<Id>" + attributeId + "</Id><Value>" + value + "</Value>";
    }

    private List<String> lfaRows() throws Exception {
        return rows("SELECT sender_id, receiver_id, half_hour, txn_date, total_count FROM tn_lfa_summary"
                + " WHERE sender_id LIKE ?");
    }
}
