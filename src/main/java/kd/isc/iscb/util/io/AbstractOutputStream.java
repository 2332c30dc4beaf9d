package kd.isc.iscb.util.io;

import java.io.OutputStream;

/**
 * Base of the streams that write an attachment into a connected system.
 */
public abstract class AbstractOutputStream extends OutputStream {
}
