/*
 * Exposes product license details, mostly by passing each call to the wrapped license. The named
 * and concurrent slot listings share one loop: each supplies a SlotAccessor that reads one count
 * per user license kind, and getLicenseData walks every kind and keeps only those with a nonzero
 * count as LicenseInfo entries.
 */
package com.cydevia.alm.ws.encoding.license;

import com.cydevia.platform.internal.LicenseType;
import com.cydevia.platform.internal.ProductLicense;
import com.cydevia.platform.internal.UserLicenseEnum;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class ProductLicenseWrapper {

	private ProductLicense productLicense;

	public ProductLicenseWrapper(ProductLicense productLicense) {
		this.productLicense = productLicense;
	}
	
	public String getGeneratedBy() {
		return productLicense.getGeneratedBy();
	}
	
	public Date getDateCreated() {
		return productLicense.getDateCreated();
	}

	public String getCustomerName() {
		return productLicense.getCustomerName();
	}

	public String getCustomerEmail() {
		return productLicense.getCustomerEmail();
	}

	public String getCustomerCompany() {
		return productLicense.getCustomerCompany();
	}
	
	public String getLicenseFormat() {
		return productLicense.getLicenseFormat();
	}

	public Date getExpirationDate() {
		return productLicense.getExpirationDate();
	}
	
	// No longer provided; always returns null.
	@Deprecated
	public String getIpAddress() {
		return null;
	}

	// No longer provided; always returns null.
	@Deprecated
	public String getMacAddress() {
		return null;
	}

	public LicenseInfo[] getNamedLicenseData() {
		return getLicenseData(new SlotAccessor() {

			@Override
			public int getSlots(UserLicenseEnum userLicense) {
				// Casting through Object lets the compiler accept the conversion between the two
				// types; the cast itself is checked at run time.
				return productLicense.getNamedUsersForLicense((LicenseType) (Object) userLicense);
			}
		});
	}

	public LicenseInfo[] getConcurrentLicenseData() {
		return getLicenseData(new SlotAccessor() {

			@Override
			public int getSlots(UserLicenseEnum userLicense) {
				return productLicense.getConcurrentUsersForLicense((LicenseType) (Object) userLicense);
			}
		});
	}
	
	/**
	 * Entries follow the declaration order of UserLicenseEnum; for example, counts 5, 0 and 2 for
	 * three kinds give two entries, and all zero counts give an empty array.
	 */
	private LicenseInfo[] getLicenseData(SlotAccessor slotAccessor) {
		Collection<LicenseInfo> infos = new ArrayList<LicenseInfo>();
		for (UserLicenseEnum userLicense : UserLicenseEnum.values()) {
			int slots = slotAccessor.getSlots(userLicense);
			if (slots != 0) {
				infos.add(new LicenseInfo(userLicense.getId(), slots));
			}
		}
		return (LicenseInfo[]) infos.toArray(new LicenseInfo[infos.size()]);
	}

	public String getLicenseProfile() {
		return productLicense.getLicenseProfile();
	}
	
	/**
	 * Callback that picks which count, named or concurrent, getLicenseData reads for a license
	 * kind.
	 */
	private interface SlotAccessor {
		int getSlots(UserLicenseEnum userLicense);
	}

}
