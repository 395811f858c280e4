/*
 * Signature settings of an action: an on/off switch, an optional policy operation and a nested
 * automatic-signature setting with an optional signer role.
 */
package com.cydevia.alm.tracker.workflow.config;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IActionSignaturesConfiguration {

	boolean areSignaturesEnabled();

	@Nullable
	IOperation getSignaturePolicy();

	@NotNull
	IAutoSignatureConfiguration getAutoSignatureConfiguration();

	interface IAutoSignatureConfiguration {

		boolean isEnabled();
		
		@Nullable
		String getSignerRole();
	}

}
