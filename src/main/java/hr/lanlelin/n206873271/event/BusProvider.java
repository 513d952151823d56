package hr.lanlelin.n206873271.event;

import com.squareup.otto.Bus;

/**
 * Holds the one bus that the activity, the bridge and the service share.
 */
public final class BusProvider {
	/**
	 * A plain Otto Bus requires register, unregister and post on the main thread.
	 */
	private static final Bus BUS = new Bus();

	public static Bus getInstance() {
		return BUS;
	}

	private BusProvider() {
	}
}
