package cn.com.welnelio.merchant.observer;

/**
 * Action name selecting which observers receive a notification. Filters are equal when their
 * actions are equal, so a new instance can be created at every call.
 */
public class ObserverFilter {
	private String action;

	public ObserverFilter(String action) {
		this.action = action;
	}

	public String getAction() {
		return action;
	}

	@Override
	public boolean equals(Object o) {
		// Also false for null.
		if (!(o instanceof ObserverFilter)) {
			return false;
		}
		String other = ((ObserverFilter) o).action;
		return action == null ? other == null : action.equals(other);
	}

	@Override
	public int hashCode() {
		// Kept consistent with equals, as hashed collections require.
		return action == null ? 0 : action.hashCode();
	}
}
