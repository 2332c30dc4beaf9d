package kd.isc.iscb.util.io;

import java.io.InputStream;

/**
 * Base of the streams that read an attachment from a connected system.
 */
public abstract class AbstractInputStream extends InputStream {
}
