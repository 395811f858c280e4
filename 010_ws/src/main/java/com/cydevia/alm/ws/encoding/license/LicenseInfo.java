/*
 * Immutable pair of a license identifier and its slot count, built by ProductLicenseWrapper's
 * license listings.
 */
package com.cydevia.alm.ws.encoding.license;

public class LicenseInfo {

	private String license;
	private int slots;
	
	public LicenseInfo(String license, int slots) {
		this.license = license;
		this.slots = slots;
	}
	
	public String getLicense() {
		return license;
	}
	
	public int getSlots() {
		return slots;
	}
	
}
