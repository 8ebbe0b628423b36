/*
 * Declares how observers are registered (optionally as a single observer) with an ObserverFilter,
 * how they are removed, and how a message is sent to them through a filter.
 */
package cn.com.welnelio.merchant.observer;

public interface IObserver {
	void registerObserver(Observer observer, ObserverFilter filter);

	void registerSingleObserver(Observer observer, ObserverFilter filter);

	void unregisterObserver(Observer observer);

	void unregisterAllObserver();

	void notifyDataChanged(Object messageObj, ObserverFilter filter);
}
