// Stand-in for the host server's API: hands out reservations as temporary files.
package com.wm.util.tspace;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ReservationAgent {
    private static final ReservationAgent agent = new ReservationAgent();
    private final Map<String, Reservation> reservations = new ConcurrentHashMap<String, Reservation>();

    public static ReservationAgent current() {
        return agent;
    }

    public Reservation createReservation(long size) throws ReservationException {
        try {
            File f = File.createTempFile("tspace", ".res");
            f.deleteOnExit();
            Reservation r = new Reservation(f, size);
            reservations.put(r.getId(), r);
            return r;
        } catch (IOException e) {
            throw new ReservationException("Cannot reserve " + size + " bytes", e);
        }
    }

    public void resizeReservation(Reservation r, long size) throws ReservationException {
        if (size < r.getUsed()) {
            throw new ReservationException("Reservation " + r.getId() + " holds more than " + size + " bytes", null);
        }
        r.size = size;
    }

    /** The reservation with this id, or null. */
    public Reservation getReservation(String id) {
        return reservations.get(id);
    }
}
