/*
 * Reads and checks the parameters of one wiki parameter macro through a parser built once in the
 * constructor. Each getter asks that parser again on every call; only the custom-enum label map is
 * kept between calls. validate() gathers localized error messages and returns null when there are
 * none. The type string steers the rest: empty means string, any text starting with "enum" means
 * enum, and an enum without a name suffix is a custom enum whose allowed values are "label>value"
 * pairs. A value set with setRequestValue overrides the macro's own value for getValueString,
 * getValue and getValues.
 */
package com.cydevia.alm.ui.server.wiki;

import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.portal.internal.shared.navigation.ProjectGroupScope;
import com.cydevia.portal.internal.shared.navigation.ProjectScope;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.wiki.WikiMacro;
import com.cydevia.portal.shared.wiki.WikiMacroParametersParser;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ParameterMacroConfiguration {
    public static final String ID = "id";
    public static final String TYPE = "type";
    public static final String VALUE = "value";
    public static final String PROJECT = "project";
    public static final String GROUP = "group";
    public static final String QUERY = "query";
    public static final String ROLE = "role";
    public static final String ALLOWED_VALUES = "allowed-values";
    public static final String MULTI = "multi";
    public static final String EMPTY_ALLOWED_VALUE = "allow-no-value";
    public static final String SORTBY = "sortby";

    public static final String USER_TYPE = "user";
    public static final String TIMEPOINT_TYPE = "timePoint";
    public static final String DATE_TYPE = "date";
    public static final String STRING_TYPE = "string";
    public static final String BOOLEAN_TYPE = "boolean";
    public static final String ENUM_TYPE = "enum";
    public static final String PROJECT_TYPE = "project";

    /**
     * isValidType checks against this list; a type such as "enum:status" still passes because
     * getType reduces it to "enum".
     */
    public static final String[] VALID_TYPES = new String[] {USER_TYPE, TIMEPOINT_TYPE, DATE_TYPE, STRING_TYPE, BOOLEAN_TYPE, ENUM_TYPE, PROJECT_TYPE };
    
    /**
     * In the project parameter this stands for the page's project id; in the group parameter it
     * makes getScope return null.
     */
    public static final String VALUE_CURRENT = "@current";

    public static final String ID_INVALID_CHARS = "!\"#$%&\'()*+,/: ;<=>?[\\]^`{|}~";
    
    static final String ENUM_LABEL_VALUE_SEPARATOR = ">";
    /**
     * As a Java literal this is the regex \\>, which matches a backslash followed by '>'. Passed
     * to replaceAll, it turns each escaped "\>" into a plain '>'.
     */
    static final String ESCAPED_ENUM_LABEL_VALUE_SEPARATOR = "\\\\>";
    /**
     * Group 1 takes text up to the first '>' that has no backslash before it, and group 2 takes
     * the rest. "Low\>Mid>m" gives "Low\>Mid" and "m". ">m" matches through the second alternative
     * and gives an empty label. Text with no '>' at all does not match.
     */
    static final Pattern labelValuePattern = Pattern.compile("^(.*?[^\\\\]|[^>]*)>(.*?)$");

    private WikiMacroParametersParser parser;
    private String projectId;
    private String requestValue;
    public List<String> unResolvableValues = new ArrayList<String>();
    public List<Object> currentValues = new ArrayList<Object>();
    /**
     * Maps each custom-enum value to its label. It stays null until getAllowedValues runs for a
     * custom enum, and that call rebuilds it each time.
     */
    private Map<String, String> allowedValuesSeparated = null;
    
    public ParameterMacroConfiguration(WikiMacro macro, String projectId) {
        this.projectId = projectId;
        // The parser is given the full list of parameter names this macro knows, whatever the
        // type; validateTypes later narrows the list per type.
        this.parser = new WikiMacroParametersParser(macro, new String[] { ID, TYPE, VALUE, PROJECT, GROUP, QUERY, ROLE,
                ALLOWED_VALUES, MULTI, EMPTY_ALLOWED_VALUE, SORTBY });
    }
    
    public String validate() {
        int count = parser.getAnonymousParametersCount();
        String id = parser.getNamedParameter(ID);
        // Without a named id, anonymous parameter 0 serves as the id (see getId), so only
        // parameters from index 1 on count as unknown. With a named id, every anonymous parameter
        // is reported.
        int allowedAnnonymousCount = id == null ? 1 : 0;
        String result = "";
        for (int i = allowedAnnonymousCount; i < count; i++) {
            result += Localization.getString("macro.parameter.unknownParameter", getId(), parser.getAnonymousParameter(i)) + "\n\n";
        }
        if (!isValidType()) {
            result += Localization.getString("macro.parameter.invalidType", getId(), getType()) + "\n\n";
        }
        if (!isValidId(getId())) {
            result += Localization.getString("macro.parameter.invalidId", getId()) + "\n\n";
        }
        if (!JSSharedUtil.isEmptyString(getAllowedValuesString()) && !JSSharedUtil.isEmptyString(getRole())) {
            result += Localization.getString("macro.parameter.errorAllowedValuesAndRole") + "\n\n";
        }
        if (!JSSharedUtil.isEmptyString(getAllowedValuesString()) && !JSSharedUtil.isEmptyString(getQuery())) {
            result += Localization.getString("macro.parameter.errorAllowedValuesAndQuery") + "\n\n";
        }
        String project = parser.getNamedParameter(PROJECT);
        String group = parser.getNamedParameter(GROUP);
        if (!JSSharedUtil.isEmptyString(project) && (!JSSharedUtil.isEmptyString(group))) {
            result += Localization.getString("macro.activity-stream.errorProjectAndGroup") + "\n\n";
        }
        // Receives the text built so far, so the enum entry check inside runs only when no earlier
        // message was produced.
        result = validateTypes(result);
        // Callers get null rather than an empty string when everything is valid.
        if (JSSharedUtil.isEmptyString(result)) {
            return null;
        } else {
            return result;
        }
    }

    private String validateTypes(String result) {
        // Each branch lists the named parameters its type accepts. A type outside VALID_TYPES
        // matches no branch, so only the invalid-type message is reported for it.
        if (BOOLEAN_TYPE.equals(getType()) || DATE_TYPE.equals(getType())) {
            String validateInvalidParameters = validateInvalidParameters(ID, TYPE, VALUE);
            if (validateInvalidParameters != null) { 
                result += validateInvalidParameters;
            }
        }
        if (STRING_TYPE.equals(getType())) {
            String validateInvalidParameters = validateInvalidParameters(ID, TYPE, VALUE, ALLOWED_VALUES, EMPTY_ALLOWED_VALUE, MULTI);
            if (validateInvalidParameters != null) {
                result += validateInvalidParameters;
            }
        }
        if (TIMEPOINT_TYPE.equals(getType())) {
            String validateInvalidParameters = validateInvalidParameters(ID, TYPE, VALUE, ALLOWED_VALUES, EMPTY_ALLOWED_VALUE, PROJECT, GROUP,MULTI, QUERY, SORTBY);
            if (validateInvalidParameters != null) {
                result += validateInvalidParameters;
            }
        }
        if (USER_TYPE.equals(getType())) {
            String validateInvalidParameters = validateInvalidParameters(ID, TYPE, VALUE, ALLOWED_VALUES, EMPTY_ALLOWED_VALUE, PROJECT, GROUP, MULTI, ROLE);
            if (validateInvalidParameters != null) {
                result += validateInvalidParameters;
            }
        }
        if (PROJECT_TYPE.equals(getType())) {
            String validateInvalidParameters = validateInvalidParameters(ID, TYPE, VALUE, ALLOWED_VALUES, EMPTY_ALLOWED_VALUE, MULTI, QUERY, SORTBY);
            if (validateInvalidParameters != null) {
                result += validateInvalidParameters;
            }
        }
        if (ENUM_TYPE.equals(getType())) {
            String validateInvalidParameters = validateInvalidParameters(ID, TYPE, VALUE, ALLOWED_VALUES, EMPTY_ALLOWED_VALUE, MULTI, PROJECT, GROUP);
            if (validateInvalidParameters != null) {
                result += validateInvalidParameters;
            }
            // isCustomEnum is true only for a bare "enum" type. getAllowedValuesSeparated fills
            // the map here through getAllowedValues.
            if (StringUtils.isEmpty(result) && isCustomEnum()) {
                Map<String, String> values = getAllowedValuesSeparated();
                // every custom enum entry needs both a label and a value
                for (Map.Entry<String, String> entry : values.entrySet()) {
                    if (StringUtils.isEmptyTrimmed(entry.getKey()) || StringUtils.isEmptyTrimmed(entry.getValue())) {
                        result += Localization.getString("macro.parameter.errorAllowedValuesInCustomEnum");
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Gathers every named parameter missing from the given list into one message, comma separated
     * in the parser's set order. For type=date with query=x and role=y, both query and role are
     * named in a single message.
     */
    private String validateInvalidParameters(String... validparameters) {
        Set<String> allNames = parser.getNamedParameterNames();
        List<String> validNames = Arrays.asList(validparameters);
        StringBuilder result = new StringBuilder();
        for (String parameterName : allNames) {
            if (!validNames.contains(parameterName)) {
                if (result.length() > 0) {
                    result.append(", ");
                }
                result.append(parameterName);
            }
        }
        return result.length() == 0 ? null : Localization.getString("macro.parameter.invalidParameter", getId(), result.toString());
    }

    private boolean isValidType() {
        boolean found;
        String typeValue = getType();
        if (typeValue == null) {
            return false;
        }
        found = false;
        // The loop does not stop at a match; it only records whether any entry equals the type.
        for (String validType : VALID_TYPES){
            if (validType.equals(typeValue)){
                found = true;
            }
        }
        return found;
    }
    
    /**
     * The id must match the character pattern and must not start with a hyphen, underscore or
     * digit, so "status1" passes and "1status" fails. An empty string matches the '*' pattern and
     * starts with none of these, so it passes.
     */
    public boolean isValidId(String id) {
        // A missing id (getId returns null when no id is given at all) is invalid.
        boolean matches = id != null && id.matches("[a-zA-Z0-9-_]*");
        if (matches && !id.startsWith("-") && !id.startsWith("_") && !id.startsWith("0") && !id.startsWith("1") && !id.startsWith("2") 
                && !id.startsWith("3") && !id.startsWith("4") && !id.startsWith("5") && !id.startsWith("6") && !id.startsWith("7") && !id.startsWith("8") && !id.startsWith("9")) {
            return true;
        }
        return false;
    }
    
    /**
     * "" or a missing type gives "string", "enum:status" gives "enum", and any other text is
     * returned unchanged, even if it is not a valid type.
     */
    public String getType() {
        String typeStr = parser.getNamedParameter(TYPE);
        if (JSSharedUtil.isEmptyString(typeStr)) {
            return STRING_TYPE;
        }
        if (typeStr.startsWith(ENUM_TYPE)) {
            return ENUM_TYPE;
        }
        return typeStr;
    }
    
    /**
     * For string type the raw value comes back as is, empty or null included. For every other type
     * an empty value becomes null, and a boolean "on" or "off" becomes "true" or "false".
     */
    public String getValue() {
        String valueStr = getValueString();
        if (isStringType()) {
            return valueStr;
        }
        if (JSSharedUtil.isEmptyString(valueStr)) {
            return null;
        }
        valueStr = correctBooleanValue(valueStr);
        return valueStr;
    }

    private boolean isStringType() {
        return STRING_TYPE.equals(getType());
    }

    /**
     * Only the exact strings "on" and "off" are mapped, and only for boolean type; "ON" and "yes"
     * pass through unchanged.
     */
    private String correctBooleanValue(String valueStr) {
        if (BOOLEAN_TYPE.equals(getType())) {
            if ("on".equals(valueStr)) {
                valueStr = "true";
            } else if ("off".equals(valueStr)) {
                valueStr = "false";
            }
        }
        return valueStr;
    }
    
    /**
     * A request value, once set, wins over the macro's value parameter, even when it is an empty
     * string.
     */
    public String getValueString() {
        if (requestValue != null) {
            return requestValue;
        }
        return parser.getNamedParameter(VALUE);
    }

    /**
     * Always reads the macro's own value parameter and ignores any request value, so allowed-value
     * lists built from it do not change with the request.
     */
    public String getValueOriginal() {
    	return correctBooleanValue(parser.getNamedParameter(VALUE));
    }

    private String getAllowedValuesString() {
        return parser.getNamedParameter(ALLOWED_VALUES);
    }
    
    /**
     * "a, b ,c" becomes [a, b, c]. The list comes from Arrays.asList, so its size is fixed. An
     * empty or missing value gives null, not an empty list.
     */
    public List<String> getValues() {
        String valStr = getValueString();
        if (JSSharedUtil.isEmptyString(valStr))  {
            return null;
        }
        String [] split = valStr.split(",");
        for (int i = 0; i < split.length; i++) {
            String string = split[i];
            split[i] = string.trim();
        }
        return Arrays.asList(split);
    }
    
    /**
     * Returns null when allowed-values is empty, even if a default value exists. Otherwise the
     * entries are split on commas and trimmed, and the macro's default value is appended when it
     * is not already present.
     */
    public List<String> getAllowedValues() {
        String allvalStr = parser.getNamedParameter(ALLOWED_VALUES);
        if (JSSharedUtil.isEmptyString(allvalStr)) {
            return null;
        }
        String [] split = allvalStr.split(",");
        for (int i = 0; i < split.length; i++) {
            String string = split[i];
            split[i] = string.trim();
        }
        List<String> result = new ArrayList<String>(Arrays.asList(split));
        if(isCustomEnum()) {
        	// The map is rebuilt from scratch on every call. Entries are stored value to label, so
        	// "High>h" is stored under key "h".
        	allowedValuesSeparated = new LinkedHashMap<String, String>();
        	for(String allowedValue : result) {
        		allowedValue = StringUtils.trim(allowedValue);
        		String[] labelAndValue = extractLabelAndValue(allowedValue);
        		allowedValuesSeparated.put(labelAndValue[1], labelAndValue[0]);
        	}
        }
        String defaultValue = getValueOriginal();
        if (defaultValue != null) {
            // With multi=true and "a,b" as default, each part is checked on its own; without
            // multi, "a,b" is treated as one value.
            if (isMulti() && defaultValue.contains(",")) {
                 for (String element : defaultValue.split(",")) {
                	 String value = element;
                	 value = value.trim();
                     // The whole default string is passed as defaultValue, so the length test
                     // inside checkValueAndAdd looks at all of "a,b" and not at the single part.
                     checkValueAndAdd(result, defaultValue, value);
                 }
                 return result;
            }
            defaultValue = defaultValue.trim();
            checkValueAndAdd(result, defaultValue, defaultValue);
        }
    
        return result;
    }
    
    /**
     * Keys are values and map values are labels, in allowed-values order, followed by any default
     * value added by checkValueAndAdd.
     */
    public @NotNull Map<String,String> getAllowedValuesSeparated() {
    	if(isCustomEnum()) {
    		if(allowedValuesSeparated == null) {
    			// Called only for its side effect of filling allowedValuesSeparated. If
    			// allowed-values is empty it returns early and the map stays null; an empty map is
    			// returned then.
    			getAllowedValues();
    		}
    		return allowedValuesSeparated != null ? allowedValuesSeparated : new LinkedHashMap<String,String>();
    	}else {
    		return new LinkedHashMap<String,String>();
    	}
    }

	/**
	 * True only for type "enum" with nothing after it. "enum:status" names an enumeration, so it
	 * is not custom.
	 */
	private boolean isCustomEnum() {
		if (ENUM_TYPE.equals(getType()) && getEnum() == null) {
			return true;
		}
		return false;
	}

	/**
	 * For a custom enum, allowedValuesSeparated must already exist; getAllowedValues builds it
	 * just before calling this.
	 */
	private void checkValueAndAdd(List<String> result, String defaultValue, String value) {
		if(isCustomEnum()) {
        	// The check is against map keys, not the result list. For allowed "High>h" and default
        	// "h", the result holds the raw "High>h" while the map already has key "h", so nothing
        	// is added. A default "x" is added to both, with "x" as its own label.
        	if (!allowedValuesSeparated.keySet().contains(value) && defaultValue.length() > 0){
        		result.add(value);
        		allowedValuesSeparated.put(value, value);
        	}
        }else {
        	if (!result.contains(value) && defaultValue.length() > 0){
                result.add(value);
             }
        }
	}
    
    /**
     * Returns {label, value}, with escaped separators resolved and both parts trimmed. Null or
     * empty input gives {"", ""}.
     */
    public static @NotNull String[] extractLabelAndValue(@Nullable String value) {
    	String[] result = { "", "" };
    	if (!StringUtils.isEmpty(value)) {
            Matcher matcher = labelValuePattern.matcher(value);
            boolean matches = matcher.matches();
            if (matches) {
            	result[0] = replaceEscapedSeparatorsAndTrim(matcher.group(1));
                result[1] = replaceEscapedSeparatorsAndTrim(matcher.group(2));
            } else {
                // With no '>' in the entry, the whole text is used as both label and value, so
                // "Open" becomes {"Open", "Open"}.
                result[0] = result[1] = replaceEscapedSeparatorsAndTrim(value);
            }
        }
    	return result;
    }
    
    private static @Nullable String replaceEscapedSeparatorsAndTrim(@Nullable String value) {
    	if (value != null) {
    		return StringUtils.trim(value.replaceAll(ESCAPED_ENUM_LABEL_VALUE_SEPARATOR, ENUM_LABEL_VALUE_SEPARATOR));
    	} else {
    		return StringUtils.getNotNull(value);
    	}
    }
    
    public String getRole() {
        String roleStr = parser.getNamedParameter(ROLE);
        if (JSSharedUtil.isEmptyString(roleStr)) {
            return null;
        }
        return roleStr;
    }
    
    public String getQuery() {
        String queryStr = parser.getNamedParameter(QUERY);
        if (JSSharedUtil.isEmptyString(queryStr)) { 
            return null;
        }
        return queryStr;
    }
    public String getSortBy() {
        String sortStr = parser.getNamedParameter(SORTBY);
        if (JSSharedUtil.isEmptyString(sortStr)) {
            return null;
        }
        return sortStr;
    }
    
    /**
     * For "enum:status" the length 11 is greater than 4, and substring(5) skips "enum" and the one
     * character after it, giving "status". A bare "enum" gives null.
     */
    public String getEnum() {
        String enumStr = parser.getNamedParameter(TYPE);
        if (JSSharedUtil.isEmptyString(enumStr)) {
            return null;
        }
        if (enumStr.length() <= ENUM_TYPE.length()) {
            return null;
        }
        enumStr = enumStr.substring(ENUM_TYPE.length() + 1);
        return enumStr;
    }
    /**
     * Boolean.parseBoolean returns true only for "true" in any letter case; "yes" or "1" count as
     * false.
     */
    public boolean isMulti() {
        String multiStr = parser.getNamedParameter(MULTI);
        if (JSSharedUtil.isEmptyString(multiStr)) { 
            return false;
        }
        return Boolean.parseBoolean(multiStr);
    }
    
    public boolean hasEmptyAllowedValue() {
        String emptyStr = parser.getNamedParameter(EMPTY_ALLOWED_VALUE);
        if (JSSharedUtil.isEmptyString(emptyStr)) { 
            return false;
        }
        return Boolean.parseBoolean(emptyStr);
    }
    
    /**
     * Falls back to the first anonymous parameter when no named id is given, which is why validate
     * allows one anonymous parameter in that case.
     */
    public String getId() {
        String id = parser.getNamedParameter(ID);
        if (id == null) {
            id = parser.getAnonymousParameter(0);
        }
        return id;
    }
    
    /**
     * Project wins over group, and group wins over the page's project id. If none of them is set,
     * the result is null.
     */
    public IScope getScope() {
        String project = parser.getNamedParameter(PROJECT);
        if (!JSSharedUtil.isEmptyString(project)) {
            if (VALUE_CURRENT.equals(project.trim())) {
                return new ProjectScope(this.projectId);
            } else {
                return new ProjectScope(project);
            }
        }
        String group = parser.getNamedParameter(GROUP);
        if (!JSSharedUtil.isEmptyString(group)) {
            if (VALUE_CURRENT.equals(group.trim())) {
                // Group "@current" returns null here without falling back to the page's project
                // id.
                return null;
            } else {
                return new ProjectGroupScope(group);
            }
        }
        
        if (!JSSharedUtil.isEmptyString(projectId)) {
            return new ProjectScope(projectId);
        }
        return null;
    }
    
    /**
     * Set before reading values so that getValueString, getValue and getValues return the request
     * value instead of the macro's.
     */
    public void setRequestValue(String value) {
        this.requestValue = value;
    }
    
    public String getProjectId() {
        return this.projectId;
    }
    
    public String getRequestValue() {
        return this.requestValue;
    }
    
    public WikiMacroParametersParser getMacroParser(){
        return this.parser;
    }
}
