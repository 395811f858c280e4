/*
 * Extends an enumeration option with a list of rules. Each rule restricts which types may stand on
 * the from side and on the to side, or requires the same type on both sides. buildChildXML writes
 * each rule as a "rule" child inside the option element. setToString and stringToSet convert the
 * type sets to and from comma-separated text.
 */
package com.cydevia.portal.shared.statusdesigner;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.portal.shared.xmlbuilder.XMLBuilder;
import com.cydevia.reina.web.shared.JSListItem;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class WILinkRoleInfo extends EnumerationInfo {

	public static class Rule extends JSListItem implements IsSerializable {

		public LinkedHashSet<String> fromTypes;
		public LinkedHashSet<String> toTypes;
		public boolean isSameType;

		public Rule() {
		}

		public Rule(Set<String> fromTypes, Set<String> toTypes, boolean isSameType) {
			// Copies the given sets into new LinkedHashSets that keep their order, while null
			// stays null, so a clone made by myClone shares no set with its source.
			this.fromTypes = fromTypes == null ? null : new LinkedHashSet<String>(fromTypes);
			this.toTypes = toTypes == null ? null : new LinkedHashSet<String>(toTypes);
			this.isSameType = isSameType;
		}

		@Override
		public Object myClone() {
			return new Rule(fromTypes, toTypes, isSameType);
		}

		@Override
		public boolean isModified() {
			return false;
		}
	}

	public ArrayList<Rule> rules;

	public WILinkRoleInfo() {
	}

	public WILinkRoleInfo(String id, String label, String description, String iconURL, String sortOrder, String color, String defaultOption, String terminal, String minValue, String oppositeName, String parent) {
		// This constructor always passes null for hidden, so the option is not hidden unless the
		// public field is set later.
		super(id, label, description, iconURL, sortOrder, color, defaultOption, null, terminal, minValue, oppositeName, parent);
	}

	@Override
	protected void buildChildXML(XMLBuilder builder) {
		if (rules != null) {
			for (Rule rule : rules) {
				if (!rule.isRemoved()) {
					boolean fromTypesFilled = rule.fromTypes != null && rule.fromTypes.size() > 0;
					boolean toTypesFilled = rule.toTypes != null && rule.toTypes.size() > 0;
					// A rule with no from types, no to types and no sameType flag produces no
					// element.
					if (fromTypesFilled || toTypesFilled || rule.isSameType) {
						builder.addBelow("rule");
						if (fromTypesFilled) {
							builder.addAttribute("from", setToString(rule.fromTypes));
						}
						// sameType wins over the to types. If both are set, only sameType="true"
						// is written and the to list is dropped.
						if (rule.isSameType) {
							builder.addAttribute("sameType", "true");
						} else if (toTypesFilled) {
							builder.addAttribute("to", setToString(rule.toTypes));
						}
						builder.upOneLevel();
					}
				}
			}
		}
	}

	/**
	 * Joins the values in iteration order with ", ". For example, {"a","b"} gives "a, b". A null
	 * or empty set gives null, not "".
	 */
	public static String setToString(Set<String> values) {
		String result = null;
		if (values != null && values.size() != 0) {
			result = "";
			boolean first = true;
			for (String string : values) {
				if (first) {
					first = false;
				} else {
					result += ", ";
				}
				result += string; 
			}
		}
		return result;
	}

	/**
	 * Splits on commas, trims each piece and skips empty ones and duplicates. For example, "
	 * a,b,,a " gives {"a","b"}. A null value throws NullPointerException.
	 */
	public static Set<String> stringToSet(String value) {
		String[] splited = value.split(",");
		Set<String> result = new LinkedHashSet<String>();
		for (String string : splited) {
			if (string != null) {
				string = string.trim();
				if (string.length() > 0) {
					result.add(string);
				}
			}
		}
		return result;
	}

}
