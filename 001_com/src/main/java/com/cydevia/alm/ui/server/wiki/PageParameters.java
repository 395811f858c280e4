/*
 * Holds the values of a wiki page's parameter macros, keyed by parameter id, and turns them into
 * identifier strings for queries or escaped labels for display. Each processParameter call parses
 * one macro's text and builds its configuration. A request parameter or an explicit value can
 * override the default, and the definition is then validated. The raw values are converted by a
 * value handler and stored in this map, and problems are reported as an inline HTML block. The
 * configurationMap and the stored values use the same ids, so the read methods only give results
 * for ids processed earlier. Value conversion and allowed-value lookup are done by two helper
 * handlers created on first use and given this object.
 */
package com.cydevia.alm.ui.server.wiki;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.ITimePointsManager;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.ITimePoint;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.ITrackerUser;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.web.internal.shared.JSTimePoint;
import com.cydevia.alm.ui.shared.wiki.JSCurrentValue;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.shared.wiki.WikiMacro;
import com.cydevia.portal.shared.wiki.WikiMacroParametersParser;
import com.cydevia.portal.shared.wiki.WikiNode;
import com.cydevia.portal.shared.wiki.WikiPage;
import com.cydevia.portal.shared.wiki.WikiParser;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Extends LinkedHashMap so each processed id maps to its converted value: a single object, or a
 * List for multi-valued parameters. Ids keep the order in which they were first processed, and
 * processing an id again replaces its value without moving it.
 */
public class PageParameters extends LinkedHashMap<String, Object> implements IPageParameters {
    /**
     * Tokens a macro value can use for the current user, today's date or the current item;
     * isCurrent decides which one applies to which type.
     */
    private static final String ME_VALUE = "@me";
    private static final String TODAY_VALUE = "@today";
    private static final String CURRENT_VALUE = "@current";
    /**
     * The id-string forms join with a bare comma, while the render forms use comma plus space for
     * readable labels.
     */
    private static final String DEFAULT_SEPARATOR = ",";
    private static final String DEFAULT_RENDER_SEPARATOR = ", ";

    /**
     * Filled on the first getTrackerService call and reused afterwards.
     */
    protected ITrackerService trackerService = null;
    /**
     * Filled by processParameter before validation, so a definition that fails validation is still
     * found here.
     */
    public HashMap<String, ParameterMacroConfiguration> configurationMap = new HashMap<>();
    private HttpServletRequest request;
    /**
     * Unescaped macro text, stored only for definitions that passed validation; read back by
     * reconstructMacroText.
     */
    private HashMap<String, String> originalMacroTexts = new HashMap();
    /**
     * Both handlers are created on first use with this object passed in.
     */
    private PageParametersValueHandler pageParametersValueHandler;
    private PageParametersAllowedValuesHandler allowedValuesHandler;

    public PageParameters() {
    }

    /**
     * When no request is set, processParameter skips the query-parameter override.
     */
    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }

    @NotNull
    ITrackerService getTrackerService() {
        if (this.trackerService == null) {
            this.trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
        }

        return this.trackerService;
    }

    /**
     * Only the request, if one is set, can override the macro's default here.
     */
    public String processParameter(String macroText, String projectId) {
        return this.processParameter(macroText, projectId, null);
    }

    /**
     * Returns an empty string on success, or an HTML div holding an error (red) or a notice about
     * unresolvable values (gray). The explicit valueFromRequest is applied after the request
     * parameter, so it wins when both are present.
     */
    public String processParameter(String macroText, String projectId, String valueFromRequest) {
        // The macro text and the value may carry numeric character references for wiki characters;
        // these are turned back into plain characters before parsing.
        macroText = this.unEscape(macroText);
        String value = this.unEscape(valueFromRequest);
        WikiMacro macro = this.reconstructMacro(macroText);
        ParameterMacroConfiguration conf = new ParameterMacroConfiguration(macro, projectId);
        String id = conf.getId();
        // Without an id nothing is stored in either map.
        if (JSSharedUtil.isEmptyString(id)) {
            return (new StringBuilder()).append("<div style=\"color:red;font-weight:bold;\">").append(Localization.getString("macro.parameter.emptyId")).append("</div>").toString();
        }
        if (this.request != null) {
            String requestValue = this.request.getParameter(id);
            if (requestValue != null) {
                conf.setRequestValue(requestValue);
            }
        }

        if (value != null) {
            conf.setRequestValue(value);
        }

        // Stored before validation so isInvalidDefinition and getConfiguration can still see a
        // failed definition.
        this.configurationMap.put(id, conf);
        // Null means valid; any other result is the message shown in the red div.
        String validate = conf.validate();
        if (validate != null) {
            return (new StringBuilder()).append("<div style=\"color:red;font-weight:bold;\">").append(validate).append("</div>").toString();
        } else {
            this.originalMacroTexts.put(id, macroText);
            // Each raw value is converted separately, and values that convert to null are dropped.
            // For example, three raw values with one converted to null give a two-element list.
            if (conf.isMulti()) {
                List<String> values = conf.getValues();
                List resultValues = new ArrayList();
                if (values != null) {
                    Iterator valuesIterator = values.iterator();

                    while (valuesIterator.hasNext()) {
                        String rawValue = (String) valuesIterator.next();
                        Object handleValue = this.handleValue(conf, rawValue);
                        if (handleValue != null) {
                            resultValues.add(handleValue);
                        }
                    }
                }

                this.put(id, resultValues);
            } else {
                // A single-valued parameter stores the converted object itself, which may be null.
                this.put(id, this.handleValue(conf, conf.getValue()));
            }

            // Computes the allowed values now only so a configuration error appears as a red
            // message; the list is discarded, and the value stored above stays in place.
            try {
                this.getAllowedValues(id);
            } catch (UserFriendlyRuntimeException e) {
                return (new StringBuilder()).append("<div style=\"color:red;font-weight:bold;\">").append(e.getMessage()).append("</div>").toString();
            }

            // The names are HTML-escaped and joined with comma plus space, so values a and b
            // appear as "a, b"; the converted value is still stored.
            if (conf.unResolvableValues.size() > 0) {
                String ids = "";
                Iterator iterator = conf.unResolvableValues.iterator();

                while (iterator.hasNext()) {
                    String unresolvableValue = (String) iterator.next();
                    ids = (new StringBuilder()).append(ids).append(escapeHtml(unresolvableValue)).toString();
                    if (iterator.hasNext()) {
                        ids = (new StringBuilder()).append(ids).append(", ").toString();
                    }
                }

                String unresolvableTypeString = conf.getType();
                // Enum parameters name their enumeration in the notice, while other parameters
                // name their type.
                if ("enum".equals(unresolvableTypeString)) {
                    return (new StringBuilder()).append("<div style=\"color:gray;font-weight:bold;\">").append(Localization.getString("macro.parameter.unresolvableEnumValues", new Object[] { id, conf.getEnum(), ids })).append("</div>").toString();
                } else {
                    return (new StringBuilder()).append("<div style=\"color:gray;font-weight:bold;\">").append(Localization.getString("macro.parameter.unresolvableValues", new Object[]{id, conf.getType(), ids})).append("</div>").toString();
                }
            } else {
                return "";
            }
        }
    }

    /**
     * Null when the id was never processed.
     */
    public WikiMacroParametersParser getMacroParser(String id) {
        ParameterMacroConfiguration conf = this.configurationMap.get(id);
        return conf != null ? conf.getMacroParser() : null;
    }

    /**
     * Turns the listed numeric references back into their characters, for example &#123; into {;
     * any other text or entity is left as it is, and null passes through.
     */
    public String unEscape(String value) {
        if (value == null) {
            return null;
        } else {
            value = value.replace("&#123;", "{");
            value = value.replace("&#125;", "}");
            value = value.replace("&#091;", "[");
            value = value.replace("&#092;", "\\");
            value = value.replace("&#093;", "]");
            value = value.replace("&#042;", "*");
            value = value.replace("&#126;", "~");
            value = value.replace("&#045;", "-");
            value = value.replace("&#095;", "_");
            value = value.replace("&#124;", "|");
            return value;
        }
    }

    /**
     * An id that was never processed counts as invalid; otherwise validation runs again on the
     * stored configuration.
     */
    public boolean isInvalidDefinition(String id) {
        ParameterMacroConfiguration conf = this.configurationMap.get(id);
        if (conf == null) {
            return true;
        } else {
            return conf.validate() != null;
        }
    }

    public boolean definitionExist(String id) {
        ParameterMacroConfiguration conf = this.configurationMap.get(id);
        return conf != null;
    }

    Object handleValue(ParameterMacroConfiguration conf, String value) {
        if (this.pageParametersValueHandler == null) {
            this.pageParametersValueHandler = new PageParametersValueHandler(this);
        }
        return this.pageParametersValueHandler.handleValue(conf, value);
    }

    public boolean isCurrent(String value, String type) {
        if ("user".equals(type) && "@me".equals(value)) {
            return true;
        } else if ("date".equals(type) && "@today".equals(value)) {
            return true;
        } else {
            return "@current".equals(value);
        }
    }

    @NotNull
    ITrackerUser getCurrentUser() {
        // Looks up the logged-in user id through the security service, then maps that id to a
        // tracker user.
        String userId = this.getTrackerService().getDataService().getSecurityService().getCurrentUser();
        return this.getTrackerService().getTrackerUser(userId);
    }

    @Nullable
    ITimePoint getCurrentTimePoint(ITimePointsManager timePointsManager, IContextId contextId) {
        // May return null when no nearest time point is found.
        return timePointsManager.getNearestTimePoint(contextId, false);
    }

    /**
     * Derives a work item type id from an enum key of the form typeId-rest. It scans the WorkItem
     * type enumeration of the context and returns the first type whose id plus a hyphen starts the
     * key, so key "task-status" with a type "task" gives "task". Null when the key is null, has no
     * hyphen, or matches no type.
     */
    @Nullable
    String getControlValue(ParameterMacroConfiguration conf, IContextId contextId) {
        String enumValue = conf.getEnum();
        if (enumValue != null && enumValue.contains("-")) {
            IEnumeration typeEnum = this.getTrackerService().getDataService().getEnumerationForKey("WorkItem", "type", contextId);
            List allOptions = typeEnum.getAllOptions();
            Iterator iterator = allOptions.iterator();

            ITypeOpt wiType;
            // The loop ends either on a match, falling through to return that type, or when the
            // options run out.
            do {
                if (!iterator.hasNext()) {
                    return null;
                }

                wiType = (ITypeOpt) iterator.next();
            } while (!enumValue.startsWith((new StringBuilder()).append(wiType.getId()).append("-").toString()));

            return wiType.getId();
        } else {
            return null;
        }
    }

    /**
     * May throw UserFriendlyRuntimeException. processParameter turns it into a red message, and
     * the allowed-value string methods catch it as any Exception.
     */
    public List<Object> getAllowedValues(String id) {
        if (this.allowedValuesHandler == null) {
            this.allowedValuesHandler = new PageParametersAllowedValuesHandler(this);
        }

        return this.allowedValuesHandler.getAllowedValues(id);
    }

    public String getAsString(String id) {
        return this.getAsString(id, ",");
    }

    /**
     * Null for an unknown id. Multi values are joined with the separator, so users with ids a and
     * b give "a,b" by default; a missing list gives an empty string.
     */
    public String getAsString(String id, String separator) {
        ParameterMacroConfiguration conf = this.configurationMap.get(id);
        if (conf == null) {
            return null;
        } else {
            String result;
            Iterator iterator;
            if (conf.isMulti()) {
                // The cast relies on processParameter having stored a List for every multi-valued
                // id.
                List value = (List) this.get(id);
                result = "";
                if (value != null) {
                    iterator = value.iterator();
                    while (iterator.hasNext()) {
                        Object object = iterator.next();
                        result = (new StringBuilder()).append(result).append(getAsStringInternal(object)).toString();
                        if (iterator.hasNext()) {
                            result = (new StringBuilder()).append(result).append(separator).toString();
                        }
                    }
                }

                return result;
            } else {
                Object value = this.get(id);
                return getAsStringInternal(value);
            }
        }
    }

    /**
     * Strings pass through, booleans become true or false, and dates use the shared formatter.
     * Users, time points, projects and enum options give their id, while null or any other type
     * gives an empty string.
     */
    private static String getAsStringInternal(Object value) {
        if (value != null) {
            if (value instanceof String) {
                return (String) value;
            }

            if (value instanceof Boolean) {
                return ((Boolean) value).toString();
            }

            if (value instanceof Date) {
                return JSSharedUtil.formatDateOrDateAndTime((Date) value);
            }

            if (value instanceof IUser) {
                return ((IUser) value).getId();
            }

            if (value instanceof ITimePoint) {
                return ((ITimePoint) value).getId();
            }

            if (value instanceof IProject) {
                return ((IProject) value).getId();
            }

            if (value instanceof IEnumOption) {
                return ((IEnumOption) value).getId();
            }
        }

        return "";
    }

    /**
     * Null for an unknown id. Empty unless the parameter is of type date and holds a Date, which
     * is written as eight digits: year, month and day with no separators.
     */
    public String getDateForQuery(String id) {
        ParameterMacroConfiguration conf = this.configurationMap.get(id);
        if (conf == null) {
            return null;
        } else {
            Object value = this.get(id);
            // A new formatter is made on each call and uses the JVM default time zone.
            return "date".equals(conf.getType()) && value instanceof Date ? (new SimpleDateFormat("yyyyMMdd")).format((Date) value) : "";
        }
    }

    /**
     * Works like getAsString but with display labels; each label is HTML-escaped, while the
     * separator is appended as given.
     */
    public String render(String id, String separator) {
        ParameterMacroConfiguration conf = this.configurationMap.get(id);
        if (conf == null) {
            return null;
        } else {
            String result;
            Iterator iterator;
            if (conf.isMulti()) {
                List value = (List) this.get(id);
                result = "";
                if (value != null) {
                    iterator = value.iterator();
                    while (iterator.hasNext()) {
                        Object object = iterator.next();
                        result = (new StringBuilder()).append(result).append(escapeHtml(renderInternal(object))).toString();
                        if (iterator.hasNext()) {
                            result = (new StringBuilder()).append(result).append(separator).toString();
                        }
                    }
                }

                return result;
            } else {
                Object value = this.get(id);
                return escapeHtml(renderInternal(value));
            }
        }
    }

    /**
     * Escapes the five characters that are special in HTML text and attributes, so a<b becomes
     * a&lt;b; null passes through.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            case '\'':
                sb.append("&#39;");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Form-encodes as UTF-8, so spaces become plus signs; the checked exception cannot occur
     * because every JVM supports UTF-8.
     */
    private static String encodeQueryComponent(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public String render(String id) {
        return this.render(id, ", ");
    }

    /**
     * The unresolvable check runs before the type checks, so such an object shows its local object
     * name. Booleans become localized yes or no, and other known types give their name; null or an
     * unknown type gives an empty string.
     */
    private static String renderInternal(Object value) {
        if (value != null) {
            if (value instanceof IPObject && ((IPObject) value).isUnresolvable()) {
                return ((IPObject) value).getLocalId().getObjectName();
            }

            if (value instanceof String) {
                return (String) value;
            }

            if (value instanceof Boolean) {
                return (Boolean) value ? Localization.getString("definition.yes") : Localization.getString("definition.no");
            }

            if (value instanceof Date) {
                return JSSharedUtil.formatDateOrDateAndTime((Date) value);
            }

            if (value instanceof IUser) {
                return ((IUser) value).getName();
            }

            if (value instanceof ITimePoint) {
                return ((ITimePoint) value).getName();
            }

            if (value instanceof IEnumOption) {
                return ((IEnumOption) value).getName();
            }

            if (value instanceof IProject) {
                return ((IProject) value).getName();
            }
        }

        return "";
    }

    public String renderAllowedValues(String id) {
        return this.renderAllowedValues(id, ", ");
    }

    /**
     * A failed lookup gives a red error div instead of an exception; a null list gives an empty
     * string.
     */
    public String renderAllowedValues(String id, String separator) {
        List<Object> list = null;

        try {
            list = this.getAllowedValues(id);
        } catch (Exception e) {
            return (new StringBuilder()).append("<div style=\"color:red;font-weight:bold;\">").append(e.getMessage()).append("</div>").toString();
        }

        String result = "";
        if (list != null) {
            Iterator iterator = list.iterator();

            while (iterator.hasNext()) {
                Object object = iterator.next();
                result = (new StringBuilder()).append(result).append(escapeHtml(renderInternal(object))).toString();
                if (iterator.hasNext()) {
                    result = (new StringBuilder()).append(result).append(separator).toString();
                }
            }

            return result;
        } else {
            return result;
        }
    }

    public String getAllowedValuesAsString(String id) {
        return this.getAllowedValuesAsString(id, ",");
    }

    /**
     * Same as renderAllowedValues, but joins identifier strings from getAsStringInternal without
     * HTML-escaping them.
     */
    public String getAllowedValuesAsString(String id, String separator) {
        List<Object> list = null;

        try {
            list = this.getAllowedValues(id);
        } catch (Exception e) {
            return (new StringBuilder()).append("<div style=\"color:red;font-weight:bold;\">").append(e.getMessage()).append("</div>").toString();
        }

        String result = "";
        if (list != null) {
            Iterator iterator = list.iterator();

            while (iterator.hasNext()) {
                Object object = iterator.next();
                result = (new StringBuilder()).append(result).append(getAsStringInternal(object)).toString();
                if (iterator.hasNext()) {
                    result = (new StringBuilder()).append(result).append(separator).toString();
                }
            }

            return result;
        } else {
            return result;
        }
    }

    /**
     * Parses the text as a wiki page and keeps one macro from it; null when the text contains no
     * macro.
     */
    protected WikiMacro reconstructMacro(String macroText) {
        WikiPage page = (new WikiParser(macroText)).parse();
        WikiMacro macro = this.findMacro(page);
        return macro;
    }

    /**
     * The visitor overwrites the slot on every macro, so when the page holds several, the last one
     * visited is kept. The one-element array lets the anonymous class write back through a
     * captured final local.
     */
    protected WikiMacro findMacro(WikiPage page) {
        final WikiMacro[] result = new WikiMacro[1];
        page.accept(new WikiNode.IVisitor() {
            public boolean visit(WikiNode node) {
                if (node instanceof WikiMacro) {
                    result[0] = (WikiMacro) node;
                }

                return true;
            }
        });
        return result[0];
    }

    public String reconstructMacroText(String id) {
        return this.originalMacroTexts.get(id);
    }

    /**
     * False for an unknown id.
     */
    public boolean isMulti(String id) {
        ParameterMacroConfiguration conf = this.configurationMap.get(id);
        return conf != null ? conf.isMulti() : false;
    }

    public boolean hasEmptyAllowedValue(String id) {
        ParameterMacroConfiguration conf = this.configurationMap.get(id);
        return conf != null ? conf.hasEmptyAllowedValue() : false;
    }

    public String getType(String id) {
        ParameterMacroConfiguration conf = this.configurationMap.get(id);
        return conf != null ? conf.getType() : null;
    }

    public ParameterMacroConfiguration getConfiguration(String id) {
        return this.configurationMap.get(id);
    }

    /**
     * Rebuilds the request's query string from its parameter map, but only for the view action.
     * Null otherwise, or when the request has no query string or no parameters. Names and values
     * are form-encoded and joined with &, so a=1 and b="x y" give a=1&b=x+y. A repeated parameter
     * keeps only the first value that getParameter returns.
     */
    public String getQueryPart(String action) {
        if (!"view".equals(action)) {
            return null;
        } else {
            String queryString = this.request.getQueryString();
            if (JSSharedUtil.isEmptyString(queryString)) {
                return null;
            } else {
                Map parameterMap = this.request.getParameterMap();
                if (parameterMap != null && !parameterMap.isEmpty()) {
                    String result = "";

                    Iterator iterator = parameterMap.keySet().iterator();
                    while (iterator.hasNext()) {
                        String param = (String) iterator.next();
                        String value = this.request.getParameter(param);
                        result = (new StringBuilder()).append(result).append(encodeQueryComponent(param)).toString();
                        result = (new StringBuilder()).append(result).append("=").toString();
                        result = (new StringBuilder()).append(result).append(encodeQueryComponent(value)).toString();
                        if (iterator.hasNext()) {
                            result = (new StringBuilder()).append(result).append("&").toString();
                        }
                    }

                    return result;
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * The override that processParameter recorded from the request or the explicit value; null for
     * an unknown id.
     */
    public String getRequestValue(String id) {
        ParameterMacroConfiguration conf = this.configurationMap.get(id);
        return conf != null ? conf.getRequestValue() : null;
    }

    /**
     * Offers a "current" choice only when the current item is among the allowed values. That item
     * is the nearest time point for timePoint parameters, the logged-in user for user parameters,
     * and the macro's project for project parameters. Null otherwise, including for an unknown id.
     */
    public JSCurrentValue getCurrentValue(String id) {
        ParameterMacroConfiguration conf = this.configurationMap.get(id);
        JSCurrentValue result = null;
        List allowedValues = this.getAllowedValues(id);
        if (conf != null && allowedValues != null) {
            ITimePoint currentTimePoint;
            if ("timePoint".equals(conf.getType())) {
                ITimePointsManager timePointsManager = this.getTrackerService().getTimePointsManager();
                IContextId contextId = PObjectDataProvider.scopeToContextId(conf.getScope());
                currentTimePoint = this.getCurrentTimePoint(timePointsManager, contextId);
                if (allowedValues.contains(currentTimePoint)) {
                    // Converted to its client form only to get the label shown in the message.
                    JSTimePoint jsTimePoint = (JSTimePoint) PObjectDataProvider.transformInstance(currentTimePoint, null, false, null, null, true, false, null);
                    result = new JSCurrentValue("@current", Localization.getString("macro.parameter.currentValue", new Object[] { jsTimePoint.getLabel() }));
                }
            } else if ("user".equals(conf.getType())) {
                ITrackerUser currentUser = this.getCurrentUser();
                if (allowedValues.contains(currentUser)) {
                    result = new JSCurrentValue("@me", Localization.getString("macro.parameter.meValue"));
                }
            } else if ("project".equals(conf.getType()) && conf.getProjectId() != null) {
                ITrackerProject currentProject = this.getTrackerService().getTrackerProject(conf.getProjectId());
                if (allowedValues.contains(currentProject)) {
                    result = new JSCurrentValue("@current", Localization.getString("macro.parameter.currentValue", new Object[] { currentProject.getName() }));
                }
            }
        }

        return result;
    }

    public String getValueString(String id) {
        ParameterMacroConfiguration conf = this.configurationMap.get(id);
        return conf != null ? conf.getValueOriginal() : null;
    }
}
