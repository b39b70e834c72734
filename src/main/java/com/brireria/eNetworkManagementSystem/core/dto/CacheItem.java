/*
 * Base of cached entries such as AlarmCacheItem. The index is 0 until set and the expiry date null
 * until set; nothing here orders or expires items.
 */
package com.brireria.eNetworkManagementSystem.core.dto;

import java.io.Serializable;
import java.util.Date;

/**
 * An item of a polled cache, ordered by its index.
 */
public class CacheItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private long index;
	private Date expiryDate;

	public long getIndex() {
		return index;
	}

	public void setIndex(long index) {
		this.index = index;
	}

	public Date getExpiryDate() {
		return expiryDate;
	}

	public void setExpiryDate(Date expiryDate) {
		this.expiryDate = expiryDate;
	}
}
