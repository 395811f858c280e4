package com.cydevia.alm.tracker.internal.importers.msproject;

import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.IResolutionOpt;
import com.cydevia.alm.tracker.model.ISeverityOpt;
import com.cydevia.alm.tracker.model.IStatusOpt;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Import configuration.
 * Read XML and provide better structured interface for user.
 *
 */
public class MSProjectImportConfiguration {

    // XML element/attribute names
    private static final String EL_ASSIGNEE = "assignee";
    private static final String AT_CREATE_USER_REFERENCE = "createUserReference";

    private static final String EL_TASK = "task";
    private static final String EL_TYPE = "type";
    private static final String EL_TYPE_TASK = "task";
    private static final String AT_TASK_KIND = "kind";
    private static final String AT_TASK_TYPE = "type";
    public static final String TYPE_KIND_NORMAL = "normal";
    public static final String TYPE_KIND_SUMMARY = "summary";

    private static final String EL_LINK_ROLE = "linkRole";
    private static final String EL_ROLE = "role";
    private static final String AT_ROLE_KIND = "kind";
    private static final String AT_ROLE_ROLE = "role";
    public static final String ROLE_KIND_SUMMARY_SUMMARY = "summary2summary";
    public static final String ROLE_KIND_NORMAL_SUMMARY = "normal2summary";
    private static final String ROLE_KIND_PREDECESSOR_FF = "predecessorFF"; // finish-finish
    private static final String ROLE_KIND_PREDECESSOR_FS = "predecessorFS"; // finish-start
    private static final String ROLE_KIND_PREDECESSOR_SF = "predecessorSF"; // start-finish
    private static final String ROLE_KIND_PREDECESSOR_SS = "predecessorSS"; // start-start

    private static final String EL_STATUS = "status";
    private static final String EL_STATUS_STATUS = "status";
    private static final String AT_STATUS_KIND = "kind";
    private static final String AT_STATUS = "status";
    private static final String AT_RESOLUTION = "resolution";
    private static final String STATUS_KIND_INCOMPLETE = "incomplete";
    private static final String STATUS_KIND_COMPLETE = "complete";

    private static final String EL_PRIORITY = "priority";
    private static final String AT_SCALE_MAX = "scaleMax";

    private static final String EL_SEVERITY = "severity";
    private static final String AT_SEVERITY_VALUE = "value";

    private static final String EL_CUSTOM_FIELDS = "customFields";
    private static final String AT_IMPORT_ALL = "importAll";
    private static final String EL_CUSTOM_FIELD = "customField";
    private static final String AT_CUSTOM_FIELD_NAME = "name";

    private static final String EL_MAP = "map";
    private static final String AT_MAP_FIELD = "field";
    private static final String AT_MAP_TO_FIELD = "toField";
    private static final String AT_MAP_FIELD_TYPE = "type";
    private static final String AT_MAP_FIELD_CUSTOM = "custom";

    private static final String EL_RESOURCE = "resource";
    private static final String AT_CREATE_USERS = "createUsers";
    private static final String AT_SEARCH_BY_EMAIL = "trySearchByEmail";
    private static final String AT_SEARCH_BY_ID = "trySearchById";

    private static final String EL_RESOURCE_ID = "id";
    private static final String AT_FROM_EMAIL = "fromEmail";
    private static final String AT_REPLACE_CHAR = "replaceChar";
    /**
     * Attribute used by severity, link role and status rules. When it is missing, the rule is
     * stored under a null task kind and acts as the default for all kinds.
     */
    private static final String AT_KIND_OF_TASK = "taskKind"; // used to specify item kind (groups or entry) of a task for which the rule is hold

    // cache of resolutions
    private Map resolutionsMap = null;
    // priority scale max
    private int priorityScaleMax;
    // cache of severities
    private Map severitiesMap = null;

    // custom fields to import/map
    private Set customFieldsToImport = null;
    // custom fields: mapping
    private Mapping[] mappings = null;
    // root of tasks configuration XML
    private Element taskEl = null;

    // mapping key => enum value
    private Map typeMap; // key is task kind
    /**
     * Values start as String ids read from XML. They are replaced in place by resolved enum
     * options the first time each one is requested.
     */
    private Map linkRoleMap; // key is struct, see getLinkRole and getPredecessorLinkRole
    /**
     * Holds both incomplete and complete status rules, keyed by ItemKey(taskKind, status kind).
     */
    private Map statusMap; // key is struct, see getIncompleteStatus

    // import all custom fields
    private boolean importAllCustom;

    // create user reference - from assignee
    private boolean createAssigneeUserReference = true;

    // Configuration related to import of users

    private boolean createUsers = true;
    private boolean searchUsersByEmail = true;
    private boolean searchUsersById = true;
    private boolean consultEmailForUserId = true;
    private String replaceChar = "_";

    // Required data
    private ITrackerProject project;

    /**
     * Load configuration from an XML config.
     *
     * @param config  configuration XML - can be null (default configuration is used)
     * @param project tracker project
     * @throws Exception any error during geting the configuration
     */
    public MSProjectImportConfiguration(Document config, ITrackerProject project) throws Exception {
        this.project = project;

        // A null config leaves rootEl null, so every lookup below falls back to its field default.
        Element rootEl = config != null ? config.getDocumentElement() : null;

        // ---------------------------------------------------------------------
        // task

        // root of tasks configuration XML
        taskEl = rootEl != null
            ? DOMHelper.getContainedElement(rootEl, EL_TASK)
            : null;

        // assignee
        Element assigneeEl = taskEl != null
            ? DOMHelper.getContainedElement(taskEl, EL_ASSIGNEE)
            : null;
        if (assigneeEl != null) {
            // Boolean.valueOf gives false for a missing attribute. So an assignee element without
            // createUserReference turns the default of true into false.
            createAssigneeUserReference = Boolean.valueOf(DOMHelper.getAttributeValue(assigneeEl, AT_CREATE_USER_REFERENCE));
        }

        // map normal/summary task to the type
        Element typeEl = taskEl != null
            ? DOMHelper.getContainedElement(taskEl, EL_TYPE)
            : null;
        readTypes(typeEl);

        // map normal/summary task links/relations to a link role
        Element roleEl = taskEl != null
            ? DOMHelper.getContainedElement(taskEl, EL_LINK_ROLE)
            : null;
        readLinkRoles(roleEl);

        // status
        Element statusEl = taskEl != null
            ? DOMHelper.getContainedElement(taskEl, EL_STATUS)
            : null;
        readStatuses(statusEl);

        // priority
        Element priorityEl = taskEl != null
            ? DOMHelper.getContainedElement(taskEl, EL_PRIORITY)
            : null;
        // Default scale is 100, used when there is no priority element or no scaleMax attribute. A
        // value that is not numeric makes Integer.parseInt throw and aborts the configuration.
        priorityScaleMax = 100;
        if (priorityEl != null) {
            String scaleMax = DOMHelper.getAttributeValue(priorityEl, AT_SCALE_MAX);
            if (scaleMax != null) {
                priorityScaleMax = Integer.parseInt(scaleMax);
            }
        }

        // severity
        Element severityEl = taskEl != null
            ? DOMHelper.getContainedElement(taskEl, EL_SEVERITY)
            : null;
        severitiesMap = new HashMap();
        if (severityEl != null) {
            // The severity rules are nested elements of the same name inside the outer severity
            // element. A rule without taskKind is stored under the null key, which is the fallback
            // in getSeverity. If a kind appears twice, the later rule wins.
            List severityEls = DOMHelper.getContainedElements(severityEl, EL_SEVERITY);
            for (Iterator iter = severityEls.iterator(); iter.hasNext(); ) {
                Element sevEl = (Element) iter.next();
                String severityId = DOMHelper.getAttributeValue(sevEl, AT_SEVERITY_VALUE);
                String taskKind = DOMHelper.getAttributeValue(sevEl, AT_KIND_OF_TASK);
                severitiesMap.put(taskKind, severityId);
            }
        }

        // custom fields
        Element customFieldsEl = taskEl != null
            ? DOMHelper.getContainedElement(taskEl, EL_CUSTOM_FIELDS)
            : null;
        // All custom fields are imported unless importAll is given and is not "true". The explicit
        // list is read only in that case.
        importAllCustom = true;
        if (customFieldsEl != null) {
            String importAllAttr = DOMHelper.getAttributeValue(customFieldsEl, AT_IMPORT_ALL);
            if (importAllAttr != null) {
                importAllCustom = Boolean.valueOf(importAllAttr);
            }
        }
        customFieldsToImport = new HashSet();
        if ((importAllCustom == false) && customFieldsEl != null) {
            List fieldsEl = DOMHelper.getContainedElements(customFieldsEl, EL_CUSTOM_FIELD);
            for (Iterator iter = fieldsEl.iterator(); iter.hasNext(); ) {
                Element fieldEl = (Element) iter.next();
                String name = DOMHelper.getAttributeValue(fieldEl, AT_CUSTOM_FIELD_NAME);
                if (name != null) {
                    customFieldsToImport.add(name);
                }
            }
        }

        // ---------------------------------------------------------------------
        // Resource configuration

        Element resourceEl = rootEl != null
            ? DOMHelper.getContainedElement(rootEl, EL_RESOURCE)
            : null;

        if (resourceEl != null) {
            // Once a resource element is present, each missing flag attribute reads as false, not
            // as its default of true. Example: an empty resource element turns off creating users
            // and both searches.
            createUsers = Boolean.valueOf(DOMHelper.getAttributeValue(resourceEl, AT_CREATE_USERS)).booleanValue();
            searchUsersByEmail = Boolean.valueOf(DOMHelper.getAttributeValue(resourceEl, AT_SEARCH_BY_EMAIL)).booleanValue();
            searchUsersById = Boolean.valueOf(DOMHelper.getAttributeValue(resourceEl, AT_SEARCH_BY_ID)).booleanValue();

            Element idEl = DOMHelper.getContainedElement(resourceEl, EL_RESOURCE_ID);
            if (idEl != null) {
                consultEmailForUserId = Boolean.valueOf(DOMHelper.getAttributeValue(idEl, AT_FROM_EMAIL)).booleanValue();
                // replaceChar is kept as "_" unless the attribute is present. An empty attribute
                // value replaces it with an empty string.
                if (DOMHelper.getAttributeValue(idEl, AT_REPLACE_CHAR) != null) {
                    replaceChar = DOMHelper.getAttributeValue(idEl, AT_REPLACE_CHAR);
                }
            }
        }
    }

    /**
     * Get flag whether create reference user for assignee or not.
     *
     * @return true if the reference user should be created.
     */
    public boolean createAssigneeUserReference() {
        return createAssigneeUserReference;
    }

    /**
     * Get work item type for given task kind.
     *
     * @param taskKind task kind (normal/summary)
     * @return instance of ITypeOpt
     * @throws Exception error during getting the type
     */
    public ITypeOpt getWorkItemType(String taskKind) throws Exception {
        // The entry is either an unresolved String id, or the ITypeOpt cached by an earlier call.
        // A missing kind gives null, which selects the project's default type.
        Object typeObj = typeMap.get(taskKind);
        if (typeObj instanceof ITypeOpt) {
            return (ITypeOpt) typeObj;
        }
        String typeId = (String) typeObj;
        IEnumOption type = selectOption(typeId, this.project.getWorkItemTypeEnum(), null);
        if (type == null) {
            if (typeId != null) {
                throw new Exception("Invalid configuration - unknown type: type=" + typeId);
            } else {
                throw new Exception("Invalid configuration - there is no default type and none is specified: taskKind=" + taskKind);
            }
        }
        // The resolved option replaces the id, so later calls skip the enum lookup.
        typeMap.put(taskKind, type);
        return (ITypeOpt) type;
    }

    /**
     * Get appropriate link role for the link between normal/summary task.
     *
     * @param roleKind link role kind (summary2summary/normal2summary)
     * @return instance of ILinkRoleOpt
     * @throws Exception error during getting the role
     */
    public ILinkRoleOpt getLinkRole(String roleKind) throws Exception {
        // Link roles for the parent links use a null task kind only. Per-kind overrides apply only
        // to predecessor links.
        Object roleObj = linkRoleMap.get(new ItemKey(null, roleKind));
        ILinkRoleOpt role;
        if (roleObj instanceof ILinkRoleOpt) {
            role = (ILinkRoleOpt) roleObj;
        } else {
            String roleId = (String) roleObj;
            String taskKind = null;
            // The type used to choose the role's default is the type of the child kind. Any other
            // roleKind leaves taskKind null, which selects the type mapped for a null kind.
            if (ROLE_KIND_NORMAL_SUMMARY.equals(roleKind)) {
                taskKind = TYPE_KIND_NORMAL;
            } else if (ROLE_KIND_SUMMARY_SUMMARY.equals(roleKind)) {
                taskKind = TYPE_KIND_SUMMARY;
            }
            ITypeOpt type = this.getWorkItemType(taskKind);
            role = (ILinkRoleOpt) selectOption(roleId, this.project.getWorkItemLinkRoleEnum(), type);
            if (role == null) {
                throw new Exception("Invalid configuration - unknown role: role=" + roleId + ", type=" + type);
            }
            linkRoleMap.put(new ItemKey(null, roleKind), role);
        }
        return role;
    }

    /**
     * Get predecssor link role for given predecesorType.
     *
     * @param predecessorType MSProject predecessor type.
     * @param taskKind        task kind (normal/summary) we are interested in
     * @return link role option
     * @throws Exception error during getting the role
     */
    public ILinkRoleOpt getPredecessorLinkRole(int predecessorType, String taskKind) throws Exception {
        // MS Project predecessor codes 0 to 3 map to the four kinds. Any other code leaves
        // roleKind null, which matches only a rule whose kind attribute was missing.
        String roleKind = null;
        switch (predecessorType) {
            case 0: // finish-finish
                roleKind = ROLE_KIND_PREDECESSOR_FF;
                break;
            case 1: // finish-start
                roleKind = ROLE_KIND_PREDECESSOR_FS;
                break;
            case 2: // start-finish
                roleKind = ROLE_KIND_PREDECESSOR_SF;
                break;
            case 3: // start-start
                roleKind = ROLE_KIND_PREDECESSOR_SS;
                break;
        }

        // A per-task-kind rule overrides the null-kind default. The fallback value, even a null
        // one, is copied under the specific key. A null value then resolves to the default option
        // of the enum for that type.
        Object roleObj = linkRoleMap.get(new ItemKey(taskKind, roleKind));
        if (roleObj == null) {
            // not overriden for this task kind, get default for given kind
            roleObj = linkRoleMap.get(new ItemKey(null, roleKind));
            linkRoleMap.put(new ItemKey(taskKind, roleKind), roleObj);
        }
        ILinkRoleOpt role;
        if (roleObj instanceof ILinkRoleOpt) {
            role = (ILinkRoleOpt) roleObj;
        } else {
            String roleId = (String) roleObj;
            ITypeOpt type = this.getWorkItemType(taskKind);
            role = (ILinkRoleOpt) selectOption(roleId, this.project.getWorkItemLinkRoleEnum(), type);
            if (role == null) {
                throw new Exception("Invalid configuration - unknown role: role=" + roleId + ", type=" + type);
            }
            statusMap.put(new ItemKey(taskKind, roleKind), role);
        }
        return role;
    }

    /**
     * Get MSProject priority max scale.
     * The values in MSProject are mapped to [1, priorityScaleMax] interval.
     *
     * @return scale max value
     */
    public int getPriorityScaleMax() {
        return this.priorityScaleMax;
    }

    /**
     * Get default severity.
     *
     * @param taskKind kind of task for which get the severity
     * @return default severity
     * @throws Exception error during getting the severity
     */
    public ISeverityOpt getSeverity(String taskKind) throws Exception {
        // A severity for the specific task kind is preferred. Otherwise the rule with no taskKind
        // is used. If neither exists the id is null and the enum default for the type is chosen.
        Object severityObj = severitiesMap.get(taskKind);
        if (severityObj == null) {
            severityObj = severitiesMap.get(null);
        }
        ISeverityOpt severity;
        if (severityObj instanceof ISeverityOpt) {
            severity = (ISeverityOpt) severityObj;
        } else {
            String severityId = (String) severityObj;
            ITypeOpt type = this.getWorkItemType(taskKind);
            severity = (ISeverityOpt) selectOption(severityId, this.project.getSeverityEnum(), type);
            if (severity == null) {
                throw new Exception("Invalid configuration - unknown severity: severity=" + severityId + ", type=" + type);
            }
            severitiesMap.put(taskKind, severity);
        }
        return severity;
    }

    /**
     * Get default status for incomplete task.
     *
     * @param taskKind kind of task for which get the status
     * @return default status for incomplete task
     * @throws Exception error during getting the status
     */
    public IStatusOpt getIncompleteStatus(String taskKind) throws Exception {
        // Same override scheme as predecessor roles. A kind-specific rule wins over the null-kind
        // rule, and the chosen value is cached under the specific key.
        Object statusObj = statusMap.get(new ItemKey(taskKind, STATUS_KIND_INCOMPLETE));
        if (statusObj == null) {
            // not overriden for this task kind, get default for given kind
            statusObj = statusMap.get(new ItemKey(null, STATUS_KIND_INCOMPLETE));
            statusMap.put(new ItemKey(taskKind, STATUS_KIND_INCOMPLETE), statusObj);
        }
        IStatusOpt status;
        if (statusObj instanceof IStatusOpt) {
            status = (IStatusOpt) statusObj;
        } else {
            String statusId = (String) statusObj;
            ITypeOpt type = this.getWorkItemType(taskKind);
            status = (IStatusOpt) selectOption(statusId, this.project.getStatusEnum(), type);
            if (status == null) {
                throw new Exception("Invalid configuration - unknown status: status=" + statusId + ", type=" + type);
            }
            // Replaces the id with the resolved option so the enum is consulted only once per task
            // kind.
            statusMap.put(new ItemKey(taskKind, STATUS_KIND_INCOMPLETE), status);
        }
        return status;
    }

    /**
     * Get default status for complete task.
     *
     * @param taskKind kind of task for which get the status
     * @return default status for complete task
     * @throws Exception error during getting the status
     */
    public IStatusOpt getCompleteStatus(String taskKind) throws Exception {
        // Mirrors getIncompleteStatus, using the complete status rules.
        Object statusObj = statusMap.get(new ItemKey(taskKind, STATUS_KIND_COMPLETE));
        if (statusObj == null) {
            // not overriden for this task kind, get default for given kind
            statusObj = statusMap.get(new ItemKey(null, STATUS_KIND_COMPLETE));
            statusMap.put(new ItemKey(taskKind, STATUS_KIND_COMPLETE), statusObj);
        }
        IStatusOpt status;
        if (statusObj instanceof IStatusOpt) {
            status = (IStatusOpt) statusObj;
        } else {
            String statusId = (String) statusObj;
            ITypeOpt type = this.getWorkItemType(taskKind);
            status = (IStatusOpt) selectOption(statusId, this.project.getStatusEnum(), type);
            if (status == null) {
                throw new Exception("Invalid configuration - unknown status: status=" + statusId + ", type=" + type);
            }
            statusMap.put(new ItemKey(taskKind, STATUS_KIND_COMPLETE), status);
        }
        return status;
    }

    /**
     * Get default resolution.
     *
     * @param taskKind kind of task for which get the resolution
     * @return default resolution
     * @throws Exception error during getting the resolution
     */
    public IResolutionOpt getCompleteResolution(String taskKind) throws Exception {
        // Resolutions are only recorded from complete status rules that carry a resolution
        // attribute. With none, the enum default for the type is used.
        Object resolutionObj = resolutionsMap.get(taskKind);
        if (resolutionObj == null) {
            resolutionObj = resolutionsMap.get(null);
        }
        IResolutionOpt resolution;
        if (resolutionObj instanceof IResolutionOpt) {
            resolution = (IResolutionOpt) resolutionObj;
        } else {
            String resolutionId = (String) resolutionObj;
            ITypeOpt type = this.getWorkItemType(taskKind);
            resolution = (IResolutionOpt) selectOption(resolutionId, this.project.getResolutionEnum(), type);
            if (resolution == null) {
                throw new Exception("Invalid configuration - unknown resolution: resolution=" + resolutionId + ", type=" + type);
            }
            resolutionsMap.put(taskKind, resolution);
        }
        return resolution;
    }

    /**
     * Get flag, whether import the MSProject custom field.
     *
     * @param fieldName custom field name
     * @return true if import should import given custom field, otherwise false
     * @throws Exception error during verification whether to import
     */
    public boolean importCustomField(String fieldName) throws Exception {
        // With importAll set, the explicit customField list is never consulted.
        if (importAllCustom) {
            return true;
        }
        return customFieldsToImport.contains(fieldName);
    }

    /**
     * Get custom fields mappings.
     *
     * @return array of Mapping objects
     * @throws Exception error during getting the mappings
     */
    public Mapping[] getMappings() throws Exception {
        // Mappings are parsed lazily on first call and then reused. Without a task element the
        // result is an empty array, never null.
        if (mappings == null) {
            Collection col = new LinkedList();
            if (taskEl != null) {
                for (Iterator iter = DOMHelper.getContainedElements(taskEl, EL_MAP).iterator(); iter.hasNext(); ) {
                    Element mapEl = (Element) iter.next();
                    col.add(new Mapping(mapEl));
                }
            }
            mappings = (Mapping[]) col.toArray(new Mapping[col.size()]);
        }
        return mappings;
    }

    /**
     * Custom field mapping class.
     */
    public static class Mapping {
        /**
         * MSProject field name. Equals to the MSProject item.
         */
        private String sourceName;
        /**
         * MSProject field typ. Can be 'string', 'object', ...
         * The type limits the possibile mapping.
         */
        private String sourceType;
        /**
         * Flag whether the MSProject field is custom.
         */
        private boolean sourceCustom;
        /**
         * Target field name in Cydevia.
         */
        private String targetName;

        /**
         * Parsing mapping configuartion XML element.
         *
         * @param mapEl mapping element
         * @throws Exception error during parsing element
         */
        public Mapping(Element mapEl) throws Exception {
            // read temporary properties
            sourceName = DOMHelper.getAttributeValue(mapEl, AT_MAP_FIELD);
            sourceType = DOMHelper.getAttributeValue(mapEl, AT_MAP_FIELD_TYPE);
            // A missing custom attribute reads as false.
            sourceCustom = Boolean.valueOf(DOMHelper.getAttributeValue(mapEl, AT_MAP_FIELD_CUSTOM)).booleanValue();
            targetName = DOMHelper.getAttributeValue(mapEl, AT_MAP_TO_FIELD);
        }

        /**
         * Get MSProject field name.
         *
         * @return field name
         */
        public String getSourceFieldName() {
            return sourceName;
        }

        /**
         * Get MSProject field type.
         *
         * @return field type (string, object, ...)
         */
        public String getSourceFieldType() {
            return sourceType;
        }

        /**
         * Get flag whether the MSProject field is custom.
         *
         * @return true if the field is custom
         */
        public boolean isSourceFieldCustom() {
            return sourceCustom;
        }

        /**
         * Get target field name in Cydevia.
         *
         * @return target field name
         */
        public String getTargetFieldName() {
            return targetName;
        }
    }

    public boolean createUsers() {
        return createUsers;
    }

    public boolean searchUsersByEmail() {
        return searchUsersByEmail;
    }

    public boolean searchUsersById() {
        return searchUsersById;
    }

    public boolean consultEmailForUserId() {
        return consultEmailForUserId;
    }

    public String getReplaceChar() {
        return this.replaceChar;
    }

    /**
     * Select option by id.
     * If id is null => select the default option for given type
     *
     * @param enumeration enumeration
     * @param type        type
     * @param optionId    option id
     * @return if found => enum option, otherwise null
     */
    private IEnumOption selectOption(String optionId, IEnumeration enumeration, ITypeOpt type) {
        // A null id means no rule was configured, so the default option for the type is used. That
        // default may itself be null, and callers treat null as a configuration error.
        if (optionId == null) { // if not specified otherwise, use default status
            return enumeration.getDefaultOption(type);
        }
        IEnumOption option = enumeration.wrapOption(optionId);
        // wrapOption returns an option object even for unknown ids, marked as phantom. Returning
        // null here lets callers report the id as unknown.
        return option.isPhantom()
            ? null // cannot set phantom option
            : option;
    }

    private void readTypes(Element typeEl) {
        typeMap = new HashMap();
        if (typeEl != null) {
            List els = DOMHelper.getContainedElements(typeEl, EL_TYPE_TASK);
            for (Iterator iter = els.iterator(); iter.hasNext(); ) {
                Element taskEl = (Element) iter.next();
                String kind = DOMHelper.getAttributeValue(taskEl, AT_TASK_KIND);
                String type = DOMHelper.getAttributeValue(taskEl, AT_TASK_TYPE);
                // A task element without a kind attribute is stored under the null key. A later
                // element with the same kind replaces an earlier one.
                typeMap.put(kind, type);
            }
        }
    }

    private void readLinkRoles(Element rolesEl) throws Exception {
        linkRoleMap = new HashMap();
        if (rolesEl != null) {
            List els = DOMHelper.getContainedElements(rolesEl, EL_ROLE);
            for (Iterator iter = els.iterator(); iter.hasNext(); ) {
                Element roleEl = (Element) iter.next();
                String taskKind = DOMHelper.getAttributeValue(roleEl, AT_KIND_OF_TASK);
                String kind = DOMHelper.getAttributeValue(roleEl, AT_ROLE_KIND);
                String role = DOMHelper.getAttributeValue(roleEl, AT_ROLE_ROLE);
                linkRoleMap.put(new ItemKey(taskKind, kind), role);
            }
        }
    }

    private void readStatuses(Element statusEl) throws Exception {
        this.statusMap = new HashMap();
        this.resolutionsMap = new HashMap();
        if (statusEl != null) {
            List els = DOMHelper.getContainedElements(statusEl, EL_STATUS_STATUS);
            for (Iterator iter = els.iterator(); iter.hasNext(); ) {
                Element statEl = (Element) iter.next();
                String taskKind = DOMHelper.getAttributeValue(statEl, AT_KIND_OF_TASK);
                String kind = DOMHelper.getAttributeValue(statEl, AT_STATUS_KIND);
                String status = DOMHelper.getAttributeValue(statEl, AT_STATUS);

                // The resolution is stored separately, keyed by task kind alone. The status itself
                // still goes into statusMap below.
                if (STATUS_KIND_COMPLETE.equals(kind)) {
                    String resolutionId = DOMHelper.getAttributeValue(statEl, AT_RESOLUTION);
                    if (resolutionId != null) {
                        this.resolutionsMap.put(taskKind, resolutionId);
                    }
                }
                statusMap.put(new ItemKey(taskKind, kind), status);
            }
        }
    }

    /**
     * Map key made of a task kind and an item kind, either of which may be null. A null task kind
     * marks the default rule for all task kinds.
     */
    private static class ItemKey {
        public String taskKind;
        public String itemKind;

        public ItemKey(String taskKind, String itemKind) {
            this.taskKind = taskKind;
            this.itemKind = itemKind;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof ItemKey == false) {
                return false;
            }
            ItemKey key = (ItemKey) obj;
            if (equal(this.taskKind, key.taskKind) && equal(this.itemKind, key.itemKind)) {
                return true;
            }
            return false;
        }

        /**
         * Null-safe equality: two nulls are equal, and null never equals a non-null value.
         */
        private static boolean equal(Object a, Object b) {
            return a != null
                ? a.equals(b)
                : b == null;
        }

        @Override
        public int hashCode() {
            // Consistent with equals. Null parts hash to 0, so ItemKey(null, null) hashes to 0.
            return hash(this.itemKind) * 7 + hash(this.taskKind);
        }

        private static int hash(Object o) {
            return o != null
                ? o.hashCode()
                : 0;
        }

        @Override
        public String toString() {
            return "Key[" + this.taskKind + ", " + this.itemKind + "]";
        }
    }
}
