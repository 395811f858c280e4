/*
 * Decides whether a web-service user may log in, using an optional secret key appended to the user
 * name after '#'. A key is a lowercase SHA-1 of a day stamp plus a client id. A lazily rebuilt map
 * turns the key back into a client id. That client's licensed feature is then checked for the
 * user, or the general web-service feature is checked when no key is given.
 */
package com.cydevia.alm.ws.services;

import com.cydevia.core.util.DateUtils;
import com.cydevia.core.util.SHA1;
import com.cydevia.core.util.types.ThreadSafeDateFormatWrapper;
import com.cydevia.platform.internal.FeatureEnum;
import com.cydevia.platform.internal.LicenseSecurityManager;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.axis.AxisFault;

public class LicenseValidator {

	private static LicenseValidator instance = new LicenseValidator();

	/**
	 * Maps lowercase secret keys to the client id they were built from; the whole map is replaced,
	 * unmodifiable, when the day changes.
	 */
	private Map<String, String> clientIDKeys;

	/**
	 * Day number, as returned by getDateNumber, for which the current map was built; each lookup
	 * compares it to decide whether to rebuild.
	 */
	private int keysGeneratedForDay;

	private static final char MANGLED_NAME_DELIMITER = '#';

	public static LicenseValidator getInstance() {
		return instance;
	}

	private void initKeysForToday() {
		Date today = getToday();
		final int dateNumber = getDateNumber(today);
		// Keys for the previous and next day are also added, so a key built on a neighbouring day,
		// for example across midnight, still resolves.
		if (keysGeneratedForDay != dateNumber) {
			final Map<String, String> map = new HashMap<String, String>();
			final Set<String> clientIds = getClientIds();
			for (String id : clientIds) {
				map.put(generateSecretKey(today, id), id);
				map.put(generateSecretKey(DateUtils.prevDay(today), id), id);
				map.put(generateSecretKey(DateUtils.nextDay(today), id), id);
			}
			clientIDKeys = Collections.unmodifiableMap(map);
			keysGeneratedForDay = dateNumber;
		}
	}

	protected Set<String> getClientIds() {
		return FeatureEnum.wsClientMatrix.keySet();
	}

	protected String getClientId(String secretKey) {
		if (secretKey == null) {
			return null;
		}
		initKeysForToday();
		// Lowercasing matches generateSecretKey, which stores lowercase keys, so uppercase hex
		// digits from the client still match.
		return clientIDKeys.get(secretKey.toLowerCase());
	}

	@SuppressWarnings("deprecation")
	private int getDateNumber(Date date) {
		int year = date.getYear();
		int month = date.getMonth();
		int day = date.getDate();
		// The month is at most 11 and the day at most 31, so each fits in two decimal digits and
		// distinct days give distinct numbers.
		return year * 10000 + month * 100 + day;
	}

	private boolean isSHA1Checksum(String checksum) {
		return checksum.matches("\\p{XDigit}{40}");
	}

	protected String extractRealName(String mangledUserName) {
		// Only the first '#' splits the name: "bob#" followed by 40 hex digits yields "bob", while
		// "bob#abc" is returned whole because its suffix is no checksum.
		int i = mangledUserName.indexOf(MANGLED_NAME_DELIMITER);
		if (i >= 0) {
			final String checksum = mangledUserName.substring(i + 1);
			if (isSHA1Checksum(checksum)) {
				return mangledUserName.substring(0, i);
			}
		}
		return mangledUserName;
	}

	protected String extractSecretKey(String mangledUserName) {
		int i = mangledUserName.indexOf(MANGLED_NAME_DELIMITER);
		if (i >= 0) {
			final String checksum = mangledUserName.substring(i + 1);
			if (isSHA1Checksum(checksum)) {
				return checksum;
			}
		}
		return null;
	}

	private static DateFormat SECRET_KEY_DATE_FORMAT = new ThreadSafeDateFormatWrapper(new SimpleDateFormat("yyyyMMdd"));

	protected String generateSecretKey(Date date, String clientId) {
		try {
			return SHA1.checksum(SECRET_KEY_DATE_FORMAT.format(date) + clientId, null).toLowerCase();
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("INTERNAL ERROR", e);
		}
	}

	protected Date getToday() {
		return new Date();
	}

	public void validateUser(String mangledUserName) throws AxisFault {
		final String userName = extractRealName(mangledUserName);
		final String secretKey = extractSecretKey(mangledUserName);

		// A key that maps to no client is rejected outright rather than falling back to the
		// general feature check used when no key is present.
		if (secretKey != null) {
			final String clientId = getClientId(secretKey);
			if (clientId == null) {
				throw new AxisFault("User '" + userName + "' is not allowed to use web services.");
			}
			if (!isClientAvailableForUser(clientId, userName)) {
				throw new AxisFault("User '" + userName + "' must have another license.");
			}
		} else {
			if (!isClientAvailableForUser(null, userName)) {
				throw new AxisFault("User '" + userName + "' must have another license.");
			}
		}
	}

	protected boolean isClientAvailableForUser(String clientId, String userName) {
		if (clientId == null) {
			return getLicenseManger().isFeatureAvailableForUser(FeatureEnum.Webservices, userName);
		}
		return getLicenseManger().isFeatureAvailableForUser((FeatureEnum) FeatureEnum.wsClientMatrix.get(clientId), userName);
	}

	protected LicenseSecurityManager getLicenseManger() {
		return LicenseSecurityManager.getLicenseManager();
	}
}
