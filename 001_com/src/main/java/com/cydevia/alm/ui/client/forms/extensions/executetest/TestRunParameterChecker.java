/*
 * Chooses the test run to preselect. It reads the page's "testrun" parameter unless the "skip"
 * parameter is "true", and in that case reads "expectedTestRun" from the given parameters instead.
 */
package com.cydevia.alm.ui.client.forms.extensions.executetest;

import com.cydevia.alm.shared.api.model.tr.TestRunReference;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.portal.shared.navigation.IPage;

import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TestRunParameterChecker {
	@Nullable
	public static TestRunReference getTestRunToSelect(@NotNull IPage page, @Nullable Map<String,String> parameters) {
		if (parameters == null) {
			// A null map is treated as empty, so both lookups return null.
			parameters = ObjectUtils.notNull(Collections.<String, String> emptyMap());
		}
		// Boolean.valueOf is true only for "true" in any case, and a missing value gives false.
		boolean skipTestRunParameterCheck = Boolean.valueOf(parameters.get("skip"));
		final String expectedSelectedTestRunPath;
		if (!skipTestRunParameterCheck) {
			expectedSelectedTestRunPath = getPageParameter(page, "testrun");
		} else {
			expectedSelectedTestRunPath = parameters.get("expectedTestRun");
		}
		if (expectedSelectedTestRunPath != null) {
			// Returns null when the chosen parameter is absent.
			return TestRunReference.fromPath(expectedSelectedTestRunPath);
		}
		return null;
	}

	@Nullable
	private static String getPageParameter(@NotNull IPage page, @NotNull String parameterName) {
		// A page without a parameter map yields null.
		if (page.getParameters() != null) {
			return page.getParameters().get(parameterName);
		}
		return null;
	}
}
