/*
 * A measuring device identified only by its name. equals and hashCode both use the name and treat
 * null safely, so separately built devices with the same name act as one key.
 */
package com.norlavik.model;

import java.io.Serializable;

/**
 * A measuring device, named "<platform>:<model>"; devices are equal by name.
 */
public class Device implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	public Device() {
	}

	public Device(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Device)) {
			return false;
		}
		String other = ((Device) o).name;
		return name == null ? other == null : name.equals(other);
	}

	@Override
	public int hashCode() {
		// A null name hashes to 0, matching equals, under which two null-named devices are equal.
		return name == null ? 0 : name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
