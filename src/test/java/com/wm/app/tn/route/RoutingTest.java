package com.wm.app.tn.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import com.wm.app.tn.err.SystemLog2;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;

public class RoutingTest {

    @Test
    public void getUniqueAndStatusList() throws Exception {
        assertEquals(RoutingConstants.PRIMARY_HTTP, RoutingConstants.getUnique("primary http"));
        assertEquals(RoutingConstants.UNQ_DOCID, RoutingConstants.getUnique("Native ID only"));
        assertEquals(RoutingConstants.DONT_CARE, RoutingConstants.getUnique("no such value"));
        assertEquals(RoutingConstants.DONT_CARE, RoutingConstants.getUnique(null));

        Set<Object> statuses = new HashSet<>();
        for (Field f : RoutingConstants.class.getFields()) {
            if (f.getName().startsWith("STAT_")) {
                statuses.add(f.get(null));
            }
        }
        assertEquals(17, statuses.size());
        assertEquals(statuses, RoutingConstants.getRoutingStatusList());
    }

    @Test
    public void integrationDetails() {
        IntegrationDetails details = new IntegrationDetails("https://partner.example/in", "alice", "s3cret", "sync");
        assertSame(details, IntegrationDetails.create(new RoutingRule(details)));

        String nl = System.lineSeparator();
        String format = "%-" + IntegrationDetails.FIXED_DISPLAY_LENGTH + "s%s" + nl;
        String indent = "                ";
        String expected = String.format(format, indent + SystemLog2.clientFormat(1, 7062), details.getUrl())
                + String.format(format, indent + SystemLog2.clientFormat(1, 7063), details.getUsername())
                + String.format(format, indent + SystemLog2.clientFormat(1, 7065), details.getMode());
        assertEquals(expected, details.toString());
        assertFalse(details.toString().contains("s3cret"));
    }
}
