package hr.lanlelin.n206873271.event;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

/**
 * Hands every post to the wrapped bus on the main thread, so player and proxy threads may post.
 */
public class MainThreadBus extends Bus {
	private final Bus bus;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public MainThreadBus(Bus bus) {
		this.bus = bus;
	}

	@Override
	public void register(Object object) {
		bus.register(object);
	}

	@Override
	public void unregister(Object object) {
		bus.unregister(object);
	}

	@Override
	public void post(Object event) {
		// On the main thread the post is delivered before this returns; from other threads it is
		// queued and delivered later.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			bus.post(event);
		}
		else {
			handler.post(() -> bus.post(event));
		}
	}
}
