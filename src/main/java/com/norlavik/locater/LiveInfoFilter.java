/*
 * Takes a LiveInfo and returns a filtered LiveInfo.
 */
package com.norlavik.locater;

public interface LiveInfoFilter {

	LiveInfo filter(LiveInfo info);

}
