// Stand-in for the host server's API: space reserved for large content, kept in a temporary file.
package com.wm.util.tspace;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Reservation {
    private final File file;
    long size;

    Reservation(File file, long size) {
        this.file = file;
        this.size = size;
    }

    /** The id under which ReservationAgent.getReservation finds this reservation again. */
    public String getId() {
        return file.getPath();
    }

    /** Throws FileNotFoundException once the content is gone. */
    public InputStream getInputStream() throws IOException {
        return new FileInputStream(file);
    }

    /** Writes the content; writing past the reserved size fails. */
    public OutputStream getOutputStream() throws IOException {
        return new FilterOutputStream(new FileOutputStream(file)) {
            private long written;

            @Override
            public void write(int b) throws IOException {
                write(new byte[] { (byte) b }, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                if (written + len > size) {
                    throw new IOException("Reservation " + getId() + " is full at " + size + " bytes");
                }
                written += len;
                out.write(b, off, len);
            }
        };
    }

    /** The number of bytes written. */
    public long getUsed() {
        return file.length();
    }
}
