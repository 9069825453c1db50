/*
 * Integer consumer whose accept only reads MainActivity.NO_REQUEST into a local.
 */
package unnamed;

import java.util.function.Consumer;

import ru.evvora.pros23_secure_access.MainActivity;

public final class IntegerSink implements Consumer<Integer> {
	@Override
	public final void accept(Integer value) {
		int state = MainActivity.NO_REQUEST;
	}
}
