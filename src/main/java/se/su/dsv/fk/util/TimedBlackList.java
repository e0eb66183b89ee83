/*
 * Keeps values under keys together with the time each was stored, and treats an entry as gone once
 * it is older than the expiration period (one minute unless changed). Reads go through fetchKey,
 * which drops a stale entry only when that key is looked up, while purge sweeps every stale entry
 * at once. put refreshes the timestamp of an existing entry, so storing a key again restarts its
 * period.
 */
package se.su.dsv.fk.util;

import java.util.HashMap;
import java.util.Iterator;

public class TimedBlackList {
	protected long expirationMillis = 60000;
	protected HashMap blackMap = new HashMap();

	protected class BlackListItem {
		public Object item;
		public long whenInserted;

		public BlackListItem(Object _item) {
			item = _item;
			rejuvenate();
		}

		public void rejuvenate() {
			whenInserted = System.currentTimeMillis();
		}

	}

	public TimedBlackList() {
	}

	public TimedBlackList(long expiration) {
		setExpiration(expiration);
	}

	/**
	 * The comparison is strict: with a 60000 ms expiration, an entry 60000 ms old is still valid
	 * and one 60001 ms old is expired.
	 */
	protected boolean isToOld(BlackListItem item) {
		return expirationMillis < System.currentTimeMillis() - item.whenInserted;
	}

	protected Object fetchKey(Object key) {
		BlackListItem item = (BlackListItem) blackMap.get(key);
		Object returnVal = null;
		if (item != null) {
			if (isToOld(item)) {
				blackMap.remove(key);
			} else {
				returnVal = item.item;
			}
		}
		return returnVal;
	}

	public boolean containsKey(Object key) {
		// fetchKey first removes a stale entry, so the map check then succeeds only for a live key
		// whose stored value is null.
		return fetchKey(key) != null || blackMap.containsKey(key);
	}

	public Object get(Object key) {
		return fetchKey(key);
	}

	public Object put(Object key, Object value) {
		BlackListItem item = (BlackListItem) blackMap.get(key);
		Object returnVal = null;
		if (item == null) {
			item = new BlackListItem(value);
			blackMap.put(key, item);
		} else {
			returnVal = item.item;
			item.item = value;
			item.rejuvenate();
		}
		return returnVal;
	}

	public int size() {
		return blackMap.size();
	}

	public boolean isEmpty() {
		return blackMap.isEmpty();
	}

	public Object remove(Object key) {
		BlackListItem item = (BlackListItem) blackMap.get(key);
		if (item == null) {
			return null;
		}
		Object retVal = item.item;
		blackMap.remove(key);
		return retVal;
	}

	public void purge() {
		Iterator it = blackMap.values().iterator();
		BlackListItem item;
		while (it.hasNext()) {
			item = (BlackListItem) it.next();
			if (isToOld(item)) {
				it.remove();
			}
		}
	}

	public void setExpiration(long _expirationMillis) {
		expirationMillis = _expirationMillis;
	}

	public long getExpiration() {
		return expirationMillis;
	}
}
