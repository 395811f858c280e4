/*
 * Parses a work-item element id. The constructor reads the id= and project= values from the text
 * after the prefix, each value running to the next '|' or to the end. Ids without the prefix or
 * without id= leave both fields null. parseAllParameters splits the same text into all name=value
 * pairs, and createNewId joins a map of pairs back behind the prefix.
 */
package com.cydevia.alm.tracker.internal.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class ModuleWorkItemElementIdParser {

    private static final String prefix = "cydevia_wiki macro name=module-workitem;params=";
    private static final String idPrefix = "id=";
    private static final String projectPrefix = "project=";

    private final String elementId;
    public final String id;
    public final String projectId;

    public ModuleWorkItemElementIdParser(String elementId) {
	this.elementId = elementId;
	if ((elementId == null) || !elementId.startsWith(prefix)) {
	    this.id = null;
	    this.projectId = null;
	} else {
	    String params = elementId.substring(prefix.length());
	    int index = params.indexOf(idPrefix);
	    if (index >= 0) {
		this.id = getParamValue(params, index + idPrefix.length());
		params = elementId.substring(idPrefix.length() + id.length());
		index = params.indexOf(projectPrefix);
		if (index >= 0) {
		    this.projectId = getParamValue(params, index + projectPrefix.length());
		} else {
		    this.projectId = null;
		}
	    } else {
		this.id = null;
		this.projectId = null;
	    }

	}
    }

    private static String getParamValue(String params, int index) {
	int endIndex = params.indexOf('|', index);
	if (endIndex < 0) {
	    endIndex = params.length();
	}
	return params.substring(index, endIndex);
    }

    public Map<String, String> parseAllParameters() {
	Map<String, String> result = new LinkedHashMap<>();
	String paramsString = this.elementId.substring(prefix.length());
	String[] parameters = paramsString.split("\\|");
	for (String parameter : parameters) {
	    int index = parameter.indexOf('=');
	    // Pairs with no name or no value, such as =x or x=, are skipped. Only the first '=' splits
	    // a pair, so a value may itself contain '='.
	    if ((index > 0) && (index + 1 < parameter.length())) {
		String name = parameter.substring(0, index);
		String value = parameter.substring(index + 1);
		result.put(name, value);
	    }

	}
	return result;
    }

    /**
     * Entries are joined in the map's iteration order. For {id: A, project: P}, the result is the
     * prefix followed by id=A|project=P.
     */
    public String createNewId(Map<String, String> parameters) {
	StringBuilder builder = new StringBuilder();
	builder.append(prefix);

	boolean first = true;
	for (Map.Entry<String, String> entry : parameters.entrySet()) {
	    if (first) {
		first = false;
	    } else {
		builder.append('|');
	    }

	    builder.append(entry.getKey()).append('=').append(entry.getValue());
	}

	return builder.toString();
    }

}
