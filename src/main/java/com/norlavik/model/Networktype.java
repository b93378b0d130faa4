/*
 * Network kinds a map's network rows may name; WLAN alone.
 */
package com.norlavik.model;

public enum Networktype {
	WLAN
}
