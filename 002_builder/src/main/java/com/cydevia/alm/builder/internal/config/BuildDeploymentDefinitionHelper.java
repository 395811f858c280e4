/*
 * Packs a label and a move flag into one string by prefixing "#move#" when the flag is set, and
 * unpacks them again. For example, ("rel", true) becomes "#move#rel", which yields the label "rel"
 * and the move flag true.
 */
package com.cydevia.alm.builder.internal.config;

public class BuildDeploymentDefinitionHelper {
	private BuildDeploymentDefinitionHelper() {
		super();
	}

	private static final String MOVE_LABEL_PREFIX = "#move#";

	public static String constructUnrealLabel(String realLabel, boolean realMove) {
		if (realMove) {
			return new StringBuilder().append(MOVE_LABEL_PREFIX).append(
					realLabel).toString();
		}
		return realLabel;
	}

	public static String getRealLabel(String unrealLabel) {
		if (unrealLabel.startsWith(MOVE_LABEL_PREFIX)) {
			return unrealLabel.substring(MOVE_LABEL_PREFIX.length());
		}
		return unrealLabel;
	}

	public static boolean getRealMove(String unrealLabel) {
		return unrealLabel.startsWith(MOVE_LABEL_PREFIX);
	}
}
