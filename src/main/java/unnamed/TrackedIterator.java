/*
 * Wraps a Java iterator as a libbox network-interface or string iterator and emits trace events
 * through DnsTransport around each step. The order of constructor arguments picks the mode:
 * (service, iterator) sets mode 0 for interfaces, and (iterator, service) sets mode 1 for strings.
 * Interface mode emits events before and after each hasNext and next_2 call. String mode emits
 * only after the call, and only when the service is non-null.
 */
package unnamed;

import io.nekohasekai.libbox.NetworkInterface;
import io.nekohasekai.libbox.NetworkInterfaceIterator;
import io.nekohasekai.libbox.StringIterator;

import java.util.Iterator;
import java.util.Objects;

import ru.evvora.pros23_secure_access.Pros23VpnService;

public final class TrackedIterator implements NetworkInterfaceIterator, StringIterator {
	public final Iterator iterator;
	/**
	 * 0 for interface iteration, 1 for string iteration; hasNext branches on it.
	 */
	public final int mode;
	public final Pros23VpnService service;

	public TrackedIterator(Pros23VpnService service, Iterator iterator) {
		this.mode = 0;
		Objects.requireNonNull(iterator);
		this.service = service;
		this.iterator = iterator;
	}

	@Override
	public int len() {
		return 0;
	}

	@Override
	public final boolean hasNext() {
		switch (mode) {
			case 0: {
				Pros23VpnService pros23VpnService = this.service;
				Iterator iterator = this.iterator;
				// A fresh tracer is built for each event, and the event goes out only when
				// isEnabled is true.
				DnsTransport before = new DnsTransport(14, new DnsTransport(pros23VpnService));
				if (before.isEnabled()) {
					before.emit(TraceEventType.INTERFACE_ITERATOR_HAS_NEXT);
				}
				boolean hasNext = iterator.hasNext();
				TraceEventType eventType = hasNext ? TraceEventType.INTERFACE_ITERATOR_HAS_NEXT_TRUE : TraceEventType.INTERFACE_ITERATOR_HAS_NEXT_FALSE;
				DnsTransport after = new DnsTransport(14, new DnsTransport(pros23VpnService));
				if (after.isEnabled()) {
					after.emit(eventType);
				}

				return hasNext;
			}
			default: {
				boolean hasNext = this.iterator.hasNext();
				Pros23VpnService pros23VpnService = this.service;
				// A null service means no tracing in string mode.
				if (pros23VpnService != null) {
					TraceEventType eventType = hasNext ? TraceEventType.STRING_ITERATOR_HAS_NEXT_TRUE : TraceEventType.STRING_ITERATOR_HAS_NEXT_FALSE;
					DnsTransport trace = new DnsTransport(14, new DnsTransport(pros23VpnService));
					if (trace.isEnabled()) {
						trace.emit(eventType);
					}
				}
				return hasNext;
			}
		}
	}

	@Override
	public NetworkInterface next_2() {
		Pros23VpnService pros23VpnService = this.service;
		Iterator iterator = this.iterator;
		DnsTransport before = new DnsTransport(14, new DnsTransport(pros23VpnService));
		if (before.isEnabled()) {
			before.emit(TraceEventType.INTERFACE_ITERATOR_NEXT);
		}

		// The cast assumes the wrapped iterator yields NetworkInterface elements; next_2 is the
		// interface-mode counterpart of next.
		NetworkInterface networkInterface = (NetworkInterface) iterator.next();
		DnsTransport after = new DnsTransport(14, new DnsTransport(pros23VpnService));
		if (after.isEnabled()) {
			after.emit(TraceEventType.INTERFACE_ITERATOR_NEXT_RETURNED);
		}

		return networkInterface;
	}

	public TrackedIterator(Iterator iterator, Pros23VpnService service) {
		this.mode = 1;
		Objects.requireNonNull(iterator);
		this.iterator = iterator;
		this.service = service;
	}

	@Override
	public String next() {
		Iterator iterator = this.iterator;
		Pros23VpnService pros23VpnService = this.service;
		// The cast assumes String elements; the event is emitted only after a value is returned,
		// so an exception from the iterator emits nothing.
		String value = (String) iterator.next();
		if (pros23VpnService != null) {
			DnsTransport trace = new DnsTransport(14, new DnsTransport(pros23VpnService));
			if (trace.isEnabled()) {
				trace.emit(TraceEventType.STRING_ITERATOR_NEXT_RETURNED);
			}
		}

		return value;
	}
}
