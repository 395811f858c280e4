/*
 * Lists the three approval states and converts between an option and the prefix that query values
 * carry for it.
 */
package com.cydevia.alm.shared.tracker.query.impl.user;

import com.cydevia.alm.shared.UiContext;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

public enum ApprovalsOption {
	
	Approved,
	Disapproved,
	Waiting;
	
	private static final String PREFIX1 = "fullxxx";
	private static final String PREFIX2 = "xxx";
	
	public final String getLabel(UiContext context) {
		return context.localization().getString("bubblePanel.approvalsBubble.options.label." + this.name());
	}
	
	public final String getLabelPrefix(UiContext context) {
		return context.localization().getString("bubblePanel.approvalsBubble.options.prefixForBubbleLabel." + this.name());
	}
	
	public final String getValuePrefix() {
		// Example: Approved gives fullxxxapprovedxxx.
		return PREFIX1 + this.name().toLowerCase() + PREFIX2;
	}
	
	/**
	 * Strips PREFIX1, then tests each option's lower-case name followed by PREFIX2. A null result
	 * means no option prefix was recognized.
	 */
	@Nullable
	public static ApprovalsOption getOption(@NotNull String value) {
		if (value.startsWith(PREFIX1)) {
			value = value.substring(PREFIX1.length());
			for (ApprovalsOption option : ApprovalsOption.values()) {
				if (value.startsWith(option.name().toLowerCase())) {
					value = value.substring(option.name().length());
					if (value.startsWith(PREFIX2)) {
						return option;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Expects a value that getOption matched for this option. Waiting, for example, skips 7+7+3=17
	 * characters, so fullxxxwaitingxxxu1 yields u1. Shorter values throw
	 * StringIndexOutOfBoundsException.
	 */
	public static String extractUserId(ApprovalsOption option, String value) {
		return value.substring(option.name().length() + PREFIX1.length() + PREFIX2.length());
	}

}
