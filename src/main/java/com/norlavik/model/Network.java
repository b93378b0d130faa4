package com.norlavik.model;

/**
 * A radio network; equal by BSSID and type, so networks from a scan match those of a map.
 */
public class Network {

	private long bssid;
	private Networktype networktype;

	public long getBssid() {
		return bssid;
	}

	public void setBssid(long bssid) {
		this.bssid = bssid;
	}

	public Networktype getNetworktype() {
		return networktype;
	}

	public void setNetworktype(Networktype networktype) {
		this.networktype = networktype;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Network)) {
			return false;
		}
		Network n = (Network) o;
		return n.bssid == bssid && n.networktype == networktype;
	}

	@Override
	public int hashCode() {
		return (int) (bssid ^ (bssid >>> 32)) * 31 + (networktype == null ? 0 : networktype.hashCode());
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + Long.toHexString(bssid) + ", " + networktype + "]";
	}
}
