package com.cydevia.alm.ui.server;

import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.core.util.StreamUtils;
import com.cydevia.portal.tomcat.UserAgentChecker;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Permutation definition
 * 
 * Distinguishes FF, Chrome, IE (with separate IE8 and IE9 variants) and unknown browsers.
 * 
 */
public class ScssPermutation {

	public static final String MSIE = "MSIE ";

	/**
	 * The user Agent tag for IE 8.0.
	 */
	public static final String MSIE_8_0 = MSIE + "8.0";

	/**
	 * The user Agent tag for IE 9.0.
	 */
	public static final String MSIE_9_0 = MSIE + "9.0";

	public static final StrictHashSet<String> COMPACT_MODE_FILES = new StrictHashSet<String>("cydevia.css", "rpe_content.css");

	@NotNull
	private String fileName;
	private boolean compactMode;
	private final boolean isMSIE8;
	private final boolean isMSIE9;
	@NotNull
	private final BrowserType browserType;

	@NotNull
	private String permutationFileName;

	/**
	 * @param fileName
	 * @param userAgent The current userAgent
	 * @param compactMode Compact theme is applicable
	 *            only for compact theme files
	 */
	public ScssPermutation(@NotNull String fileName, @Nullable String userAgent, boolean compactMode) {
		// Strips the trailing ".css"; the caller must pass a name ending in ".css". For example,
		// "cydevia.css" becomes "cydevia".
		this.fileName = fileName.substring(0, fileName.length() - ".css".length());
		// Compact mode is kept only for files listed in COMPACT_MODE_FILES. The check uses the
		// full name, still with ".css", before it is stripped.
		this.compactMode = compactMode && COMPACT_MODE_FILES.contains(fileName);
		isMSIE8 = userAgent != null && userAgent.contains(MSIE_8_0);
		isMSIE9 = userAgent != null && userAgent.contains(MSIE_9_0);
		browserType = BrowserType.fromUserAgent(userAgent);

		// needs to be last - uses previous fields
		this.permutationFileName = createPermutationFileName();
	}

	/**
	 * @return new computed file name based on input values
	 */
	@NotNull
	public String getPermutationFileName() {
		return permutationFileName;
	}

	@NotNull
	private String createPermutationFileName() {
		String result = fileName;
		switch (browserType) {
		case FF:
			result += "_FF";
			break;
		case CHROME:
			result += "_Chrome";
			break;
		case MSIE:
			// IE9 is checked before IE8, so the more specific tag wins. Any other IE version gets
			// the plain "_IE" suffix.
			if (isMSIE9) {
				result += "_IE9";
			} else if (isMSIE8) {
				result += "_IE8";
			} else {
				result += "_IE";
			}
			break;
		case UNKNOWN:
			result += "_Unknown";
			break;
		}

		if (compactMode) {
			// Example: "cydevia.css", a Chrome agent and compact mode give
			// "cydevia_Chrome_Compact".
			result += "_Compact";
		}
		return result;
	}

	public void createTempFile(@NotNull File tempFolder) throws IOException {
		File file = new File(tempFolder, permutationFileName + ".scss");
		// Any previous file is removed first, so its content is always rewritten from the current
		// flags.
		file.delete();
		FileWriter writer = new FileWriter(file);
		try {
			writer.write(getTempFileContent());
		} finally {
			StreamUtils.safeClose(writer);
		}
	}

	@NotNull
	private String getTempFileContent() {
		StringBuilder content = new StringBuilder();
		// Each flag becomes an SCSS variable, so the imported stylesheet can branch per browser.
		// The import of the base file must come after the variables it uses.
		content.append("$isFF: ").append(browserType == BrowserType.FF).append(";\n");
		content.append("$isChrome: ").append(browserType == BrowserType.CHROME).append(";\n");
		content.append("$isMSIE: ").append(browserType == BrowserType.MSIE).append(";\n");
		content.append("$isMSIE8: ").append(isMSIE8).append(";\n");
		content.append("$isMSIE9: ").append(isMSIE9).append(";\n");
		content.append("$isCompact: ").append(compactMode).append(";\n");
		content.append("@import \"").append(fileName).append("\";\n");
		return content.toString();
	}

	public static enum BrowserType {
		FF("gecko"), CHROME("webkit"), MSIE(null), UNKNOWN(null);

		@Nullable
		private String userAgent;

		private BrowserType(@Nullable String userAgent) {
			this.userAgent = userAgent;
		}

		public String getUserAgent() {
			return userAgent;
		}

		@NotNull
		public static BrowserType fromUserAgent(String userAgent) {
			if (userAgent != null) {
				userAgent = userAgent.toLowerCase();
				// Chrome is tested before IE and Firefox, since a Chrome agent string can also
				// contain other browsers' tokens. The string is lowercased, so the tokens are
				// matched in lower case.
				if (userAgent.contains(CHROME.userAgent)) {
					return CHROME;
				}
				if (new UserAgentChecker(userAgent).isIE()) {
					return MSIE;
				}
				if (userAgent.contains(FF.userAgent)) {
					return FF;
				}
			}
			return UNKNOWN;
		}
	}

}
