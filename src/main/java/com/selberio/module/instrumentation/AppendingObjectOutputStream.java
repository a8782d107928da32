package com.selberio.module.instrumentation;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Appends to a file that already starts with a stream header. A reset marker takes the place of
 * the header, so one ObjectInputStream reads the whole file back and drops the handles of the
 * earlier chunk.
 */
public class AppendingObjectOutputStream extends ObjectOutputStream {

    public AppendingObjectOutputStream(OutputStream out) throws IOException {
        super(out);
    }

    /**
     * Called by the constructor in place of writing the magic and version.
     */
    @Override
    protected void writeStreamHeader() throws IOException {
        // A second header in mid-file would make ObjectInputStream fail; the reset marker reads
        // back without error.
        reset();
    }
}
