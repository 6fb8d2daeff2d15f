/*
 * Stand-in for the I/O helper of the com.castify.common utility library, which no package
 * registry serves. Only the members that this project calls.
 */
package com.castify.common.io;

import java.io.Closeable;
import java.io.IOException;

/**
 * Closes streams quietly.
 */
public class IoHelper {

    /**
     * @param p_Closeable stream to close; may be null
     */
    public static void close(Closeable p_Closeable) {
        if (p_Closeable == null) {
            return;
        }
        try {
            p_Closeable.close();
        } catch (IOException ex) {
            // nothing left to do with a stream that cannot be closed
        }
    }
}
