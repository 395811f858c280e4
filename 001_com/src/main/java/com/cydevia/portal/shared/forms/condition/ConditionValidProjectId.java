/*
 * Project id check on the 'id' field built on the forbidden-character test, with the forbidden set
 * adjusted in the constructor; the value must also be non-null and non-empty.
 */
package com.cydevia.portal.shared.forms.condition;

public class ConditionValidProjectId extends ConditionNotContainsChars {

	public ConditionValidProjectId() {
		super();
	}

	/**
	 * replaceAll treats ':' as a regex that matches only itself, e.g. forbidden "/:" becomes "/-".
	 */
	public ConditionValidProjectId(String forbiddenCharacters) {
		/* Colon is allowed in project IDs, hyphen is forbidden. */
		super("id", forbiddenCharacters.replaceAll(":", "") + "-");
	}

	@Override
	protected boolean computeResult() {
		if (super.computeResult() == false) {
			return false;
		}
		final String value = (String) accesor.getValue();
		if (value == null || value.length() <= 0) {
			return false;
		}
		if (value.startsWith("-")) {
			return false;
		}
		return true;
	}

	@Override
	public String getFailMessage() {
		if (accesor == null || computeResult()) {
			return null;
		}
		// The message holds only the forbidden-character text, ending with a newline, or is empty.
		String result = null;
		if (!super.computeResult()) {
			result = super.getFailMessage();
		}
		if (result == null) {
			result = "";
		} else {
			result += "\n";
		}
		final String value = (String) accesor.getValue();
		return result;
	}
}
