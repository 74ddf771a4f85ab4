/*
 * Contract for entities whose long identifier can be read and reassigned.
 */
package com.talvodor.sdk.db;

public interface EntityWithID {
	public long getId();
	public void setId(long id);
}
