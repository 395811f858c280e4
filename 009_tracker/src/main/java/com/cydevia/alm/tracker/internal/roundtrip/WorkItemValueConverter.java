/*
 * Converts raw import values, such as strings, Text, numbers, dates or lists taken from
 * spreadsheet cells, into values that fit a work item field. The public convertValue first
 * resolves the field's type through getFieldType, then dispatches. The special field ids
 * linkedWorkItems and hyperlinks come first, then Category or User multi-references, single
 * references, single enums, lists of enums, and finally primitive types matched by class name.
 * Anything left over throws InvalidValueException. An optional mapping translates raw strings
 * before lookup, and a value the mapping lacks becomes null. The protected guess hooks return
 * their input unchanged so subclasses can reinterpret ids.
 */
package com.cydevia.alm.tracker.internal.roundtrip;

import com.cydevia.alm.tracker.internal.TypeHelper;
import com.cydevia.alm.tracker.internal.importers.excel.ExcelDocument;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.core.util.types.Currency;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.types.TimeOnly;
import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.ICustomFieldsService;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.IListType;
import com.cydevia.subterra.base.data.model.IPrimitiveType;
import com.cydevia.subterra.base.data.model.IReferenceType;
import com.cydevia.subterra.base.data.model.IType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Default converter which should work from most cases.
 * But if you need to deal with exceptional types of conversions 
 * you can extend the converter.
 * 
 * The probably most tricky conversion is the conversion of enum to strings, numerics
 * to enum option id's and conversion to references.
 */
public class WorkItemValueConverter implements IWorkItemValueConverter {

    /**
     * Parsed form of one linked work item entry: an optional role, an optional project, the item
     * id or URL, and whether it is an external URL link.
     */
    static public class LinkInfo {
        public String role;
        public String project;
        public String wiId;
        public boolean isExternal;
        
        public LinkInfo(String role, String project, String wiId, boolean isExternal) {
            this.role = role;
            this.project = project;
            this.wiId = wiId;
            this.isExternal = isExternal;
        }
        
        @Override
        public boolean equals(Object obj) {
            LinkInfo other = (LinkInfo)obj;
            if (!areEqual(this.role, other.role)) {
                return false;
            }
            if (!areEqual(this.project, other.project)) {
                return false;
            }
            if (!areEqual(this.wiId, other.wiId)) {
                return false;
            }
            if (this.isExternal != other.isExternal) {
                return false;
            }
            return true;
        }
        
        /**
         * Null-safe comparison: two nulls are equal, and a null never equals a non-null.
         */
        private boolean areEqual(Object o1, Object o2) {
            if (o1 == o2) {
                return true;
            }
            if (o1 != null) {
                return o1.equals(o2);
            }
            return (o2 == null);
        }
        
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("LinkInfo[");
            sb.append("role:").append(role);
            sb.append(", project:").append(project);
            sb.append(", wiId:").append(wiId);
            sb.append(", isExternal:").append(isExternal);
            sb.append("]");
            return sb.toString();
        }
    }

    /**
     * Enumeration id whose option ids are pulled out of bracketed labels or numbers in
     * convertEnumOptionToId.
     */
    protected static final String ENUM_ID_PRIORITY = "priority";
    
    @SuppressWarnings("null")
    @Override
    public Object convertValue(Object value, String fieldId, Map<String, String> mapping, boolean splitValues, IWorkItem workItem) {

        // getFieldType throws a user-facing error when the field is neither a prototype key nor a
        // valid custom field, so conversion never starts for unknown fields.
        final IType type = getFieldType(fieldId, workItem);
        
        return convertValue(value, type, fieldId, mapping, splitValues, workItem);
    }

    @SuppressWarnings("null")
    public Object convertValue(Object value, IType type, String fieldId, Map<String, String> mapping, boolean splitValues, IWorkItem workItem) {
        
        // Each entry has the form role:project/id or role:URL, and both role and project are
        // optional. Example: "parent:PROJ/WI-12" yields role parent, project PROJ and id WI-12.
        if ("linkedWorkItems".equals(fieldId)) {
            List<String> values = getValues(value, splitValues);
            List<LinkInfo> links = new ArrayList<LinkInfo>();
            
            for (Object element : values) {
                String val = (String)element;
                String role = null;
                String project = null;
                int roleDelimiter = val.indexOf(":");
                if (roleDelimiter != -1 && roleDelimiter != val.indexOf("://")) {
                    role = val.substring(0, roleDelimiter);
                    val = val.substring(roleDelimiter + 1);
                }
                final String lcVal = val.toLowerCase();
                if (lcVal.startsWith("http://") || lcVal.startsWith("https://")) {
                    links.add(new LinkInfo(role, null, val, true));
                } else {
                    // Only the first slash separates the project, so "P/a/b" gives project P and
                    // id "a/b".
                    if (val.contains("/")) {
                        project = val.substring(0, val.indexOf("/"));
                        val = val.substring(val.indexOf("/") + 1);
                    }
                    links.add(new LinkInfo(role, project, val, false));
                }
            }
            return links;
        }
        
        // Builds a URL-to-role map in input order. A repeated URL keeps its first position but
        // takes the later role.
        if ("hyperlinks".equals(fieldId)) {
            List<String> values = getValues(value, splitValues);
            Map<String, String> hyperlinks = new LinkedHashMap<String, String>();
            
            for (Object element : values) {
                String val = (String)element;
                String role = null;
                int indexOfDoubleDot = val.indexOf(":");
                // A colon directly followed by a slash is taken as part of the URL rather than a
                // role separator. A value ending in a colon is read as a role with an empty URL.
                if (indexOfDoubleDot != -1 && (indexOfDoubleDot + 1 >= val.length() || val.charAt(indexOfDoubleDot + 1) != '/')) {
                    role = val.substring(0, val.indexOf(":"));
                    val = val.substring(val.indexOf(":") + 1);
                }
                hyperlinks.put(val, role);
            }
            return hyperlinks;
        }
        
        if (TypeHelper.isMultiReference(type, "Category") 
                || TypeHelper.isMultiReference(type, "User")) {
            return convertMultiReference(value, mapping, splitValues, (IReferenceType)((IListType)type).getItemType(), fieldId, workItem);
        }
        
        else if (TypeHelper.isReference(type)) { // single reference
            return convertReference(value, mapping, (IReferenceType)type, fieldId, workItem);
        }
        
        else if (TypeHelper.isEnumSingle(type)) {
            // With a mapping, the raw value is the key, so a value missing from the mapping turns
            // into a null option id.
            return convertEnumOption(mapping != null ? mapping.get(value) : value, (IEnumType)type, fieldId, workItem);
        }
        
        else if (TypeHelper.isList(type)) {
            IListType listType = (IListType)type;
            IType itemType = listType.getItemType();
            
            if (TypeHelper.isEnumSingle(itemType)) {
                List<String> values = getValues(value, splitValues);
                
                @SuppressWarnings("unchecked")
                final Collection<IEnumOption> options = (Collection<IEnumOption>)workItem.getValue(fieldId);
                
                options.clear();
                
                for (String tableValue : values) {
                    tableValue = mapping != null ? mapping.get(tableValue) : tableValue;
                    // Entries the mapping does not know and ids that resolve to no option are
                    // skipped instead of failing.
                    if (tableValue != null) {
                        final IEnumOption option = convertEnumOption(tableValue, (IEnumType)((IListType)type).getItemType(), fieldId, workItem);
                        if (option != null) {
                            options.add(option);
                        }
                    }
                }
                return options;
            }
        }
        
        if (TypeHelper.isPrimitive(type)) {
            IPrimitiveType primitiveType = (IPrimitiveType)type;
            String typeName = primitiveType.getTypeName();
            
            if (String.class.getName().equals(typeName)) {
                return convertString(value, fieldId, workItem);
            }
            if (java.util.Date.class.getName().equals(typeName)) {
                return convertDate(value, fieldId, workItem);
            }
            if (DateOnly.class.getName().equals(typeName)) {
                return convertDateOnly(value, fieldId, workItem);
            }
            if (TimeOnly.class.getName().equals(typeName)) {
                return convertTimeOnly(value, fieldId, workItem);
            }
            if (DurationTime.class.getName().equals(typeName)) {
                return convertDuration(value, fieldId, workItem);
            }
            if (Boolean.class.getName().equals(typeName)) {
                return convertBoolean(value, fieldId, workItem);
            }
            if (Integer.class.getName().equals(typeName)) {
                return convertInteger(value, fieldId, workItem);
            }
            if (Float.class.getName().equals(typeName)) {
                return convertFloat(value, fieldId, workItem);
            }
            if (Currency.class.getName().equals(typeName)) {
                return convertCurrency(value, fieldId, workItem);
            }
            if (Text.class.getName().equals(typeName)) {
                return convertText(value, fieldId, workItem);
            }
        }

        // Reached for primitive type names not listed above and for types matched by none of the
        // branches.
        throw new InvalidValueException(value, fieldId, workItem);
    }
    
    
    @SuppressWarnings({ "null", "unchecked" })
    private static List<String> getValues(Object value, boolean splitValues) {
        List<String> values = new ArrayList<String>();
        if (value instanceof List<?>) {
            values.addAll((List<String>)value);
        } else if (value instanceof Text || value instanceof String) {
            values.addAll(ExcelDocument.getValuesFromText(value, splitValues));
        }
        return values;
    }

    /**
     * Two steps: the raw value becomes an option id, and the work item then resolves that id for
     * the field.
     */
    protected IEnumOption convertEnumOption(Object value, IEnumType type, String fieldId, IWorkItem workItem) {
        String optionId = convertEnumOptionToId(value, type, fieldId);
        return workItem.getEnumerationOptionForField(fieldId, optionId);
    }
    
    /**
     * Returns null for null or empty input. Values that are neither String nor Text skip the guess
     * hook and give null, except numbers for the priority enumeration.
     */
    public String convertEnumOptionToId(Object value, IEnumType type, String fieldId) {
        if (value == null) {
            return null;
        }
        
        String newOptionId = null;
        String valueStr = getStringValue(value);
        if (valueStr != null) {
            if (ObjectUtils.emptyString(valueStr)) {
                return null;
            }
            newOptionId = guessEnumOptionId(valueStr, type, fieldId);
        }
    
        // For priority, a string label such as "High [2.0]" yields "2.0" through
        // PRIORITY_LABEL_PATTERN. A number such as 2 becomes "2.0" through its double value,
        // matching the decimal form of the bracketed labels. Text input gets no label extraction.
        if (ENUM_ID_PRIORITY.equals(type.getEnumerationId())) {
            if (value instanceof String) {
                Matcher matcher = PRIORITY_LABEL_PATTERN.matcher(newOptionId);
                if (matcher.matches()) {
                    newOptionId = matcher.group(1);
                }
            } 
            if (value instanceof Number) {
                newOptionId = String.valueOf(((Number)value).doubleValue());
            }
        }
        return newOptionId;
    }
    
    /**
     * Returns null for anything other than String or Text, and callers treat that null as the cue
     * to try their numeric or other branches. Because null input throws here, every caller checks
     * for null first.
     */
    private static String getStringValue(Object value) {
        if (value == null) {
            throw new IllegalArgumentException("value is null");
        }
        if (value instanceof String) {
            return (String)value;
        }
        if (value instanceof Text) {
            return ((Text)value).convertToPlainText().getContent();
        }
        return null;
    }

    /**
     * Override point for mapping display text to an option id. By default the text is used as the
     * id.
     */
    protected String guessEnumOptionId(String valueStr, IEnumType type, String fieldId) {
        return valueStr;
    }

    /**
     * Non-string values are formatted by convertToString, so a Double 5.0 is stored as "5".
     */
    protected String convertString(Object value, String fieldId, IWorkItem workItem) {
        if (value == null) {
            return null;
        }
        
        String valueStr = getStringValue(value);
        if (valueStr != null) {
            return valueStr;
        }
        
        return convertToString(value);
    }

    /**
     * Only java.util.Date instances are accepted, and date text is rejected with
     * InvalidValueException.
     */
    protected java.util.Date convertDate(Object value, String fieldId, IWorkItem workItem) {
        if (value == null) {
            return null;
        }

        if (value instanceof java.util.Date) {
            return (java.util.Date)value;
        }

        throw new InvalidValueException(value, fieldId, workItem);
    }

    /**
     * Keeps only the date part by wrapping the Date in DateOnly. Other inputs are rejected.
     */
    protected DateOnly convertDateOnly(Object value, String fieldId, IWorkItem workItem) {
        if (value == null) {
            return null;
        }

        if (value instanceof java.util.Date) {
            return new DateOnly((java.util.Date)value);
        }

        throw new InvalidValueException(value, fieldId, workItem);
    }

    /**
     * Keeps only the time of day by wrapping the Date in TimeOnly. Other inputs are rejected.
     */
    protected TimeOnly convertTimeOnly(Object value, String fieldId, IWorkItem workItem) {
        if (value == null) {
            return null;
        }

        if (value instanceof java.util.Date) {
            return new TimeOnly((java.util.Date)value);
        }

        throw new InvalidValueException(value, fieldId, workItem);
    }

    /**
     * An empty string becomes null, existing Text is returned without re-wrapping, and any other
     * value is formatted by convertToString and wrapped as plain text.
     */
    protected Object convertText(Object value, String fieldId, IWorkItem workItem) {
        if (value == null) {
            return null;
        }

        if (value instanceof String) {
            String valueStr = (String)value;
            if (ObjectUtils.emptyString(valueStr)) {
                return null;
            }
            return Text.plain(valueStr);
        } else if (value instanceof Text) {
            return value;
        }
        return Text.plain(convertToString(value));
    }
    
    /**
     * Removes a trailing ".0" that whole-valued doubles get from String.valueOf. Double 12.0 gives
     * "12", 12.5 stays "12.5", and 1.0E10 is kept because it does not end in ".0".
     */
    protected String convertToString(Object value) {
        if (value instanceof Number) {
            String strVal = String.valueOf(value);
            if (strVal.endsWith(".0")) {
                return strVal.substring(0, strVal.indexOf("."));
            }
        }
        return String.valueOf(value);
    }

    /**
     * Text is parsed with Currency.parse, and any failure is rethrown with a localized message
     * that includes the raw text. Numbers are converted directly.
     */
    protected Currency convertCurrency(Object value, String fieldId, IWorkItem workItem) {
        if (value == null) {
            return null;
        }

        String valueStr = getStringValue(value);
        if (valueStr != null) {
            if (ObjectUtils.emptyString(valueStr)) {
                return null;
            }
            try {
                return Currency.parse(valueStr);
            } catch (Exception e) {
                throw new UserFriendlyRuntimeException(
                        Localization.getString("core.import.errorFailedToConvertValueToCurrency") +
                        Localization.getString("definition.colon") + " " + valueStr, e);
            }
        } 
        
        if (value instanceof Number) {
            double doubleValue = ((Number)value).doubleValue();
            // Building the BigDecimal from the double's decimal text keeps the typed amount, so 0.1
            // stays 0.1.
            return new Currency(BigDecimal.valueOf(doubleValue));
        }

        throw new InvalidValueException(value, fieldId, workItem);
    }

    /**
     * Text such as "1.5" is parsed with Float.parseFloat, with a localized error on bad input.
     * Numeric cell values are narrowed with floatValue.
     */
    protected Float convertFloat(Object value, String fieldId, IWorkItem workItem) {
        if (value == null) {
            return null;
        }

        String valueStr = getStringValue(value);
        if (valueStr != null) {
            if (ObjectUtils.emptyString(valueStr)) {
                return null;
            }
            try {
                return Float.parseFloat(valueStr);
            } catch (NumberFormatException e) {
                throw new UserFriendlyRuntimeException(
                        Localization.getString("core.import.errorFailedToConvertValueToFloat") + 
                        Localization.getString("definition.colon") + " " + valueStr, e);
            }
        }

        if (value instanceof Number) {
            return ((Number)value).floatValue();
        }

        throw new InvalidValueException(value, fieldId, workItem);
    }

    /**
     * Text must be a plain integer, so "3.0" fails with a localized error. Numeric values are
     * truncated by intValue, so 3.7 becomes 3.
     */
    protected Object convertInteger(Object value, String fieldId, IWorkItem workItem) {
        if (value == null) {
            return null;
        }

        String valueStr = getStringValue(value);
        if (valueStr != null) {
            if (ObjectUtils.emptyString(valueStr)) {
                return null;
            }
            try {
                return Integer.parseInt(valueStr);
            } catch (NumberFormatException e) {
                throw new UserFriendlyRuntimeException(
                        Localization.getString("core.import.errorFailedToConvertValueToInteger") +
                        Localization.getString("definition.colon") + " " + valueStr, e);
            }
        }

        if (value instanceof Number) {
            return ((Number)value).intValue();
        }

        throw new InvalidValueException(value, fieldId, workItem);
    }

    /**
     * The greedy leading ".*" makes the last bracketed run of digits and dot win. "Critical [1.0]
     * x" captures "1.0", and "[]" captures an empty id.
     */
    protected static Pattern PRIORITY_LABEL_PATTERN = Pattern.compile(".*\\[([0-9]*\\.?[0-9]*)\\].*");
    /**
     * Matches the whole string without regard to case, so "YES" is true while "y" or "1" is false.
     * Any other non-empty text becomes false rather than an error.
     */
    protected static Pattern BOOLEAN_TRUE_PATTERN = Pattern.compile("(?i)(true|yes)");

    protected Boolean convertBoolean(Object value, String fieldId, IWorkItem workItem) {
        if (value == null) {
            return null;
        }

        String valueStr = getStringValue(value);
        if (valueStr != null) {
            if (ObjectUtils.emptyString(valueStr)) {
                return null;
            }

            return BOOLEAN_TRUE_PATTERN.matcher(valueStr).matches();
        }
        
        if (value instanceof Boolean) {
            return (Boolean)value;
        }

        throw new InvalidValueException(value, fieldId, workItem);
    }

    /**
     * Text goes to DurationTime.fromString, with a localized error on failure. A number is first
     * formatted as a double, for example 2 as "2.0", and then parsed the same way, but without the
     * localized wrapping.
     */
    protected DurationTime convertDuration(Object value, String fieldId, IWorkItem workItem) {
        if (value == null) {
            return null;
        }

        String valueStr = getStringValue(value);
        if (valueStr != null) {
            if (ObjectUtils.emptyString(valueStr)) {
                return null;
            }
            try {
                return DurationTime.fromString(valueStr);
            } catch (Exception e) {
                throw new UserFriendlyRuntimeException(
                        Localization.getString("core.import.errorFailedToConvertValueToDuration") +
                        Localization.getString("definition.colon") + " " + valueStr, e);
            }
        }

        if (value instanceof Number) {
            double doubleValue = ((Number)value).doubleValue();
            return DurationTime.fromString(String.valueOf(doubleValue));
        }

        throw new InvalidValueException(value, fieldId, workItem);
    }

    /**
     * Only String or Text values can name a reference, and other types throw. A missing mapping
     * entry gives null, which getObjectById turns into a null reference.
     */
    private IPObject convertReference(Object value, Map<String, String> mapping, IReferenceType referenceType, String fieldId, IWorkItem workItem) {
        if (value == null) {
            return null;
        }
        String valueStr = getStringValue(value);
        if (valueStr != null) {
            if (ObjectUtils.emptyString(valueStr)) {
                return null;
            }
            String protoName = referenceType.getPrototype();
            valueStr = (mapping != null) ? mapping.get(valueStr) : valueStr;
            String id = guessReferencedObjectId(valueStr, referenceType, fieldId, workItem);
            return getObjectById(id, protoName, workItem);
        }
        throw new InvalidValueException(value, fieldId, workItem);
    }

    @SuppressWarnings("null")
    private List<IPObject> convertMultiReference(Object value, Map<String, String> mapping, boolean splitValues, IReferenceType referenceType, String fieldId, IWorkItem workItem) {
        if (value == null) {
            return null;
        }
        
        List<String> values = getValues(value, splitValues);
        List<IPObject> result = new ArrayList<IPObject>();
        
        for (String pObjectValue : values) {
            if (pObjectValue != null && !ObjectUtils.emptyString(pObjectValue)) {
                String protoName = referenceType.getPrototype();
                pObjectValue = (mapping != null) ? mapping.get(pObjectValue) : pObjectValue;
                String id = guessReferencedObjectId(pObjectValue, referenceType, fieldId, workItem);
                IPObject objectById = getObjectById(id, protoName, workItem);
                
                if (objectById != null) {
                    result.add(objectById);
                }
            }
        }
        return result;
    }

    /**
     * Override point for turning display text, such as a user name, into an object id. By default
     * the text is used as the id.
     */
    protected String guessReferencedObjectId(String valueStr, IReferenceType referenceType, String fieldId, IWorkItem workItem) {
        return valueStr;
    }

    /**
     * Resolves only the TimePoint, Category and User prototypes. Time points and categories are
     * looked up in the work item's project, users through the tracker service, and any other
     * prototype gives null.
     */
    protected IPObject getObjectById(String valueStr, String protoName, IWorkItem workItem) {
        if (valueStr == null || valueStr.isEmpty()) {
            return null;
        }
        
        if ("TimePoint".equals(protoName)) {
            return workItem.getProject().getTimePoint(valueStr);
        }
        
        if ("Category".equals(protoName)) {
            return workItem.getProject().getCategory(valueStr);
        }
        
        if ("User".equals(protoName)) {
            return workItem.getTrackerService().getTrackerUser(valueStr);
        }
        
        return null;
    }

    /**
     * User-facing error naming the field, the offending value and its class.
     */
    static public class InvalidValueException extends UserFriendlyRuntimeException {

        public InvalidValueException(Object value, String fieldId, IWorkItem workItem) {
            super(createMessage(value, fieldId, workItem));
        }

        @SuppressWarnings("null")
        private static String createMessage(Object value, String fieldId, IWorkItem workItem) {
            final String workItemId = workItem != null ? workItem.getId() : "";
            // A null value is reported with the class text "null".
            final String valueClass = value != null ? value.getClass().getName() : String.valueOf((String)null);

            // Persisted work items add their id to the message, while new ones use a variant
            // without an id.
            if (workItem != null && workItem.isPersisted()) {
                return Localization.getString("core.import.errorInvalidValueForWorkItemField", new String[] { fieldId, String.valueOf(value), valueClass, workItemId });
            } else {
                return Localization.getString("core.import.errorInvalidValueForNewWorkItemField", new String[] { fieldId, String.valueOf(value), valueClass });
            }
        }
    }

    /**
     * Custom fields are those in the work item's valid custom field ids. When a field is also a
     * prototype key, the custom field prototype's type takes precedence.
     */
    protected IType getFieldType(String fieldId, IWorkItem workItem) {
        final ICustomFieldsService customFields = workItem.getDataSvc().getCustomFieldsService();
        final Collection<?> customFieldIds = customFields.getValidCustomFieldIds(workItem);
        final IPrototype proto = workItem.getPrototype();
        final boolean custom = customFieldIds.contains(fieldId);
        if (!proto.isKeyDefined(fieldId) && !custom) {
            throw new UserFriendlyRuntimeException(Localization.getString("core.import.errorUnknownWorkItemField", new String[] { fieldId, workItem.getId() }));
        }					
        final IType type;
        if (custom) {
            type = workItem.getCustomFieldPrototype(fieldId).getType();
        } else {
            type = proto.getKeyType(fieldId);
        }
        return type;
    }
    
    /**
     * Same membership test as getFieldType, but it returns false instead of throwing, and it
     * checks prototype keys first so custom fields are loaded only when needed.
     */
    static public boolean isValidField(String fieldId, IWorkItem workItem) {
        if (workItem.getPrototype().isKeyDefined(fieldId)) {
            return true;
        } else {
            final ICustomFieldsService customFields = workItem.getDataSvc().getCustomFieldsService();
            return customFields.getValidCustomFieldIds(workItem).contains(fieldId);
        }
    }
    
}
