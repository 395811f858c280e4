/*
 * Sorts a macro's pipe-separated parameters into named ones, whose names are on a list the caller
 * passes in, and anonymous ones kept in order, and can print them back in macro syntax. The split
 * runs once in the constructor from the macro's cached anonymous parameters, so null entries for
 * blank parts are skipped. setParameter can add or replace named entries afterwards.
 */
package com.cydevia.portal.shared.wiki;

import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WikiMacroParametersParser {
	
	
	private final List<String> parameterNames;
	private String[] allParameters;
	private Map<String, String> namedParameters = new LinkedHashMap<String, String>();
	private List<String> annonymousParameters = new ArrayList<String>();
	private WikiMacro macro;
	
	public WikiMacroParametersParser(WikiMacro macro, String[] parameterNames) {
		
		this.macro = macro;
		this.parameterNames = Arrays.asList(parameterNames);
		
		allParameters = macro.parseParametersAsAnnonymous();
		
		parseParameters();
	}

	public String getNamedParameter(String name) {
		return namedParameters.get(name);
	}
	
	public boolean hasNamedParameter(String name) {
		return namedParameters.containsKey(name);
	}
	
	public Set<String> getNamedParameterNames() {
		return namedParameters.keySet();
	}
	
	/**
	 * Returns null for an index past the end.
	 */
	public String getAnonymousParameter(int i) {
		if ((i < annonymousParameters.size())) {
			return annonymousParameters.get(i);
		}
		return null;
	}
	
	public int getAnonymousParametersCount() {
		return annonymousParameters.size();
	}
	
	private void parseParameters() {
		
		if (allParameters == null) {
			return;
		}
		for (String parameter : allParameters) {
			if (parameter != null) {
				parseParameter(parameter);
			}
		}
	}
	
	/**
	 * Splits at the first equals sign, so a=b=c gives a the value b=c. A name needs at least one
	 * character before the sign; text starting with = or naming a parameter not on the list stays
	 * anonymous in full. A repeated name keeps the last value.
	 */
	private void parseParameter(String parameter) {
		if (JSSharedUtil.isEmptyString(parameter)) {
			return;
		}
		
		int index = parameter.indexOf('=');
		if (index > 0) {
			String paramName = parameter.substring(0, index);
			paramName = paramName.trim();
			if (parameterNames.contains(paramName)) {
				String paramValue = null;
				if (index + 1 <= parameter.length()) {
					paramValue = parameter.substring(index + 1).trim();
				}
				
				namedParameters.put(paramName, paramValue);
				return;
			}
		}
		
		annonymousParameters.add(parameter);
	}
	
	public void setParameter(String key, String value) {
		namedParameters.put(key, value);
	}
	
	/**
	 * Anonymous parameters come first, then named ones, each followed by a pipe and the last pipe
	 * removed; with no parameters the result is {name:}.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("{");
		builder.append(macro.getName());
		builder.append(":");
		for (String annonymousParameter : annonymousParameters) {
			builder.append(annonymousParameter);
			builder.append("|");
		}
		for (String key : namedParameters.keySet()) {
			final String value = namedParameters.get(key);
			builder.append(key);
			builder.append("=");
			builder.append(value);
			builder.append("|");
		}
		
		String result = builder.toString();
		if (result.endsWith("|")) {//remove last |
			result = result.substring(0, result.length() - 1);
		}
		result += "}";
		return result;
	}
}
