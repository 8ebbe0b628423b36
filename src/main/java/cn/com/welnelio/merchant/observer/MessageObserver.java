package cn.com.welnelio.merchant.observer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import android.os.Handler;
import android.os.Looper;

/**
 * Process-wide registry of observers, each registered for one action. Notifications may come
 * from any thread (the chat connection) and are delivered on the main thread.
 */
public class MessageObserver implements IObserver {
	private static MessageObserver instance;

	/**
	 * LinkedHashMap keeps registration order, so observers of one action are notified in that
	 * order; re-registering an observer keeps its place.
	 */
	private final Map<Observer, ObserverFilter> observers = new LinkedHashMap<Observer, ObserverFilter>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	public static synchronized MessageObserver getInstance() {
		if (instance == null) {
			instance = new MessageObserver();
		}
		return instance;
	}

	@Override
	public synchronized void registerObserver(Observer observer, ObserverFilter filter) {
		observers.put(observer, filter);
	}

	/** Registers the observer in place of any observer already registered for the same action. */
	@Override
	public synchronized void registerSingleObserver(Observer observer, ObserverFilter filter) {
		// Matches by action through ObserverFilter.equals, so any instance with the same action
		// counts.
		Iterator<ObserverFilter> it = observers.values().iterator();
		while (it.hasNext()) {
			if (it.next().equals(filter)) {
				it.remove();
			}
		}
		observers.put(observer, filter);
	}

	@Override
	public synchronized void unregisterObserver(Observer observer) {
		observers.remove(observer);
	}

	@Override
	public synchronized void unregisterAllObserver() {
		observers.clear();
	}

	/** Posts messageObj to every observer registered for filter's action. */
	@Override
	public void notifyDataChanged(final Object messageObj, final ObserverFilter filter) {
		// The observer list is read when the runnable runs, so registrations changed after the
		// notify call are honoured.
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Targets are copied under the lock and called outside it, so notifyChanged can
				// register or unregister without a ConcurrentModificationException.
				ArrayList<Observer> targets = new ArrayList<Observer>();
				synchronized (MessageObserver.this) {
					for (Map.Entry<Observer, ObserverFilter> entry : observers.entrySet()) {
						if (entry.getValue().equals(filter)) {
							targets.add(entry.getKey());
						}
					}
				}
				for (Observer observer : targets) {
					observer.notifyChanged(messageObj);
				}
			}
		});
	}
}
