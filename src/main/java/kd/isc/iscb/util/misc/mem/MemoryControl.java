package kd.isc.iscb.util.misc.mem;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Whether the memory guards apply in the current context. The product sets its own in REF at
 * start; the default applies them always.
 */
public interface MemoryControl {

	AtomicReference<MemoryControl> REF = new AtomicReference<MemoryControl>(() -> true);

	boolean isEnabled();
}
