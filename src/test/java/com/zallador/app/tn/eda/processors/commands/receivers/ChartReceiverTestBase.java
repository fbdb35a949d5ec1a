package com.zallador.app.tn.eda.processors.commands.receivers;

import com.wm.app.tn.db.Datastore;
import com.zallador.app.tn.eda.processors.EventProcessorCommandContext;
import com.zallador.app.tn.eda.processors.IEventProcessorCommandReceiver;
import com.zallador.app.tn.policies.IInvoker;

import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.xml.sax.InputSource;

/**
 * Fires chart events as an event processor does; every id of a test starts with its own prefix.
 */
abstract class ChartReceiverTestBase {

    /** The date string the converter gives for every event. */
    static final String TIME = "2026-12-12 10:40:00";

    final String id = UUID.randomUUID().toString().replace("-", "");
    final String s = id + "S";
    final String r = id + "R";
    Connection conn;

    @Before
    public void connect() throws Exception {
        conn = Datastore.getConnection();
    }

    @After
    public void cleanUp() throws Exception {
        rows("DELETE FROM tn_sf_summary WHERE sender_id LIKE ? OR row_id IN"
                + " (SELECT row_id FROM tn_chart_docid_map WHERE doc_id LIKE ?)");
        rows("DELETE FROM tn_chart_docid_map WHERE doc_id LIKE ?");
        rows("DELETE FROM tn_lfa_summary WHERE sender_id LIKE ?");
        conn.close();
    }

    /** Fires an event of sender, receiver r and document with the given further child elements. */
    void fire(IEventProcessorCommandReceiver receiver, String sender, String doc, String... tagsAndValues)
            throws Exception {
        StringBuilder xml = new StringBuilder("<Event><SenderID>" + sender + "</SenderID><ReceiverID>" + r
                + "</ReceiverID><InternalDocumentID>" + doc + "</InternalDocumentID>");
        for (int i = 0; i < tagsAndValues.length; i += 2) {
            String tag = tagsAndValues[i];
            xml.append("<" + tag + ">" + tagsAndValues[i + 1] + "</" + tag + ">");
        }
        xml.append("</Event>");
        IInvoker converter = element -> TIME;
        EventProcessorCommandContext first = new EventProcessorCommandContext();
        first.put("elementToDatestringConverter", converter);
        EventProcessorCommandContext second = new EventProcessorCommandContext();
        second.put("connection", conn);
        second.put("element", DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml.toString()))).getDocumentElement());
        receiver.action(new EventProcessorCommandContext[] { first, second });
    }

    interface Step {
        void run() throws Exception;
    }

    /**
     * From now on the events go through a connection that takes the step once, just before it first
     * prepares a statement that starts with sql: another event that comes in between, or a failure.
     */
    void before(String sql, Step step) {
        Connection real = conn;
        AtomicBoolean taken = new AtomicBoolean();
        conn = (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class },
                (proxy, method, args) -> {
                    if (method.getName().equals("prepareStatement") && ((String) args[0]).startsWith(sql)
                            && !taken.getAndSet(true)) {
                        step.run();
                    }
                    try {
                        return method.invoke(real, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

    /** A summary row of the sender and receiver r at TIME, whose half hour is 21, then the other columns. */
    String row(String sender, Object... rest) {
        StringJoiner row = new StringJoiner(" ").add(sender).add(r).add("21").add("2026-12-12");
        for (Object value : rest) {
            row.add(String.valueOf(value));
        }
        return row.toString();
    }

    /** The success/failure rows of this test, as row(sender, status, count, documents). */
    List<String> sfRows() throws Exception {
        return rows("SELECT s.sender_id, s.receiver_id, s.half_hour, s.txn_date, s.status, s.total_count,"
                + " GROUP_CONCAT(m.doc_id ORDER BY m.doc_id) FROM tn_sf_summary s"
                + " LEFT JOIN tn_chart_docid_map m ON m.row_id = s.row_id WHERE s.sender_id LIKE ? OR s.row_id IN"
                + " (SELECT row_id FROM tn_chart_docid_map WHERE doc_id LIKE ?) GROUP BY s.row_id"
                + " ORDER BY s.status, s.sender_id");
    }

    /** Runs the statement with every parameter set to this test's id prefix; returns the rows of a query. */
    List<String> rows(String sql) throws Exception {
        List<String> rows = new ArrayList<String>();
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            for (int i = 1; i <= sql.chars().filter(c -> c == '?').count(); i++) {
                stmt.setString(i, id + "%");
            }
            if (stmt.execute()) {
                ResultSet rs = stmt.getResultSet();
                while (rs.next()) {
                    StringJoiner row = new StringJoiner(" ");
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        row.add(String.valueOf(rs.getObject(i)));
                    }
                    rows.add(row.toString());
                }
            }
        }
        return rows;
    }
}
