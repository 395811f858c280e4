/*
 * Converts one persistent platform object into a client-side UI object and writes client edits
 * back into it. On the way out, transformToJS checks instance permissions and works out the field
 * list. transformFieldToJS then settles each field's read-only, required and constraint flags and
 * passes it, by type kind, to a primitive, enumeration, structure, reference, list or code helper
 * that sets the value, editor kind and allowed values. On the way back, updateFromJS walks the
 * client's field ids and stores converted values; list fields apply each item's added, removed or
 * modified flag. When a thread-local TransformerContext exists, it caches transformed objects,
 * enum options, user lists, allowed-value lists and rendered HTML across calls. Subclasses supply
 * createJSInstance and may override the hooks whose base versions return null, false or do
 * nothing.
 */
package com.cydevia.portal.server.transformer;

import com.cydevia.alm.builder.model.IBuild;
import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IGroupEntity;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IProjectGroup;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.server.ServerUiContext;
import com.cydevia.alm.server.rt.ServerRichTextUtils;
import com.cydevia.alm.shared.api.model.plan.internal.SharedPlanItem;
import com.cydevia.alm.shared.api.model.tr.record.TestRecord;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlBuilder;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextFragment;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.IDocumentsManager;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.importer.docanalysis.rules.InvalidArgumentException;
import com.cydevia.alm.tracker.internal.TypeHelper;
import com.cydevia.alm.tracker.internal.WorkItemDuplicateContext;
import com.cydevia.alm.tracker.model.IApprovalStruct;
import com.cydevia.alm.tracker.model.ICommentBase;
import com.cydevia.alm.tracker.model.IExternalWorkItemURI;
import com.cydevia.alm.tracker.model.IExternallyLinkedWorkItemStruct;
import com.cydevia.alm.tracker.model.IHyperlinkStruct;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.ILinkedRevisionStruct;
import com.cydevia.alm.tracker.model.ILinkedWorkItemStruct;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IPlan;
import com.cydevia.alm.tracker.model.IPriorityEnumeration;
import com.cydevia.alm.tracker.model.IPriorityOpt;
import com.cydevia.alm.tracker.model.IRichPage;
import com.cydevia.alm.tracker.model.ISeverityOpt;
import com.cydevia.alm.tracker.model.IStatusOpt;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.model.IWikiPage;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.web.internal.server.WorkItemDataProvider;
import com.cydevia.alm.tracker.web.internal.shared.JSApproval;
import com.cydevia.alm.tracker.web.internal.shared.JSComment;
import com.cydevia.alm.tracker.web.internal.shared.JSHyperlink;
import com.cydevia.alm.tracker.web.internal.shared.JSLinkRoleOpt;
import com.cydevia.alm.tracker.web.internal.shared.JSLinkedWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.JSPlan;
import com.cydevia.alm.tracker.web.internal.shared.JSPlanningConstraint;
import com.cydevia.alm.tracker.web.internal.shared.JSPriorityOption;
import com.cydevia.alm.tracker.web.internal.shared.JSSeverityOption;
import com.cydevia.alm.tracker.web.internal.shared.JSTypeOption;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkflowAction;
import com.cydevia.alm.tracker.web.server.transformer.PlanTransformer;
import com.cydevia.alm.ui.shared.HTMLValue;
import com.cydevia.alm.ui.shared.JSEditorEnum;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.core.util.types.Currency;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.types.TimeOnly;
import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.core.util.types.duration.DurationTimeFactory;
import com.cydevia.core.util.xml.HTMLHelper;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.ConfigurationException;
import com.cydevia.platform.persistence.ICustomFieldsService;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.IPersistencePolicy;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.persistence.model.IStructure;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.security.PermissionDeniedException;
import com.cydevia.platform.service.repository.IRepositoryInfo;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.portal.internal.shared.navigation.ProjectScope;
import com.cydevia.portal.server.IJSObjectTransformer;
import com.cydevia.portal.server.TransformerContext;
import com.cydevia.portal.shared.Duration;
import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.JSDateOnly;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.JSFieldMapping;
import com.cydevia.portal.shared.JSFieldRelation;
import com.cydevia.portal.shared.JSPlanOption;
import com.cydevia.portal.shared.JSRevision;
import com.cydevia.portal.shared.JSTimeOnly;
import com.cydevia.portal.shared.ListAllowedValues;
import com.cydevia.portal.shared.forms.condition.ConditionNotContainsChars;
import com.cydevia.portal.shared.forms.condition.ConditionNotContainsForeignChars;
import com.cydevia.portal.shared.forms.condition.ConditionNotDuplicateId;
import com.cydevia.portal.shared.forms.condition.ConditionValidId;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.reina.web.js.util.JSDate;
import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.JSText;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.model.ICodeType;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.IListType;
import com.cydevia.subterra.base.data.model.IPrimitiveType;
import com.cydevia.subterra.base.data.model.IReferenceType;
import com.cydevia.subterra.base.data.model.IStructType;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;

/**
 * Each instance wraps exactly one object and keeps per-instance caches of calculated field ids and
 * field modify permissions, so an instance serves one transformation pass over that object.
 */
public abstract class AbstractTransformer implements IJSObjectTransformer {
    private static final Logger logger = Logger.getLogger(AbstractTransformer.class);

    /**
     * Service references are filled by the constructor from the platform and are protected so
     * subclasses can use them directly.
     */
    protected IDataService dataService;
    protected IRepositoryService repositoryService;
    protected ITrackerService trackerService;
    protected ICustomFieldsService customFieldsService;
    protected IRepositoryConfigService repoConfigService;
    /**
     * Decides whether new instances may be created and whether list elements may be added or
     * removed; starts as the data service's policy and can be swapped through
     * setPersistencePolicy.
     */
    protected IPersistencePolicy persistencePolicy;

    /**
     * The object every field read, permission check and write in this class goes through;
     * transformToJS logs and returns an empty JS object if it is null.
     */
    protected final IPObject object;
    /**
     * Filled lazily by isCalculatedField on first use and then held as an unmodifiable set for the
     * life of this transformer.
     */
    private Set<String> calculatedFields = null;
    @NotNull
    private Map<String, Boolean> modifiedKeysHistory = new HashMap<>();

    /**
     * All service lookups happen here, so a transformer can only be built while the platform is
     * running; the persistence policy comes from the data service looked up on the line before.
     */
    public AbstractTransformer(IPObject object) {
        this.dataService = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);
        this.repositoryService = (IRepositoryService) PlatformContext.getPlatform().lookupService(IRepositoryService.class);
        this.trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
        this.customFieldsService = (ICustomFieldsService) PlatformContext.getPlatform().lookupService(ICustomFieldsService.class);
        this.repoConfigService = (IRepositoryConfigService) PlatformContext.getPlatform().lookupService(IRepositoryConfigService.class);
        this.persistencePolicy = this.dataService.getPersistencePolicy();
        this.object = object;
    }

    /**
     * Turns a nested object into its own JS form using the transformer the object adapts to. When
     * sharedValue is set and a thread context exists, a cached result for the same object and the
     * same field list, rendering flag and label flag is reused, and a fresh result is stored for
     * later calls.
     */
    protected IJSUIObject transformToJS(IPObject value, List fieldIds, boolean onlyFieldsForRendering, boolean addLabels, boolean sharedValue) {
        if (value != null) {
            TransformerContext context = TransformerContext.getLocalInstance();
            // The cache is consulted only for shared values, so callers that need a private,
            // editable copy pass sharedValue false and always get a newly built object.
            if (context != null && sharedValue) {
                IJSUIObject found = context.findTransformedPObject(value, fieldIds, onlyFieldsForRendering, addLabels);
                if (found != null) {
                    return found;
                }
            }

            // Each object kind supplies its own transformer through adapt, so nested values are
            // converted by the transformer for their own prototype, not by this one.
            IJSObjectTransformer transformer = (IJSObjectTransformer) value.adapt(IJSObjectTransformer.class);
            // A rich page that has no transformer yields null instead of the error raised for
            // other types below.
            if (value instanceof IRichPage && transformer == null) {
                return null;
            }
            // A plan is rendered relative to the context of the outer object being transformed, so
            // its transformer is given that context id before use.
            if (transformer instanceof PlanTransformer) {
                ((PlanTransformer) transformer).setRenderingContext(this.object.getContextId());
            }
            // Any other object without a transformer is a hard error; the message is logged at
            // debug level and then thrown.
            if (transformer == null) {
                logger.debug((new StringBuilder("Cannot create transformer for: ")).append(value.getClass().getName()).toString());
                throw new RuntimeException((new StringBuilder("Cannot create transformer for: ")).append(value.getClass().getName()).toString());
            }
            // A nested object is always transformed read-only with editor info off. Only the label
            // and rendering-field flags are passed on.
            IJSUIObject result = transformer.transformToJS(fieldIds, onlyFieldsForRendering, null, null, true, addLabels, null);

            // Stored under the same four keys used for the lookup above, so a later call with
            // identical arguments gets this exact instance back.
            if (context != null && sharedValue)
            {
                context.rememberTransformedPObject(result, value, fieldIds, onlyFieldsForRendering, addLabels);
            }

            return result;
        }
        return null;
    }

    @Override
    public Object transformValueToJs(IType valueType, Object value, String fieldId) {
        if (valueType instanceof IListType) {
            IListType listType = (IListType) valueType;
            List list = (List) value;
            List result = new ArrayList();
            Iterator iter = list.iterator();
            while (iter.hasNext()) {
                Object object = iter.next();
                result.add(transformValueToJs(listType.getItemType(), object, fieldId));
            }
            return result;
        } else {
            return transformScalarValueToJs(valueType, value, false, fieldId);
        }
    }

    @Override
    public Object transformScalarValueToJs(IType valueType, Object value, boolean addLabels, String fieldId) {
        if (value == null) {
            return null;
        }
        if (valueType instanceof IPrimitiveType) {
            return transformPrimitiveValueToJS((IPrimitiveType) valueType, value, fieldId);
        }
        if (valueType instanceof IEnumType) {
            // For example, a plain String stored under an enumeration type is logged and turned
            // into a null option rather than raising a ClassCastException.
            if (value != null && !(value instanceof IEnumOption)) {
                logger.info("Value with wrong type: " + value.getClass().getName() + " for field: " + fieldId + " of IEnumType.");
                value = null;
            }
            return transformEnumValueToJS((IEnumOption) value);
        }
        if (valueType instanceof IStructType) {
            if (value != null && !(value instanceof IStructure)) {
                logger.info("Value with wrong type: " + value.getClass().getName() + " for field: " + fieldId + " of IStructType.");
                value = null;
            }
            return transformStructValueToJS((IStructure) value);
        }
        if (valueType instanceof IReferenceType) {
            if (value != null && !(value instanceof IPObject)) {
                logger.info("Value with wrong type: " + value.getClass().getName() + " for field: " + fieldId + " of IReferenceType.");
                value = null;
            }
            // References are converted as shared values with only their rendering fields, so
            // repeated references to one object reuse one cached JS object.
            return transformToJS((IPObject) value, true);
        }
        if (valueType instanceof ICodeType) {
            // Code values keep only their raw content and are marked as neither HTML nor lossy.
            return new JSText(((Text) value).getContent(), false, false);
        }
        // Reached only for a type kind none of the branches above handles.
        throw new UnsupportedOperationException((new StringBuilder("Unsupported key type: ")).append(valueType).toString());
    }

    /**
     * Shorthand for a nested object with no explicit fields, rendering fields only and no labels;
     * null stays null.
     */
    protected IJSUIObject transformToJS(IPObject value, boolean sharedValue) {
        if (value != null) {
            return transformToJS(value, (List) null, true, false, sharedValue);
        } else {
            return null;
        }
    }

    /**
     * Unwraps a Text to its raw content string; null stays null.
     */
    protected String transformToJS(Text value) {
        return value != null ? value.getContent() : null;
    }

    /**
     * Resolves which fields to transform. An explicit list is returned unchanged. With no list,
     * the rendering field ids of a freshly created JS instance are used when only rendering fields
     * are wanted and that list is non-empty; otherwise every prototype key name is taken, followed
     * by the object's custom field ids.
     */
    protected List getActualFieldIds(List fieldIds, boolean onlyFieldsForRendering, boolean readOnly) {
        if (fieldIds == null) {
            if (onlyFieldsForRendering) {
                List fieldIdsForRendering = this.createJSInstance().getFieldIdsForRendering();
                if (fieldIdsForRendering != null && fieldIdsForRendering.size() > 0) {
                    return fieldIdsForRendering;
                }
            }
            fieldIds = new ArrayList();
            fieldIds.addAll(this.object.getPrototype().getKeyNames());

            try {
                // A failure while listing custom fields is logged at debug level only, leaving
                // just the prototype keys in the list.
                fieldIds.addAll(this.object.getCustomFieldsList());
            } catch (Throwable e) {
                logger.debug(e);
            }
        }

        return fieldIds;
    }

    /**
     * Subclasses return a new, empty JS object of the kind that matches their prototype; it is
     * also asked for the default rendering field list.
     */
    protected abstract IJSUIObject createJSInstance();

    /**
     * Calculated fields are read-only in every case; otherwise the prototype's read-only flag
     * applies only once the object is persisted, so a new object can still fill keys that become
     * read-only after saving.
     */
    protected boolean isFieldReadOnly(String fieldId, boolean isCalculated) {
        return isCalculated || this.object.isPersisted() && this.object.getPrototype().isKeyReadOnly(fieldId);
    }

    /**
     * The calculated field set is loaded once under a lock on this transformer, so concurrent
     * first calls don't each query the calculated fields service.
     */
    protected boolean isCalculatedField(String fieldId) {
        synchronized (this) {
            if (this.calculatedFields == null) {
                this.calculatedFields = Collections.unmodifiableSet(this.dataService.getCalculatedFieldsService().getCalculatedFieldIds(this.object));
            }
        }
        return !this.calculatedFields.isEmpty() && this.calculatedFields.contains(fieldId);
    }

    /**
     * Delegates to the static check with this transformer's object.
     */
    protected boolean isFieldRequired(String fieldId) {
        return isFieldRequiredStatic(this.getPObject(), fieldId);
    }

    /**
     * Custom fields use their own definition, except that a custom field of primitive Boolean type
     * is reported as not required whatever its definition says; standard keys use the prototype's
     * required flag.
     */
    public static boolean isFieldRequiredStatic(IPObject object, String fieldId) {
        if (object.getCustomFieldsList().contains(fieldId)) {
            ICustomField customField = object.getCustomFieldPrototype(fieldId);
            if (customField.getType() instanceof IPrimitiveType) {
                IPrimitiveType primitiveType = (IPrimitiveType) customField.getType();
                if (Boolean.class.getName().equals(primitiveType.getTypeName())) {
                    return false;
                }
            }
            return customField.isRequired();
        } else {
            return object.getPrototype().isKeyRequired(fieldId);
        }
    }

    /**
     * Read permission for the whole instance, as reported by the object's own permission checker.
     */
    protected static boolean canReadInstance(IPObject pObject) {
        return pObject.can().read();
    }

    /**
     * Returns false only for a persisted object that reports a non-null revision; such objects are
     * refused list additions and removals by the two methods below.
     */
    protected boolean isNotRevisionObject() {
        if (this.object.isPersisted() && this.object.getRevision() != null) {
            return false;
        }
        return true;
    }

    /**
     * A module counts as modifiable if either full modification or field-only modification is
     * allowed; every other object needs full modification.
     */
    protected boolean canModifyInstance(IPObject pObject) {
        if (pObject instanceof IModule) {
            if (pObject.can().modify() || ((IModule) pObject).can().modifyFields()) {
                return true;
            }
            return false;
        }
        return pObject.can().modify();
    }

    /**
     * Goes through the current persistence policy, which setPersistencePolicy can replace.
     */
    protected boolean canCreateInstance(IPObject pObject) {
        return this.persistencePolicy.canCreateInstance(pObject);
    }

    /**
     * Delete permission for the whole instance, as reported by the object's own permission
     * checker.
     */
    protected boolean canDeleteInstance(IPObject pObject) {
        return pObject.can().delete();
    }

    /**
     * Field-level read permission, asked of the object every time and not cached.
     */
    protected boolean canReadField(String fieldId) {
        return this.object.can().readKey(fieldId);
    }

    /**
     * The first answer for each field is computed through the object's permission checker and
     * memoized, so later checks for that field during the same pass cost only a map lookup.
     */
    protected boolean canModifyField(String fieldId) {
        return modifiedKeysHistory.computeIfAbsent(fieldId, key -> this.object.can().modifyKey(key));
    }

    /**
     * Adding needs all three: an object without a revision, read access to the field and the
     * persistence policy's consent for this key.
     */
    protected boolean canAddElemToField(String fieldId) {
        if (isNotRevisionObject() && canReadField(fieldId) && this.persistencePolicy.canAddElementToKey(this.object, fieldId)) {
            return true;
        }
        return false;
    }

    /**
     * Same three conditions as adding, with the policy asked about removal instead.
     */
    protected boolean canRemoveElemFromField(String fieldId) {
        if (isNotRevisionObject() && canReadField(fieldId) && this.persistencePolicy.canRemoveElementFromKey(this.object, fieldId)) {
            return true;
        }
        return false;
    }

    /**
     * Fills one field of the JS object: value, custom-field markers, labels, read-only, calculated
     * and required flags, id constraints, and then type-specific value, editor and allowed values
     * through transformFieldToJS2.
     */
    protected void transformFieldToJS(IJSUIObject jsObject, String fieldId, boolean addEditorInfo, boolean addAllowedValues, boolean addLabels, boolean addValue, String uiRole) {
        IType keyType = this.object.getPrototype().getKeyType(fieldId);
        Object value = null;
        // The value is read only when it is wanted and readable; in every other case, including a
        // readable field whose value was not asked for, the field is marked as not readable.
        if (addValue && this.canReadField(fieldId)) {
            value = this.getFieldValue(fieldId);
        } else {
            jsObject.setCannotRead(fieldId);
        }

        // A null key type means the field is not a prototype key, so it is handled as a custom
        // field whose type comes from its custom field definition.
        if (keyType == null) {
            ICustomField customField = this.object.getCustomFieldPrototype(fieldId);
            if (addLabels) {
                String label = customField.getName();
                // A blank custom field name falls back to the field id as the label.
                if (label == null || label.trim().length() == 0) {
                    label = customField.getId();
                }
                jsObject.setLabel(fieldId, label);
                jsObject.setTooltip(fieldId, customField.getDescription());
            }

            if (customField != null) {
                jsObject.setCustom(fieldId);
                keyType = customField.getType();
            }

            // When the object lists the field among its incompatible custom fields, the stored
            // value is converted with the incompatible prototype's type and its rendered label is
            // attached, so the client can still show it.
            if (this.object.getIncompatibleCustomFieldsList().contains(fieldId)) {
                IType incValueType = this.object.getIncompatibleCustomFieldPrototype(fieldId).getType();
                Object incValue = this.object.getIncompatibleCustomField(fieldId);
                jsObject.setIncompatibleCustomField(fieldId, JSRendererFactory.getInstance().getLabel(this.transformValueToJs(incValueType, incValue, fieldId)));
            }
        } else {
            // Standard keys take a localized tooltip, if one exists, keyed by prototype name and
            // field id.
            this.fillFieldTooltip(jsObject, fieldId, this.object.getPrototype().getName());
        }

        boolean isCalculated = this.isCalculatedField(fieldId);
        // Read-only fields never get editor info or allowed values, whatever the caller asked for.
        if (this.isFieldReadOnly(fieldId, isCalculated)) {
            addEditorInfo = false;
            addAllowedValues = false;
        }

        if (isCalculated) {
            jsObject.setCalculated(fieldId);
        }

        // Starts from the instance-level flag that transformToJS sets; for special fields and
        // test-step fields that flag is replaced by the field-level permission alone.
        boolean canModify = !jsObject.cannotModify();
        if (isCanModifySpecialField(fieldId) || TypeHelper.isTestSteps(keyType)) {
            canModify = this.canModifyField(fieldId);
        }

        // The field ends up read-only if either the starting flag or the field-level permission
        // says no.
        if (!canModify || !this.canModifyField(fieldId)) {
            jsObject.setReadOnly(fieldId);
        }

        if (addEditorInfo) {
            // Without modify permission on the field, allowed values are dropped, except inside a
            // work item duplication context.
            if (!this.canModifyField(fieldId) && !WorkItemDuplicateContext.isIn()) {
                addAllowedValues = false;
            }

            if (this.isFieldRequired(fieldId)) {
                jsObject.setRequired(fieldId);
            }

            // Only a new object's id field gets id constraints, and only if the addIdConstraints
            // hook allows it; the object names of instances found by getIDConstraintQuery become
            // the list of ids the new id must not repeat.
            if ("id".equals(fieldId) && !this.object.isPersisted() && this.addIdConstraints()) {
                IPObjectList list = this.dataService.searchInstances(this.object.getPrototype(), this.getIDConstraintQuery(), null);
                ArrayList<String> ids = new ArrayList();
                Iterator iter = list.iterator();

                while (iter.hasNext()) {
                    IPObject element = (IPObject) iter.next();
                    ids.add(element.getLocalId().getObjectName());
                }

                this.addIdConstraints(jsObject, ids);
            }

            // An id prefix may not contain the listed punctuation or whitespace characters, nor
            // foreign characters.
            if ("idPrefix".equals(fieldId)) {
                jsObject.addConstraint(new ConditionNotContainsChars(fieldId, "!\"#$%&'()*+,/: ;<=>?[\\]^`{|}~\t\n\r"));
                jsObject.addConstraint(new ConditionNotContainsForeignChars("idPrefix"));
            }
        }

        this.transformFieldToJS2(jsObject, fieldId, addEditorInfo, addAllowedValues, addLabels, uiRole, keyType, value);
    }

    protected boolean isCanModifySpecialField(String fieldId) {
        return false;
    }

    /**
     * Routes the field to the converter for its type kind. As in transformScalarValueToJS, a value
     * of the wrong class is logged and treated as null; a kind that matches no branch throws
     * UnsupportedOperationException, which transformToJS catches and logs for that field alone.
     */
    private void transformFieldToJS2(IJSUIObject jsObject, String fieldId, boolean addEditorInfo, boolean addAllowedValues, boolean addLabels, String uiRole, IType keyType, Object value) {
        if (keyType instanceof IPrimitiveType) {
            this.transformPrimitiveToJS(jsObject, fieldId, addEditorInfo, (IPrimitiveType) keyType, value);
        } else if (keyType instanceof IEnumType) {
            if (value != null && !(value instanceof IEnumOption)) {
                logger.info((new StringBuilder("Value with wrong type: ")).append(value.getClass().getName()).append(" for field: ").append(fieldId).append(" of type IEnumType.").toString());
                value = null;
            }
            this.transformEnumToJS(jsObject, fieldId, addEditorInfo, addAllowedValues,
                    (IEnumType) keyType, (IEnumOption) value, uiRole);
        } else if (keyType instanceof IStructType) {
            if (value != null && !(value instanceof IStructure)) {
                logger.info((new StringBuilder("Value with wrong type: ")).append(value.getClass().getName()).append(" for field: ").append(fieldId).append(" of IStructType.").toString());
                value = null;
            }
            this.transformStructToJS(jsObject, fieldId, addEditorInfo, addAllowedValues,
                    (IStructType) keyType, (IStructure) value);
        } else if (keyType instanceof IReferenceType) {
            if (value != null && !(value instanceof IPObject)) {
                logger.info((new StringBuilder("Value with wrong type: ")).append(value.getClass().getName()).append(" for field: ").append(fieldId).append(" of IReferenceType.").toString());
                value = null;
            }
            this.transformReferenceToJS(jsObject, fieldId, addEditorInfo, addAllowedValues,
                    (IReferenceType) keyType, (IPObject) value, addLabels);
        } else if (keyType instanceof IListType) {
            if (value != null && !(value instanceof Collection)) {
                logger.info((new StringBuilder("Value with wrong type: ")).append(value.getClass().getName()).append(" for field: ").append(fieldId).append(" of Collection.").toString());
                value = null;
            }
            this.transformListToJS(jsObject, fieldId, addEditorInfo, addAllowedValues,
                    (IListType) keyType, (Collection) value);
        } else {
            if (!(keyType instanceof ICodeType)) {
                throw new UnsupportedOperationException((new StringBuilder("Unsupported key type: ")).append(keyType).toString());
            }

            this.transformCodeToJS(jsObject, fieldId, addEditorInfo, (ICodeType) keyType, value);
        }

    }

    /**
     * Leaves the tooltip unset when no localized text exists for the key.
     */
    protected void fillFieldTooltip(IJSUIObject jsObject, String fieldId, String prototype) {
        String tooltip = getFieldTooltip(fieldId, prototype);
        if (tooltip != null) {
            jsObject.setTooltip(fieldId, tooltip);
        }
    }

    /**
     * Builds the localization key from prototype and field, for example
     * "field.WorkItem.status.tooltip" for prototype "WorkItem" and field "status", and returns
     * null when the key has no entry.
     */
    public static String getFieldTooltip(String fieldId, String prototype) {
        String key = (new StringBuilder("field.")).append(prototype).append(".").append(fieldId).append(".tooltip").toString();
        return Localization.keyExists(key) ? Localization.getString(key) : null;
    }

    /**
     * Hook for the query that picks existing instances whose ids a new object must not reuse;
     * returns null here.
     */
    protected String getIDConstraintQuery() {
        return null;
    }

    /**
     * Every id gets the valid-id condition with the same forbidden characters as an id prefix; the
     * not-duplicate condition is added only when at least one existing id was found.
     */
    protected void addIdConstraints(IJSUIObject jsObject, ArrayList<String> ids) {
        jsObject.addConstraint(new ConditionValidId("!\"#$%&'()*+,/: ;<=>?[\\]^`{|}~\t\n\r"));
        if (ids.size() > 0) {
            jsObject.addConstraint(new ConditionNotDuplicateId(this.object.getPrototype().getName(), ids));
        }

    }

    private Object getFieldValue(String fieldId) {
        return this.object.getValue(fieldId);
    }

    /**
     * Hook that lets subclasses switch off id constraints for new objects; true here.
     */
    protected boolean addIdConstraints() {
        return true;
    }

    /**
     * Sets the converted value when the field is readable and, when editor info is wanted, picks
     * the editor from the primitive type's class name. Text with subtype "html" gets the rich text
     * editor and other Text gets a text area; type names not matched here, such as Long, get no
     * editor kind.
     */
    protected void transformPrimitiveToJS(IJSUIObject jsObject, String fieldId, boolean addEditorInfo, IPrimitiveType type, Object value) {
        if (this.canReadField(fieldId)) {
            jsObject.setValue(fieldId, transformPrimitiveValueToJS(type, value, fieldId));
        }

        if (addEditorInfo) {
            String typeName = type.getTypeName();
            if (String.class.getName().equals(typeName)) {
                jsObject.setEditorEnum(fieldId, JSEditorEnum.JSTextEditor);
            } else if (Text.class.getName().equals(typeName)) {
                if ("html".equals(type.getSubtype())) {
                    jsObject.setEditorEnum(fieldId, getRichTextEditorEnum());
                } else {
                    jsObject.setEditorEnum(fieldId, JSEditorEnum.JSTextAreaEditor);
                }
            } else if (DateOnly.class.getName().equals(typeName)) {
                jsObject.setEditorEnum(fieldId, JSEditorEnum.JSCalendarEditor);
            } else if (Date.class.getName().equals(typeName)) {
                jsObject.setEditorEnum(fieldId, JSEditorEnum.JSDateTimeEditor);
            } else if (Boolean.class.getName().equals(typeName)) {
                jsObject.setEditorEnum(fieldId, JSEditorEnum.JSBooleanEditor);
            } else if (DurationTime.class.getName().equals(typeName)) {
                jsObject.setEditorEnum(fieldId, JSEditorEnum.JSDurationEditor);
            } else if (Float.class.getName().equals(typeName)) {
                jsObject.setEditorEnum(fieldId, JSEditorEnum.JSFloatEditor);
            } else if (Integer.class.getName().equals(typeName)) {
                jsObject.setEditorEnum(fieldId, JSEditorEnum.JSIntegerEditor);
            } else if (TimeOnly.class.getName().equals(typeName)) {
                jsObject.setEditorEnum(fieldId, JSEditorEnum.JSTimeEditor);
            } else if (Currency.class.getName().equals(typeName)) {
                jsObject.setEditorEnum(fieldId, JSEditorEnum.JSCurencyEditor);
            }
        }

    }

    /**
     * Priority enumerations get the priority editor and load their allowed values without lazy
     * loading, and the status field bypasses the context cache. For a new object with no value,
     * any field but "resolution" is given the enumeration's default option, chosen by the current
     * value of the enumeration's control key. A ConfigurationException is logged and the rest of
     * the allowed-value work is skipped.
     */
    protected void transformEnumToJS(IJSUIObject jsObject, String fieldId, boolean addEditorInfo, boolean addAllowedValues, IEnumType type, IEnumOption value, String uiRole) {
        boolean isPriority = "priority".equals(type.getEnumerationId());
        if (addEditorInfo) {
            if (isPriority) {
                jsObject.setEditorEnum(fieldId, JSEditorEnum.JSPriorityEditor);
            } else {
                jsObject.setEditorEnum(fieldId, JSEditorEnum.JSSelector);
            }
        }

        if (this.canReadField(fieldId)) {
            if (value == null) {
                jsObject.setValue(fieldId, null);
            } else {
                jsObject.setValue(fieldId, transformEnumValueToJS(value));
            }
        }

        if (addAllowedValues) {
            try {
                jsObject.setAllowedValues(fieldId, this.getEnumAvailableOptions(fieldId, type, value, !isPriority,
                        "status".equals(fieldId)));
                addMappingRelation(jsObject, fieldId);

                if (value == null && (!this.object.isPersisted() && !"resolution".equals(fieldId))) {
                    IEnumeration enumeration = this.dataService.getEnumerationForEnumId(type, this.object.getContextId());
                    String controlKey = enumeration.getControlKey();
                    Object controlValue = controlKey != null ? this.object.getValue(controlKey) : null;
                    jsObject.setValue(fieldId, transformEnumValueToJS(enumeration.getDefaultOption(controlValue)));
                }
            } catch (ConfigurationException e) {
                logger.error((new StringBuilder("Error getting allowed values: ")).append(e.getMessage()).toString(), e);
            }
        }

    }

    /**
     * Only a custom field with a dependsOn field gets a relation: its dependency mapping is
     * converted and, if not null, attached so that the controlling field is linked to this field.
     */
    private void addMappingRelation(IJSUIObject jsObject, String fieldId) {
        ICustomField customField = this.object.getCustomFieldPrototype(fieldId);
        if (customField != null) {
            String dependsOn = customField.getDependsOn();
            if (dependsOn != null) {
                JSFieldMapping mapping = (new FieldMappingTransformer(customField.getDependencyMapping())).transformToJS();
                if (mapping != null) {
                    jsObject.addFieldRelation(new JSFieldRelation(dependsOn, fieldId, mapping));
                }
            }
        }
    }

    /**
     * Builds the allowed options from the enumeration's options for the control key's current
     * value and the field's current value. Unless caching is disabled, the thread context is
     * checked first and filled on a miss, keyed by type, context id and control value. The key
     * leaves out currentValue, so a cache hit returns the list built for whichever value first
     * filled that entry.
     */
    @Nullable
    protected IAllowedValues getEnumAvailableOptions(String fieldId, IEnumType type, IEnumOption currentValue,
                                                     boolean allowLazyLoading, boolean disableOptimalization) {
        IEnumeration enumeration = this.dataService.getEnumerationForEnumId(type, this.object.getContextId());
        Object controlValue = enumeration.getControlKey() != null ? this.object.getValue(enumeration.getControlKey()) : null;

        IAllowedValues availableOptions = null;
        TransformerContext context = TransformerContext.getLocalInstance();

        if (context != null && !disableOptimalization) {
            availableOptions = context.findEnumerationOptions(type, this.object.getContextId(), controlValue,
                    enumeration, allowLazyLoading);
        }

        if (availableOptions == null) {
            availableOptions = new ListAllowedValues(
                    transformEnumCollectionToJS(enumeration.getAvailableOptions(controlValue, currentValue)));
            if (context != null && !disableOptimalization) {
                context.rememberEnumerationOptions(type, this.object.getContextId(), controlValue, availableOptions);
            }
        }

        return availableOptions;
    }

    /**
     * Turns a client option back into a platform option. A priority option is wrapped from its
     * numeric priorityValue string, and a NullPointerException while wrapping it becomes a
     * localized user-facing error; every other option is wrapped by its id. A null option gives
     * null.
     */
    public IEnumOption transformEnumValueFromJS(IEnumType type, JSEnumOption option) {
        if (option == null) {
            return null;
        }
        IEnumeration enumeration = this.dataService.getEnumerationForEnumId(type, this.object.getContextId());
        if (option instanceof JSPriorityOption) {
            JSPriorityOption prio = (JSPriorityOption) option;
            IPriorityEnumeration prioEnum = (IPriorityEnumeration) enumeration;
            IEnumOption wrapOption;
            try {
                wrapOption = prioEnum.wrapOption(prio.priorityValue, this.object);
            } catch (NullPointerException e) {
                throw new UserFriendlyRuntimeException(Localization.getString("core.abstractTransformer.error.emptyPriorityValue"));
            }
            return wrapOption;
        } else {
            return enumeration.wrapOption(option.id, this.object);
        }
    }

    /**
     * Converts each element, which must be an enumeration option, keeping the collection's order.
     */
    public static ArrayList<JSEnumOption> transformEnumCollectionToJS(Collection collection) {
        ArrayList<JSEnumOption> result = new ArrayList();
        Iterator iter = collection.iterator();

        while (iter.hasNext()) {
            IEnumOption element = (IEnumOption) iter.next();
            result.add(transformEnumValueToJS(element));
        }

        return result;
    }

    /**
     * Resolves a URI string through the tracker's data service; a null string gives null.
     */
    @Nullable
    public static IPObject getObjectFromURI(String uri) {
        if (uri != null) {
            ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
            return trackerService.getDataService().getInstance(SubterraURI.fromString(uri));
        } else {
            return null;
        }
    }

    /**
     * Same as the two-argument form with links built outside any baseline.
     */
    public static JSEnumOption transformEnumValueToJS(IEnumOption value) {
        return transformEnumValueToJS(value, false);
    }

    /**
     * Picks the JS option class from the option's kind, copies the common properties and, inside a
     * thread context, swaps the result for an equal option already seen. An option whose uri
     * property resolves to a plan becomes a plan option that carries the transformed plan. A
     * phantom option, or one whose target object is unresolvable, is disabled and shown without an
     * icon.
     */
    public static JSEnumOption transformEnumValueToJS(IEnumOption value, boolean linkInBaseline) {
        if (value == null) {
            return null;
        }
        JSEnumOption option;
        boolean disableIcon = false;
        if (value instanceof IPriorityOpt) {
            IPriorityOpt priorityOpt = (IPriorityOpt) value;
            option = new JSPriorityOption();
            ((JSPriorityOption) option).priorityValue = "" + priorityOpt.getFloat();
        } else if (value instanceof ITypeOpt) {
            option = new JSTypeOption();
        } else if (value instanceof IStatusOpt) {
            option = new JSWorkflowAction();
        } else if (value instanceof ISeverityOpt) {
            option = new JSSeverityOption();
        } else if (value instanceof ILinkRoleOpt) {
            option = new JSLinkRoleOpt();
            ((JSLinkRoleOpt) option).opositeName = ((ILinkRoleOpt) value).getProperty("oppositeName");
        } else {
            String uri = value.getProperty("uri");
            IPObject object = getObjectFromURI(uri);
            option = new JSEnumOption();
            if (object != null && object instanceof IPlan) {
                PlanTransformer planTransformer = new PlanTransformer((IPlan) object);
                // The plan is transformed with the plan's static rendering field ids, no labels
                // and not shared.
                JSPlan jsPlan = (JSPlan) planTransformer.transformToJS(object,
                        JSPlan.getFieldIdsForRenderingStatic(), true, false, false);
                SharedPlanItem sharedItem = jsPlan.getSharedItem();

                // When the option names a context to render in, the plan's shared item is scoped
                // to it.
                String renderInContext = value.getProperty("renderInContext");
                if (sharedItem != null && renderInContext != null) {
                    sharedItem.setScopeToBeRenderedIn(renderInContext);
                }
                option = new JSPlanOption(jsPlan);
            }
            if (value.isPhantom() || (object != null && object.isUnresolvable())) {
                option.setDisabled(true);
                disableIcon = true;
            }
        }
        option.id = value.getId();
        option.name = value.getName();

        // A type option with id "heading" and no name gets the localized heading label.
        if (option instanceof JSTypeOption && "heading".equals(option.id) && option.name == null) {
            option.name = Localization.getString("core.abstractTransformer.label.heading");
        }

        option.statusColor = value.getProperty("color");
        option.description = value.getProperty("description");
        if (!disableIcon) {
            option.iconURL = getEnumIconUrl(value);
        }

        option.isDefault = value.isDefault();
        option.hidden = value.isHidden();
        // The link is built from the option's target object where one exists, otherwise taken from
        // the option's "uiLink" property.
        option.uiLink = getURLHash(value, linkInBaseline);
        option.setSortingNumber(value.getSequenceNumber());

        if (value instanceof IStatusOpt) {
            option.terminal = ((IStatusOpt) value).isTerminal();
        }

        TransformerContext context = TransformerContext.getLocalInstance();
        // Type options are left out of this sharing, so each type option stays a separate
        // instance.
        if (context != null && !(value instanceof ITypeOpt))
        {
            option = context.findOrRememberEnumOption(option);
        }

        return option;
    }

    /**
     * Returns null if the platform isn't initialized. The base is "/cydevia/#", plus
     * "/baseline/<revision>" when a baseline link is asked for and the UI context has a non-empty
     * baseline revision; for example revision "1234" gives "/cydevia/#/baseline/1234".
     */
    private static String getURLHash(IEnumOption value, boolean withBaseline) {
        if (!PlatformContext.isInitialized()) {
            return null;
        }
        IDataService dataService = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);
        IPObject instance = dataService.getObjectFromEnumOption(value);

        String prefix = "/cydevia/#";
        if (withBaseline && !StringUtils.getNotNull(ServerUiContext.getInstance().baselineRevision()).isEmpty()) {
            prefix += "/baseline/" + ServerUiContext.getInstance().baselineRevision();
        }
        if (instance != null && !instance.isUnresolvable()) {
            // Wiki pages, modules and builds get portal hashes after the prefix; old-style modules
            // use the module hash, other modules the wiki hash with their folder.
            if (instance instanceof IWikiPage) {
                IWikiPage wikiPage = (IWikiPage) instance;
                return prefix + PortalService.getPortal().createProjectWikiUrlHash(wikiPage.getProjectId(), wikiPage.getSpaceId(), wikiPage.getPageName(), null, null);
            } else if (instance instanceof IModule) {
                IModule module = (IModule) instance;
                if (module.isOldStyleModule()) {
                    return prefix + PortalService.getPortal().createModuleUrlHash(module.getProjectId(), module.getModuleName(),
                            null);
                } else {
                    return prefix + PortalService.getPortal().createProjectWikiUrlHash(module.getProjectId(), module.getModuleFolder(),
                            module.getModuleName(), null, null);
                }
            } else if (instance instanceof IBuild) {
                IBuild build = (IBuild) instance;
                IContextId contextId = build.getContextId();
                IProjectService projectService = (IProjectService) PlatformContext.getPlatform().lookupService(IProjectService.class);
                IGroupEntity groupEntity = projectService.getGroupEntityForContextId(contextId);
                // A build is linked only when its context maps to a project; otherwise control
                // falls through to the option's own uiLink property.
                if (groupEntity instanceof IProject) {
                    return prefix + PortalService.getPortal().createBuildUnderTableUrlHash(((IProject) groupEntity).getId(), build.getBuildStamp());
                }
            } else if (instance instanceof ITestRun) {
                ITestRun testRun = (ITestRun) instance;
                // Test runs and plans return a full encoded portal URL, without the prefix, so no
                // baseline part is ever added to them.
                return PortalService.getPortal().createTestRunUrl(testRun.getProjectId(), testRun.getId(), null).toEncodedURL();
            } else if (instance instanceof IPlan) {
                IPlan plan = (IPlan) instance;
                return PortalService.getPortal().createPlanUrl(plan.getProjectId(), plan.getId(), null).toEncodedURL();
            }
        }
        // Reached when there is no target object, it is unresolvable, it is of another kind, or it
        // is a build outside a project.
        return value.getProperty("uiLink");
    }

    /**
     * Reads the option's "iconURL" property; a null option or a blank path gives null.
     */
    public static String getEnumIconUrl(IEnumOption value) {
        String iconURL = value != null ? value.getProperty("iconURL") : null;

        if (iconURL != null && iconURL.startsWith("images/cydevia/enums/")) {
            // Legacy enum icon paths are mapped to the RIA image folder. Example:
            // "images/cydevia/enums/x.gif" becomes "/cydevia/ria/images/enums/x.gif".
            iconURL = "/cydevia/ria/images/enums/" + iconURL.substring("images/cydevia/enums/".length());
        }
        if (iconURL != null && iconURL.trim().length() == 0) {
            iconURL = null;
        }

        return iconURL;
    }

    /**
     * Converts through the two-argument struct hook. Test-step values are also stored under
     * "_internal_testSteps" and use the rich text editor; feature selections and test run
     * parameters get their own editors. Editor kinds are set only inside the readable branch, so
     * an unreadable struct field gets none.
     */
    protected void transformStructToJS(IJSUIObject jsObject, String fieldId, boolean addEditorInfo, boolean addAllowedValues, IStructType type, IStructure value) {
        if (this.canReadField(fieldId)) {
            Object transformed = transformStructValueToJS(value, type);
            jsObject.setValue(fieldId, transformed);

            if ("TestSteps".equals(type.getStructTypeId())) {
                jsObject.setValue("_internal_testSteps", transformed);
                if (addEditorInfo) {
                    jsObject.setEditorEnum(fieldId, getRichTextEditorEnum());
                }
            } else if ("FeatureSelection".equals(type.getStructTypeId())) {
                if (addEditorInfo) {
                    jsObject.setEditorEnum(fieldId, JSEditorEnum.JSFeatureSelection);
                }
            } else if ("ParametersAndDefinitions".equals(type.getStructTypeId()) && addEditorInfo) {
                jsObject.setEditorEnum(fieldId, JSEditorEnum.JSTestRunParamsEditor);
            }
        }
    }

    /**
     * The rich text editor kind shared by HTML Text fields and test steps.
     */
    public static JSEditorEnum getRichTextEditorEnum() {
        return JSEditorEnum.RichTextEditorBridge;
    }

    /**
     * When the field will be edited, the referenced object is transformed with sharedValue false
     * so the editor gets its own copy instead of a cached shared one. Allowed values are loaded
     * lazily and shared.
     */
    protected void transformReferenceToJS(IJSUIObject jsObject, String fieldId, boolean addEditorInfo, boolean addAllowedValues, IReferenceType type, IPObject value, boolean addLabels) {
        if (this.canReadField(fieldId)) {
            boolean forEdit = addEditorInfo && this.canModifyField(fieldId);
            jsObject.setValue(fieldId, transformToJS(value, !forEdit));
        }

        if (addEditorInfo) {
            jsObject.setEditorEnum(fieldId, JSEditorEnum.JSSelector);
        }

        if (addAllowedValues) {
            jsObject.setAllowedValues(fieldId, this.getReferenceAllowedValues(fieldId, type, true, true));
        }

    }

    @Override
    public IAllowedValues getReferenceAllowedValues(String fieldId, IReferenceType type, boolean allowLazyLoading, boolean sharedValues) {
        String referencePrototype = type != null ? type.getPrototype() : null;

        if ("User".equals(referencePrototype)) {
            TransformerContext context = TransformerContext.getLocalInstance();
            List<IUser> list = context != null ? context.getValidUsers() : null;
            if (list == null) {
                list = new ArrayList();
                // the list of valid users is the same for every field
                fieldId = null;

                // by default users are selected by the global "user" role, otherwise by the disabled flag
                boolean newWay = Boolean.valueOf(System.getProperty("com.cydevia.portal.server.transformer.fixDPP12188", String.valueOf(true)));

                // All users are read once with an empty query, passing "name" as the third
                // argument.
                List<IUser> allUsers = this.dataService.searchInstances(this.dataService.getPrototype("User"), "", "name");
                // The set of ids holding the global "user" role is built only when role-based
                // filtering is on.
                Set<String> usersWithUseRole = newWay ? new HashSet(this.dataService.getSecurityService().getUsersForGlobalRole("user")) : null;
                for (IUser user : allUsers) {

                    if (newWay && usersWithUseRole.contains(user.getId())
                            || !newWay && !user.isDisabled()) {
                        list.add(user);
                    }
                }

                if (context != null) {
                    context.rememberValidUsers(list);
                }
            }

            return this.handleReferenceAllowedValues(fieldId, referencePrototype, list, allowLazyLoading, sharedValues);
        } else if ("Project".equals(referencePrototype)) {
            return this.handleReferenceAllowedValues(fieldId, referencePrototype, this.getProjects(), allowLazyLoading, sharedValues);
        } else {
            return new ListAllowedValues(new ArrayList());
        }
    }

    /**
     * Builds or reuses the allowed-value list for a reference field. The cache key holds the
     * persisted object's URI or, for a new object, its prototype name and work item type id,
     * together with the project id, field id, referenced prototype, list size and lazy flag. On a
     * miss each candidate is transformed with its rendering fields; the result is stored again
     * even after a hit.
     */
    protected IAllowedValues handleReferenceAllowedValues(String fieldId, String referencePrototype, List list, boolean allowLazyLoading, boolean sharedValues) {
        SubterraURI uri = this.object.isPersisted() ? this.object.getUri() : null;
        String prototype = null;
        String projectId = null;
        String type = null;
        IPrototype proto = this.object.getPrototype();

        // The project id is taken only when the prototype has a "project" key of reference type
        // whose value is a project.
        if (proto.getKeyNames().contains("project") && proto.getKeyType("project") instanceof IReferenceType) {
            Object project = this.object.getValue("project");
            if (project instanceof IProject) {
                IProject proj = (IProject) project;
                projectId = proj.getId();
            }
        }

        if (uri == null) {
            prototype = proto.getName();
            // For example, a new WorkItem of type "task" in project "P" is keyed by prototype
            // "WorkItem", type "task" and project "P", so other new tasks in that project share
            // the list.
            if ("WorkItem".equals(prototype)) {
                IWorkItem wi = (IWorkItem) this.object;
                ITypeOpt typeOpt = wi.getType();
                if (typeOpt != null) {
                    type = typeOpt.getId();
                }
            }
        }

        TransformerContext context = TransformerContext.getLocalInstance();
        IAllowedValues result = null;
        if (context != null) {
            result = context.findReferenceAllowedValues(uri, prototype, projectId, type, fieldId, referencePrototype,
                    list.size(), allowLazyLoading);
        }
        if (result == null) {
            result = new ListAllowedValues(this.transformPObjectListToJS(list, true, sharedValues));
        }
        if (context != null) {
            context.rememberReferenceAllowedValues(uri, prototype, projectId, type, fieldId, referencePrototype, result);
        }

        return result;
    }

    /**
     * Converts the collection item by item with the item type and sets the result as the field
     * value, or null for a null collection; an unreadable field with editor info gets an empty
     * list instead. A reference item is a shared copy unless the field will be edited, and items
     * that convert to null are dropped. Add and remove restrictions are marked only on modifiable
     * fields, and the editor kind is chosen from the item type.
     */
    protected void transformListToJS(IJSUIObject jsObject, String fieldId, boolean addEditorInfo, boolean addAllowedValues, IListType type, Collection collection) {
        IType itemType = type.getItemType();
        if (this.canReadField(fieldId)) {
            List result = null;
            if (collection != null) {
                result = new ArrayList();
                Iterator iter = collection.iterator();

                while (iter.hasNext()) {
                    Object element = iter.next();
                    Object elementToAdd = null;
                    if (itemType instanceof IPrimitiveType) {
                        elementToAdd = transformPrimitiveValueToJS((IPrimitiveType) itemType, element, fieldId);
                    } else if (itemType instanceof IEnumType) {
                        elementToAdd = transformEnumValueToJS((IEnumOption) element);
                    } else if (itemType instanceof IStructType) {
                        elementToAdd = transformStructValueToJS((IStructure) element);
                    } else {
                        if (!(itemType instanceof IReferenceType)) {
                            // Any item kind other than the four handled is rejected, which aborts
                            // this field in transformToJS.
                            throw new UnsupportedOperationException((new StringBuilder("Unsupported key type: ")).append(itemType).toString());
                        }

                        boolean forEdit = addEditorInfo && this.canModifyField(fieldId);
                        Object jsElement = this.transformToJS((IPObject) element, !forEdit);
                        if (jsElement != null) {
                            elementToAdd = jsElement;
                        }
                    }

                    if (elementToAdd != null) {
                        // Items of an unsaved object are flagged as added, so when the client
                        // sends the list back, updateListFromJS adds them to the new object
                        // through addElementToList.
                        if (!this.object.isPersisted() && elementToAdd instanceof IJSListItem) {
                            IJSListItem el = (IJSListItem) elementToAdd;
                            el.setAdded(true);
                        }

                        result.add(elementToAdd);
                    }
                }
            }

            jsObject.setValue(fieldId, result);
        } else if (addEditorInfo) {
            jsObject.setValue(fieldId, new ArrayList());
        }

        if (this.canModifyField(fieldId)) {
            if (!this.canAddElemToField(fieldId)) {
                jsObject.setCannotAdd(fieldId);
            }

            if (!this.canRemoveElemFromField(fieldId)) {
                jsObject.setCannotRemove(fieldId);
            }
        }

        if (addEditorInfo) {
            if (itemType instanceof IReferenceType) {
                IReferenceType referenceType = (IReferenceType) itemType;
                String refPrototype = referenceType.getPrototype();
                // Comments, test run comments and attachments get dedicated editors; project lists
                // get a multi-selector with allowed values.
                if ("Comment".equals(refPrototype)) {
                    jsObject.setEditorEnum(fieldId, JSEditorEnum.WorkItemCommentsEditor);
                } else if ("TestRunComment".equals(refPrototype)) {
                    jsObject.setEditorEnum(fieldId, JSEditorEnum.TestRunCommentsEditor);
                } else if ("Attachment".equals(refPrototype) || "TestRunAttachment".equals(refPrototype)) {
                    jsObject.setEditorEnum(fieldId, JSEditorEnum.JSAttachmentsEditor);
                } else if ("Project".equals(refPrototype)) {
                    jsObject.setEditorEnum(fieldId, JSEditorEnum.MultiSelector);
                    if (addAllowedValues) {
                        try {
                            IAllowedValues referenceAllowedValues = this.getReferenceAllowedValues(fieldId, referenceType, true, true);
                            jsObject.setAllowedValues(fieldId, referenceAllowedValues);
                        } catch (Throwable e) {
                            logger.error((new StringBuilder("Error getting available options for key: ")).append(fieldId).toString(), e);
                            jsObject.setAllowedValues(fieldId, new ListAllowedValues(new ArrayList()));
                        }
                    }
                }
            } else if (itemType instanceof IStructType) {
                // Among struct lists, only the "linkedRevisions" field gets an editor kind here.
                if ("linkedRevisions".equals(fieldId)) {
                    jsObject.setEditorEnum(fieldId, JSEditorEnum.JSRevisionsEditor);
                }
            } else if (itemType instanceof IEnumType) {
                // Enumeration lists get a multi-selector, lazily loaded options (the status field
                // bypassing the context cache), an empty list if loading fails, and any field
                // mapping relation.
                jsObject.setEditorEnum(fieldId, JSEditorEnum.MultiSelector);
                if (addAllowedValues) {
                    try {
                        jsObject.setAllowedValues(fieldId,
                                this.getEnumAvailableOptions(fieldId, (IEnumType) itemType, null, true,
                                        "status".equals(fieldId)));
                    } catch (Throwable e) {
                        logger.error((new StringBuilder("Error getting available enumeration options for key: ")).append(fieldId).toString(), e);
                        jsObject.setAllowedValues(fieldId, new ListAllowedValues(new ArrayList()));
                    }

                    this.addMappingRelation(jsObject, fieldId);
                }
            }
        }

    }

    /**
     * Delegates to the documents manager, which rewrites image URLs in the HTML with the portal's
     * image URL factory.
     */
    public String convertDocImgUrls(String html) throws Exception {
        IDocumentsManager manager = this.trackerService.getDocumentsManager();
        return manager.transformImgUrlsInHTML(html, manager.getPortalImgUrlFactory());
    }

    /**
     * Converts a primitive value for display. Non-Text types holding non-Text values go through
     * the static converter, and an InvalidArgumentException there falls back to
     * transformInvalidPrimitiveValue. Text is rendered by prototype: rich text for a work item
     * description or any "html" subtype, sanitized rich text for HTML comments, plain strings for
     * prototypes other than WorkItem, TestRun and Module, and plain JSText for those three.
     */
    protected Object transformPrimitiveValueToJS(IPrimitiveType type, Object value, String fieldId) {
        if (value == null) {
            return null;
        } else {
            String typeName = type.getTypeName();
            if (!Text.class.getName().equals(typeName) && !(value instanceof Text)) {
                try {
                    return transformPrimitiveValueToJS(value);
                } catch (InvalidArgumentException e) {
                    return this.transformInvalidPrimitiveValue(type, value, fieldId);
                }
            } else {
                Text text;
                if (value instanceof Text) {
                    text = (Text) value;
                } else {
                    // A Text type holding a non-Text value is wrapped as plain text from its
                    // string form.
                    text = Text.plain(value.toString());
                }

                String protoName = this.object.getPrototype().getName();
                if ("WorkItem".equals(protoName) && "description".equals(fieldId) || "html".equals(type.getSubtype())) {
                    return transformRichTextValue(text, RichTextRenderTarget.EDITOR);
                }

                if ("Comment".equals(protoName)) {
                    String str = text.getContent();
                    // HTML comment content is sanitized before being rendered as rich text; plain
                    // comment text is returned unchanged as JSText.
                    if (text.isHtml()) {
                        str = HTMLHelper.makeSecureHTML(str, new HTMLHelper.EmbeddedSecureHTMLHandler());
                        return transformRichTextValue(Text.html(str), RichTextRenderTarget.EDITOR);
                    }

                    return new JSText(str, text.isHtml(), text.isContentLossy());
                }

                if (!"WorkItem".equals(protoName) && !"TestRun".equals(protoName) && !"Module".equals(protoName)) {
                    if ("ModuleComment".equals(protoName)) {
                        if ("text/plain".equals(text.getType())) {
                            return text.getContent();
                        }
                        // Paragraphs are turned into line breaks before conversion to plain text;
                        // for example "<p>a</p><p><br></p>" becomes "<p>a</p><br>" and then
                        // "a<br><br>".
                        String content = text.getContent().replaceAll("<p><br></p>", "<br>")
                                .replaceAll("<p>(.*?)</p>", "$1<br>");
                        Document doc = HTMLHelper.parseHTMLAsDOM(content);
                        String plain = HTMLHelper.convertHTMLToPlain(doc, true);
                        // The last character of a non-empty plain result is cut off.
                        return plain.length() > 0 ? plain.substring(0, plain.length() - 1) : plain;
                    } else {
                        return text.convertToPlainText().getContent();
                    }
                } else {
                    return new JSText(text.convertToPlainText().getContent(), false, false);
                }
            }
        }
    }

    /**
     * Renders without a current test record.
     */
    @NotNull
    public JSText transformRichTextValue(@NotNull Text text, @NotNull RichTextRenderTarget renderTarget) {
        return transformRichTextValue(text, renderTarget, null);
    }

    /**
     * Converts the text to HTML, parses and cleans it into a rich text fragment, and renders it
     * with a context built for this object, the given target and the optional test record. The
     * builder comes from the render target, and the finished HTML is returned as JSText marked as
     * HTML, keeping the source's lossy flag.
     */
    @NotNull
    public JSText transformRichTextValue(@NotNull Text text, @NotNull RichTextRenderTarget renderTarget,
                                          @Nullable TestRecord currentTestRecord) {
        RichTextFragment fragment = ServerRichTextUtils.parseHtmlToRichTextFragment(text.convertToHTML().getContent());
        fragment.cleanUp();

        RichTextRenderingContextFactory contextFactory = new RichTextRenderingContextFactory(this.object, renderTarget);
        contextFactory.setCurrentTestRecord(currentTestRecord);
        RichTextRenderingContext renderingContext = contextFactory.create();
        renderingContext.setRichTextRender(true);

        HtmlBuilder builder = renderingContext.getRenderTarget().selectBuilderTarget(ServerUiContext.getInstance().createHtmlBuilderFor());
        HtmlFragmentBuilder fragmentBuilder = builder.appendFragment();
        fragment.render(fragmentBuilder, renderingContext);
        fragmentBuilder.finished();

        return new JSText(builder.toString(), true, text.isContentLossy());
    }

    /**
     * Maps a primitive value to its client form. String, Boolean, Integer and Long pass through;
     * DateOnly is tested before Date and becomes JSDateOnly, Date becomes JSDate; Float, Currency,
     * locations and URLs become their strings, for example 2.5f gives "2.5". TimeOnly becomes
     * formatted JSTimeOnly and DurationTime a Duration from its string form. A failure building
     * the Duration is rethrown unchecked, and any other class raises InvalidArgumentException.
     */
    public static Object transformPrimitiveValueToJS(Object value) {
        if (value == null) {
            return null;
        } else if (!(value instanceof String) && !(value instanceof Boolean) && !(value instanceof Integer)
                && !(value instanceof Long)) {
            if (value instanceof DateOnly) {
                return JSDateOnly.parseDate(((DateOnly) value).getDate());
            } else if (value instanceof Date) {
                return new JSDate((Date) value);
            } else if (!(value instanceof Float) && !(value instanceof Currency) && !(value instanceof ILocation)
                    && !(value instanceof URL)) {
                if (value instanceof TimeOnly) {
                    Date date = ((TimeOnly) value).getDate();
                    return new JSTimeOnly(JSSharedUtil.formatTimeOnly(date));
                } else if (value instanceof DurationTime) {
                    try {
                        return new Duration(value.toString(), true);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                } else {
                    throw new InvalidArgumentException(
                            (new StringBuilder("Not supported value type: ")).append(value.getClass().getName()).toString());
                }
            } else {
                return value.toString();
            }
        } else {
            return value;
        }
    }

    /**
     * Recovers only String-typed fields: a single enumeration option gives its id, and a
     * collection gives the ids of its enumeration options joined by ", ", for example "open,
     * closed", with other elements skipped and an empty collection giving "". Anything else,
     * including a non-empty collection with no options, is logged as unsupported and yields null.
     */
    protected Object transformInvalidPrimitiveValue(IPrimitiveType type, Object value, String fieldId) {
        if (String.class.getName().equals(type.getTypeName())) {
            if (value instanceof IEnumOption) {
                IEnumOption enumOption = (IEnumOption) value;
                return enumOption.getId();
            }

            String result;
            IEnumOption option;
            Collection collection;
            if (value instanceof Collection) {
                collection = (Collection) value;
                result = null;
                if (collection.isEmpty()) {
                    result = "";
                }

                Iterator iter = collection.iterator();

                while (iter.hasNext()) {
                    Object element = iter.next();
                    if (element instanceof IEnumOption) {
                        option = (IEnumOption) element;
                        if (result == null) {
                            result = "";
                        } else {
                            result = (new StringBuilder(String.valueOf(result))).append(", ").toString();
                        }

                        result = (new StringBuilder(String.valueOf(result))).append(option.getId()).toString();
                    }
                }

                if (result != null) {
                    return result;
                }
            }
        }

        logger.error("Unsupported primitive type: " + value.getClass().getName() + " for field: " + fieldId);
        return null;
    }

    /**
     * Turns a client value back into the platform type. String, Boolean, Integer and Long pass
     * through. HTML JSText is sanitized before being stored as "text/html", while plain JSText and
     * raw strings become "text/plain". Dates, times, floats, currencies and durations are parsed
     * from their client forms, and anything unmatched, including an unrecognized value for a Date
     * type, ends in UnsupportedOperationException.
     */
    protected Object transformPrimitiveValueFromJS(IPrimitiveType type, Object value) {
        if (value == null) {
            return null;
        } else {
            String typeName = type.getTypeName();
            if (!String.class.getName().equals(typeName) && !Boolean.class.getName().equals(typeName)
                    && !Integer.class.getName().equals(typeName) && !Long.class.getName().equals(typeName)) {
                if (Text.class.getName().equals(typeName)) {
                    String text;
                    if (value instanceof JSText) {
                        JSText jsText = (JSText) value;
                        text = jsText.getText();
                        if (jsText.isHtml()) {
                            text = HTMLHelper.makeSecureHTML(text, new HTMLHelper.EmbeddedSecureHTMLHandler());
                            return new Text("text/html", text);
                        } else {
                            return new Text("text/plain", text);
                        }
                    } else {
                        return new Text("text/plain", (String) value);
                    }
                } else if (DateOnly.class.getName().equals(typeName)) {
                    if (value instanceof Date) {
                        return new DateOnly((Date) value);
                    } else {
                        return value instanceof JSDateOnly ? new DateOnly(((JSDateOnly) value).getDateOnly()) : new DateOnly(((JSDate) value).getDateOnly());
                    }
                } else if (Date.class.getName().equals(typeName)) {
                    if (value instanceof Date) {
                        return value;
                    } else if (value instanceof JSDate) {
                        return ((JSDate) value).getDate();
                    } else if (value instanceof JSDateOnly) {
                        return ((JSDateOnly) value).getDate();
                    }
                } else if (TimeOnly.class.getName().equals(typeName)) {
                    if (value instanceof Date) {
                        return new TimeOnly((Date) value);
                    } else {
                        String str = ((JSTimeOnly) value).getLabel();
                        Date time = JSSharedUtil.parseTime(str);
                        // An unparseable time label becomes a localized user-facing error with the
                        // raw label appended after a colon.
                        if (time == null) {
                            logger.error("Error parsing time value: " + str);
                            throw new UserFriendlyRuntimeException(Localization.getString("core.abstractTransformer.error.parsingTimeValue")
                                    + Localization.getString("definition.colon") + " " + str);
                        } else {
                            return new TimeOnly(time);
                        }
                    }
                } else if (Float.class.getName().equals(typeName)) {
                    // Floats arrive as strings; a blank string clears the value to null instead of
                    // failing in Float.valueOf.
                    if (value != null && ((String) value).trim().length() != 0) {
                        return Float.valueOf((String) value);
                    } else {
                        return null;
                    }
                } else if (Currency.class.getName().equals(typeName)) {
                    return Currency.parse((String) value);
                } else if (DurationTime.class.getName().equals(typeName)) {
                    if (value instanceof Duration) {
                        Duration duration = (Duration) value;
                        // A Duration is reparsed from its default-format string so the platform
                        // parser sees one fixed format.
                        return DurationTimeFactory.durationTime().parseDuration(duration.toStringDefaultFormat());
                    } else {
                        return DurationTimeFactory.durationTime().parseDuration(value.toString());
                    }
                }
                throw new UnsupportedOperationException(
                        (new StringBuilder("Unsupported primitive type ")).append(type).append(" for value ").append(value).toString());
            } else {
                return value;
            }
        }
    }

    /**
     * Hook for struct conversion with type information; by default it ignores the type and calls
     * the one-argument form.
     */
    protected Object transformStructValueToJS(IStructure structure, IStructType type) {
        return transformStructValueToJS(structure);
    }

    /**
     * Returns null here, so struct fields have no value unless a subclass overrides this.
     */
    public Object transformStructValueToJS(IStructure structure) {
        return null;
    }

    /**
     * Code fields show their content, or an empty string for null, in the code editor. For work
     * items, the type's editor properties get "readOnly" set to "true" or "false" from whether
     * variant management may be used, and are passed to the work item.
     */
    protected void transformCodeToJS(@NotNull IJSUIObject jsObject, @NotNull String fieldId, boolean addEditorInfo,
                                     @NotNull ICodeType type, @Nullable Object value) {
        if (this.canReadField(fieldId)) {
            jsObject.setValue(fieldId, new JSText(value == null ? "" : ((Text) value).getContent(), false, false));
        }

        if (addEditorInfo) {
            jsObject.setEditorEnum(fieldId, JSEditorEnum.JSCodeMirrorEditor);
        }

        if (jsObject instanceof JSWorkItem) {
            Map<String, String> props = type.getEditorProperties();
            boolean readOnly = !this.trackerService.getTrackerPolicy().canUseVariantManagement();
            props.put("readOnly", "" + readOnly);

            ((JSWorkItem) jsObject).setEditorProperties(props);
        }
    }

    /**
     * Transforms each object with its rendering fields, no labels and sharing on, keeping list
     * order, and calls forget() on each object once it has been transformed; a null list gives an
     * empty result.
     */
    public ArrayList transformPObjectListToJS(List list, boolean onlyFieldsForRendering, boolean sharedValues) {
        ArrayList result = new ArrayList();
        if (list != null) {
            Iterator iter = list.iterator();

            while (iter.hasNext()) {
                IPObject element = (IPObject) iter.next();
                result.add(transformToJS(element, (List) null, onlyFieldsForRendering, false, true));
                element.forget();
            }
        }

        return result;
    }

    @Override
    public IJSUIObject transformToJS(List fieldIds, boolean onlyFieldsForRendering, List notFieldIds, List noValueFieldIds, boolean readOnly, boolean addLabels, String uiRole) {
        IJSUIObject result = this.createJSInstance();
        if (this.object == null) {
            logger.error("Object is null");
            return result;
        } else {
            if (this.object.isPersisted()) {
                result.setUri(this.object.getUri().toString());
            }
            if (this.object.can().read()) {
                if (this.object.isPersisted() && this.object.isUnresolvable()) {
                    result.setUnresolvable(true);
                    result.setUnresolvableLabel(this.object.getLocalId().getObjectName());
                    return result;
                }
                // A persisted object is checked for modification, a new one for creation, and the
                // result becomes the instance-level flag that transformFieldToJS reads.
                boolean canModifyInstance = this.object.isPersisted() ? this.canModifyInstance(this.object) : this.canCreateInstance(this.object);
                if (!canModifyInstance) {
                    result.setCannotModify();
                }

                if (!this.canDeleteInstance(this.object)) {
                    result.setCannotRemoveMsg(Localization.getString("permission.denied.removeObject", this.object.getPrototype().getName()));
                }
                fieldIds = this.getActualFieldIds(fieldIds, onlyFieldsForRendering, readOnly);
                Iterator iter = fieldIds.iterator();

                while (iter.hasNext()) {
                    String fieldId = (String) iter.next();
                    // Work items record which fields hold test steps and which holds a feature
                    // selection, before and regardless of the exclusion check below.
                    if (result instanceof JSWorkItem &&
                            TypeHelper.isTestSteps(this.object.getFieldType(fieldId))) {
                        ((JSWorkItem) result).addTestStepsFieldId(fieldId);
                    }
                    if (result instanceof JSWorkItem &&
                            TypeHelper.isFeatureSelection(this.object.getFieldType(fieldId))) {
                        ((JSWorkItem) result).setFeatureSelectionId(fieldId);
                    }
                    if (notFieldIds == null || !notFieldIds.contains(fieldId)) {
                        try {
                            boolean addValue = noValueFieldIds == null || !noValueFieldIds.contains(fieldId);
                            // Read-only mode turns off editor info and allowed values; otherwise
                            // allowed values need modify permission on the field or a work item
                            // duplication context. Fields in noValueFieldIds get no value and are
                            // marked unreadable.
                            this.transformFieldToJS(result, fieldId, !readOnly, !readOnly && (this.canModifyField(fieldId)
                                    || WorkItemDuplicateContext.isIn()), addLabels, addValue, uiRole);
                        } catch (Exception e) {
                            String message = String.format("Error transforming the field: %s from %s", fieldId,
                                    this.object.isPersisted() ? this.object.getUri() : "[temporary object]");
                            logger.error(message, e);
                        }
                    }
                }
            } else {
                result.setCannotRead();
                result.setUnresolvable(this.object.isUnresolvable());
                if (this.object.isPersisted()) {
                    result.setUnresolvableLabel(this.object.getLocalId().getObjectName());
                } else {
                    result.setUnresolvableLabel(Localization.getString("core.abstractTransformer.label.thisIsTemporaryObject"));
                }
            }

            // The data revision is sent only for resolvable persisted objects.
            if (!this.object.isUnresolvable() && this.object.isPersisted()) {
                result.setDataRevision(this.object.getDataRevision());
            }

            return result;
        }
    }

    @Override
    public void updateFromJS(IJSUIObject jsObject) {
        List fieldIds = new ArrayList(jsObject.getFieldIds());
        if (fieldIds.indexOf("project") > 0) {
            fieldIds.remove("project");
            fieldIds.add(0, "project");
        }

        Iterator iter = fieldIds.iterator();

        while (iter.hasNext()) {
            String fieldId = (String) iter.next();
            if (!this.getPObject().isPersisted() || !this.isFieldReadOnly(fieldId, this.isCalculatedField(fieldId))) {
                Object value = jsObject.getValue(fieldId);
                IType keyType = this.object.getPrototype().getKeyType(fieldId);
                // A field that is neither a prototype key nor a known custom field is stored as a
                // string custom field, and only when its value is not empty.
                if (keyType == null) {
                    if (!this.object.getCustomFieldsList().contains(fieldId)) {
                        if (!isEmptyValue(value)) {
                            this.object.setCustomField(fieldId, this.convertUndefinedCustomValueToString(value));
                        }

                        continue;
                    }

                    keyType = this.object.getCustomFieldPrototype(fieldId).getType();
                }

                try {
                    this.updateFieldFromJS(fieldId, keyType, value);
                } catch (PermissionDeniedException e) {
                    logger.error((new StringBuilder("Cannot set field ")).append(fieldId).append(this.object.isPersisted() ? (new StringBuilder(" for object ")).append(this.object.getUri()).toString() : " for new object").toString());
                    throw new PermissionDeniedException(e.getUser(), e.getPermission(), this.object.getContextId(), Localization.getString("security.cannotDoAction"));
                }
            }
        }

        this.endOfUpdating(jsObject);
    }

    /**
     * Flattens a client value to text for custom fields without a definition: an option gives its
     * id, a date its formatted date and time, a list its non-empty elements converted in turn and
     * joined by ", ", and anything else its toString. For example [option a, "", option b] gives
     * "a, b".
     */
    protected String convertUndefinedCustomValueToString(Object value) {
        Iterator iter;
        if (value instanceof JSEnumOption) {
            JSEnumOption enumValue = (JSEnumOption) value;
            return enumValue.id;
        } else if (value instanceof Date) {
            Date date = (Date) value;
            return JSSharedUtil.formatDateAndTime(date);
        } else if (value instanceof List) {
            List list = (List) value;
            StringBuffer buf = new StringBuffer();
            boolean first = true;
            iter = list.iterator();

            while (iter.hasNext()) {
                Object element = iter.next();
                if (!isEmptyValue(element)) {
                    if (first) {
                        first = false;
                    } else {
                        buf.append(", ");
                    }

                    buf.append(this.convertUndefinedCustomValueToString(element));
                }
            }

            return buf.toString();
        } else {
            return value.toString();
        }
    }

    /**
     * Null, Boolean.FALSE, blank strings, JSText with blank or null text, and lists whose elements
     * are all empty count as empty; an empty list does too. For example [" ", false] is empty,
     * while [" ", "x"] is not.
     */
    protected boolean isEmptyValue(Object value) {
        if (value instanceof String) {
            String str = (String) value;
            if (str.trim().length() == 0) {
                return true;
            } else {
                return false;
            }
        } else if (value instanceof JSText) {
            JSText text = (JSText) value;
            return isEmptyValue(text.getText());
        } else if (!(value instanceof List)) {
            return value != null && !Boolean.FALSE.equals(value) ? false : true;
        } else {
            List list = (List) value;
            Iterator iter = list.iterator();

            Object element;
            do {
                if (!iter.hasNext()) {
                    return true;
                }

                element = iter.next();
            } while (isEmptyValue(element));

            return false;
        }
    }

    /**
     * Hook run once after all fields of updateFromJS are written; does nothing here.
     */
    protected void endOfUpdating(IJSUIObject jsObject) {
    }

    /**
     * List fields are merged item by item and therefore expect a List or null; every other field
     * is replaced by its converted value.
     */
    protected void updateFieldFromJS(String fieldId, IType keyType, Object value) {
        if (keyType instanceof IListType) {
            this.updateListFromJS(fieldId, (IListType) keyType, (List) value);
        } else {
            this.object.setValue(fieldId, this.transformValueFromJS(keyType, value));
        }

    }

    /**
     * Routes by type kind; code fields become plain text, with null stored as an empty string, and
     * an unknown kind throws UnsupportedOperationException.
     */
    protected Object transformValueFromJS(IType keyType, Object value) {
        if (keyType instanceof IPrimitiveType) {
            return this.transformPrimitiveValueFromJS((IPrimitiveType) keyType, value);
        } else if (keyType instanceof IEnumType) {
            return this.transformEnumValueFromJS((IEnumType) keyType, (JSEnumOption) value);
        } else if (keyType instanceof IStructType) {
            return this.transformStructValueFromJS((IStructType) keyType, value);
        } else if (keyType instanceof IReferenceType) {
            return this.transformReferenceValueFromJS((IReferenceType) keyType, (IJSUIObject) value);
        } else if (keyType instanceof ICodeType) {
            return new Text("text/plain", (value == null ? "" : ((JSText) value).getText()));
        } else {
            throw new UnsupportedOperationException((new StringBuilder("Unsupported key type: ")).append(keyType).toString());
        }
    }

    /**
     * Prefers the explicit work item URI; if it is missing or malformed, the work item is looked
     * up by the id the user entered in the given project.
     */
    protected SubterraURI resolveLinkedWIURI(JSLinkedWorkItem linkedWI, String projectId) {
        if (linkedWI.workitemURI != null) {
            try {
                return SubterraURI.getSubterraURI(linkedWI.workitemURI);
            } catch (URISyntaxException e) {
                // fall back to the lookup by the entered ID
            }
        }

        return resolveLinkedWIURIFromID(linkedWI, projectId);
    }

    /**
     * Resolves only an unambiguous id: zero matches or more than one give null.
     */
    public static SubterraURI resolveLinkedWIURIFromID(JSLinkedWorkItem linkedWI, String projectId) {
        Collection<SubterraURI> uris = WorkItemDataProvider.findWorkItemByID(new ProjectScope(projectId), linkedWI.enteredWIID);
        return uris.size() == 1 ? uris.iterator().next() : null;
    }

    /**
     * Builds a new structure for the list key that matches the client object's class. A linked
     * work item gets its target, revision, role and suspect flag; hyperlinks, planning
     * constraints, revisions and approvals get their own keys. A revision without a name, an
     * approval without user or state, and any other class give null.
     */
    protected IStructure transformStructValueFromJS(IStructType type, Object structure) {
        Object result = null;
        IPObject instance;
        if (structure instanceof JSLinkedWorkItem) {
            result = this.dataService.createStructureForKey(this.object, "linkedWorkItems.LIST", null);
            JSLinkedWorkItem linkedWI = (JSLinkedWorkItem) structure;
            instance = null;

            SubterraURI subterraURI;
            try {
                subterraURI = SubterraURI.getSubterraURI(linkedWI.workitemURI);
                instance = this.dataService.getInstance(subterraURI);
                ((IStructure) result).setValue("workItem", instance);
            } catch (URISyntaxException e) {
                // the work item stays unset
            }

            String revision = linkedWI.revision;
            // The literal "current" is replaced by the linked instance's revision at the time of
            // saving.
            if ("current".equals(linkedWI.revision)) {
                revision = instance.getRevision();
            }

            ((IStructure) result).setValue("revision", revision);
            transformStructEnumFieldFromJS((IStructure) result, "role", linkedWI.role);
            ((IStructure) result).setValue("suspect", new Boolean(linkedWI.suspect));
        } else if (structure instanceof JSHyperlink) {
            result = this.dataService.createStructureForKey(this.object, "hyperlinks.LIST", null);
            JSHyperlink hyperlink = (JSHyperlink) structure;
            ((IStructure) result).setValue("uri", hyperlink.uri);
            transformStructEnumFieldFromJS((IStructure) result, "role", hyperlink.role);
        } else if (structure instanceof JSPlanningConstraint) {
            result = this.dataService.createStructureForKey(this.object, "planningConstraints.LIST", null);
            JSPlanningConstraint constraint = (JSPlanningConstraint) structure;
            transformStructEnumFieldFromJS((IStructure) result, "constraint", constraint.constraint);
            ((IStructure) result).setValue("date", constraint.date != null ? constraint.date.getDate() : null);
        } else if (structure instanceof JSRevision) {
            result = this.dataService.createStructureForKey(this.object, "linkedRevisions.LIST", null);
            JSRevision revision = (JSRevision) structure;
            if (revision.getName() == null || revision.getName().length() == 0) {
                return null;
            }

            ((IStructure) result).setValue("revision", revision.getName());
            ((IStructure) result).setValue("repositoryName", revision.repoId);
        } else if (structure instanceof JSApproval) {
            JSApproval approval = (JSApproval) structure;
            // Checked before a structure is created, so an incomplete approval creates nothing.
            if (approval.user == null || approval.state == null) {
                return null;
            }

            result = this.dataService.createStructureForKey(this.object, "approvals.LIST", null);
            instance = (IUser) this.dataService.getInstance(SubterraURI.fromString(approval.user.getUri()));
            ((IStructure) result).setValue("user", instance);
            // The status option is wrapped from the state id through the new structure's own
            // "status" enumeration.
            IEnumOption status = ((IStructure) result).getEnumeration("status").wrapOption(approval.state.id);
            ((IStructure) result).setValue("status", status);
        }

        return (IStructure) result;
    }

    /**
     * The enumeration type for the key is read from the structure's prototype, then the client
     * option is converted through transformEnumValueFromJS.
     */
    protected void transformStructEnumFieldFromJS(IStructure structure, String key, JSEnumOption value) {
        IEnumType enumType = (IEnumType) structure.getPrototype().getKeyType(key);
        structure.setValue(key, this.transformEnumValueFromJS(enumType, value));
    }

    /**
     * A client object without a URI becomes a new, unsaved instance of its prototype, which
     * addElementToList saves before adding; a malformed URI gives null.
     */
    protected IPObject transformReferenceValueFromJS(IReferenceType type, IJSUIObject jsObject) {
        if (jsObject == null) {
            return null;
        } else if (jsObject.getUri() == null) {
            return this.dataService.createInstance(jsObject.getPrototypeName());
        } else {
            try {
                return this.dataService.getInstance(SubterraURI.getSubterraURI(jsObject.getUri()));
            } catch (URISyntaxException e) {
                return null;
            }
        }
    }

    /**
     * Applies the client's per-item flags to a list field; a null list leaves the field untouched.
     * For a new object with enumeration items, the current list is cleared first, so the client's
     * items, all flagged as added, replace it. Flags are checked in the order added, removed,
     * modified, so an item carrying several flags takes only the first.
     */
    protected void updateListFromJS(String fieldId, IListType type, List list) {
        if (list == null) {
            return;
        }
        IType itemType = type.getItemType();
        if (!this.object.isPersisted() && itemType instanceof IEnumType) {
            List value = (List) this.object.getValue(fieldId);
            value.clear();
        }

        Iterator iter = list.iterator();

        while (iter.hasNext()) {
            IJSListItem element = (IJSListItem) iter.next();
            if (element instanceof JSComment) {
                JSComment comment = (JSComment) element;
                // A resolve-only comment has its resolved flag updated and saved at once if it
                // changed, and is skipped unless it is also marked modified.
                if (comment.isResolveOnly()) {
                    ICommentBase c = (ICommentBase) this.transformValueFromJS(itemType, comment);
                    if (c.isResolvedComment() != comment.isResolvedComment()) {
                        c.setResolvedComment(comment.isResolvedComment());
                        c.save();
                    }
                    if (!comment.isModified()) {
                        continue;
                    }
                }
            }

            if (element != null) {
                if (element.isAdded()) {
                    this.addElementToList(fieldId, itemType, element);
                } else if (element.isRemoved()) {
                    this.removeElementFromList(fieldId, itemType, element);
                } else if (element.isModified()) {
                    this.modifyElementInList(fieldId, itemType, element);
                }
            }
        }
    }

    /**
     * Converts the item and drops it if the result is null; objects are saved before being added.
     * For persisted objects with non-enumeration items outside restricted bulk edit mode, the item
     * is always appended; otherwise it is added only when the list does not already contain an
     * equal value, for example adding option a to [a] leaves [a].
     */
    protected void addElementToList(String fieldId, IType itemType, IJSListItem element) {
        List list = (List) this.object.getValue(fieldId);
        Object value = this.transformValueFromJS(itemType, element);
        if (value != null) {
            if (value instanceof IPObject) {
                IPObject po = (IPObject) value;
                po.save();
            }

            TransformerContext transformerContext = TransformerContext.getLocalInstance();
            boolean restrictedMode = transformerContext != null ? transformerContext.restrictedBulkEditMode : false;
            boolean force = !(itemType instanceof IEnumType) && !restrictedMode && this.object.isPersisted();
            if (force || !list.contains(value)) {
                list.add(value);
            }
        }

    }

    /**
     * Removes the first list element that matches the client item and reports whether one was
     * found.
     */
    protected boolean removeElementFromList(String fieldId, IType itemType, IJSListItem element) {
        List list = (List) this.object.getValue(fieldId);
        return this.removeElementFromList(element, list);
    }

    /**
     * Returns right after the removal, so the iterator is never advanced over the changed
     * collection; a null collection or no match gives false.
     */
    protected boolean removeElementFromList(IJSListItem element, Collection collection) {
        if (collection != null) {
            Iterator iter = collection.iterator();

            while (true) {
                Object item;
                do {
                    if (!iter.hasNext()) {
                        return false;
                    }

                    item = iter.next();
                } while (!this.isTheSameListItem(item, element));

                collection.remove(item);
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Decides whether a stored list element is the one a client item refers to, by rules that
     * depend on the pair of kinds; any other pairing is no match. Objects match by URI string,
     * linked revisions by name, approvals by user URI and enumeration options by id.
     */
    protected boolean isTheSameListItem(Object apiItem, IJSListItem jsItem) {
        if (apiItem instanceof IPObject && jsItem instanceof IJSUIObject) {
            IPObject pObject = (IPObject) apiItem;
            IJSUIObject jsObject = (IJSUIObject) jsItem;
            return pObject.getUri().toString().equals(jsObject.getUri());
        } else if (apiItem instanceof ILinkedWorkItemStruct && jsItem instanceof JSLinkedWorkItem) {
            ILinkedWorkItemStruct apiStruct = (ILinkedWorkItemStruct) apiItem;
            JSLinkedWorkItem jsStruct = (JSLinkedWorkItem) jsItem;
            IWorkItem apiWI = apiStruct.getLinkedItem();
            String apiRoleId = apiStruct.getLinkRole() != null ? apiStruct.getLinkRole().getId() : null;
            String jsRoleId = jsStruct.oldRole != null ? jsStruct.oldRole.id : null;
            // Internal links match on target URI and on the role the client item had before
            // editing (oldRole), two missing roles counting as equal.
            if (apiWI != null && apiWI.getUri().toString().equals(jsStruct.workitemURI) && JSSharedUtil.areEqual(apiRoleId, jsRoleId)) {
                return true;
            } else {
                return false;
            }
        } else if (apiItem instanceof IExternallyLinkedWorkItemStruct && jsItem instanceof JSLinkedWorkItem) {
            IExternallyLinkedWorkItemStruct apiStruct = (IExternallyLinkedWorkItemStruct) apiItem;
            JSLinkedWorkItem jsStruct = (JSLinkedWorkItem) jsItem;
            IExternalWorkItemURI apiWIURI = apiStruct.getLinkedWorkItemURI();
            IEnumOption apiRole = apiStruct.getLinkRole();
            IType roleType = apiStruct.getPrototype().getKeyType("role");
            // External links convert the old client role to an option and match on external URI
            // and role.
            IEnumOption jsRole = (IEnumOption) this.transformValueFromJS(roleType, jsStruct.oldRole);
            if (apiWIURI != null && apiWIURI.getURI().toString().equals(jsStruct.workitemURI) && apiRole.equals(jsRole)) {
                return true;
            } else {
                return false;
            }
        } else if (apiItem instanceof ILinkedRevisionStruct && jsItem instanceof JSRevision) {
            ILinkedRevisionStruct apiStruct = (ILinkedRevisionStruct) apiItem;
            JSRevision jsRevision = (JSRevision) jsItem;
            return JSSharedUtil.areEqual(apiStruct.getRevision(), jsRevision.getName());
        } else if (apiItem instanceof IHyperlinkStruct && jsItem instanceof JSHyperlink) {
            IHyperlinkStruct apiStruct = (IHyperlinkStruct) apiItem;
            JSHyperlink jsStruct = (JSHyperlink) jsItem;
            IEnumOption apiRole = apiStruct.getRole();
            IType roleType = apiStruct.getPrototype().getKeyType("role");
            // Hyperlinks match on the URI before editing (originalUri) and on the converted role.
            IEnumOption jsRole = (IEnumOption) this.transformValueFromJS(roleType, jsStruct.role);
            if (JSSharedUtil.areEqual(apiStruct.getUri(), jsStruct.originalUri) && apiRole.equals(jsRole)) {
                return true;
            } else {
                return false;
            }
        } else if (apiItem instanceof IApprovalStruct && jsItem instanceof JSApproval) {
            IApprovalStruct apiStruct = (IApprovalStruct) apiItem;
            JSApproval jsStruct = (JSApproval) jsItem;
            if (apiStruct.getUser() != null && jsStruct.user != null && apiStruct.getUser().getUri().toString().equals(jsStruct.user.getUri())) {
                return true;
            } else {
                return false;
            }
        } else if (apiItem instanceof IEnumOption && jsItem instanceof JSEnumOption) {
            IEnumOption apiOption = (IEnumOption) apiItem;
            JSEnumOption jsOption = (JSEnumOption) jsItem;
            return JSSharedUtil.areEqual(apiOption.getId(), jsOption.id);
        } else {
            return false;
        }
    }

    /**
     * Hook for changing a list element in place; modified elements are ignored here.
     */
    protected void modifyElementInList(String fieldId, IType itemType, IJSListItem element) {
    }

    @Override
    public IPObject getPObject() {
        return this.object;
    }

    /**
     * For a non-empty list of blocking objects, lists at most five as "context/name", adds ", ..."
     * if there are more, and sets a localized message built from the prototype label, the suffix,
     * the total count and that list. For example, seven objects show five names followed by ",
     * ..." with count "7"; a null or empty list sets nothing.
     */
    protected void createCannotDeleteMessage(@NotNull IJSUIObject result, @Nullable IPObjectList wis,
                                             @NotNull String proto, @NotNull String suffix) {
        if (wis != null && wis.size() > 0) {
            int c = Math.min(wis.size(), 5);
            StringBuffer buf = new StringBuffer();

            for (int i = 0; i < c; ++i) {
                IPObject o = (IPObject) wis.get(i);
                if (i > 0) {
                    buf.append(", ");
                }

                buf.append(o.getContextId().getContextName());
                buf.append('/');
                buf.append(o.getLocalId().getObjectName());
            }

            if (wis.size() > c) {
                buf.append(", ...");
            }

            // The prototype label is read from the key "field.<proto>._proto.label".
            String prototypeLabel = Localization.getString((new StringBuilder("field.")).append(proto).append("._proto.label").toString());
            result.setCannotRemoveMsg(Localization.getString("administration.message.youCannotDeleteThis",
                    Arrays.asList(prototypeLabel, suffix, Integer.toString(wis.size()), buf.toString())));
        }
    }

    /**
     * Replaces one non-null value with its rendered HTML; nothing is replaced while the context is
     * printing.
     */
    public static void replaceWithRenderedValue(IJSUIObject instance, String key, boolean withLink, boolean forTable) {
        TransformerContext transformerContext = TransformerContext.getLocalInstance();
        if (transformerContext != null && transformerContext.isPrinting) {
            return;
        }
        Object value = instance.getValue(key);
        if (value != null) {
            instance.setValue(key, getRenderedValue(instance, key, withLink, forTable));
        }
    }

    /**
     * Renders a value to HTML. An unresolvable object's "id" is rendered from the instance itself.
     * Table cells and a work item's "plannedIn" use the short form; other values use the full
     * form. Inside a thread context, equal HTML strings share one HTMLValue.
     */
    public static HTMLValue getRenderedValue(IJSUIObject instance, String key, boolean withLink, boolean forTable) {
        Object value = instance.getValue(key);
        if ("id".equals(key) && instance.isUnresolvable()) {
            value = instance;
        }
        if (value != null) {
            IHTMLBuilder builder = (IHTMLBuilder) ServerUiContext.getInstance().createHtmlBuilderFor().gwt();
            if (forTable || instance instanceof JSWorkItem && "plannedIn".equals(key)) {
                JSRendererFactory.getInstance().renderShort(builder, value, withLink);
            } else {
                JSRendererFactory.getInstance().render(builder, value, withLink, true);
            }

            String str = builder.toString();

            TransformerContext context = TransformerContext.getLocalInstance();
            if (context != null) {
                return context.findOrRememberRenderedValue(str);
            } else {
                return new HTMLValue(str);
            }
        } else {
            return null;
        }
    }

    /**
     * Rewrites URLs that start with the default repository's URI, compared without regard to case,
     * to start with its UI URI instead; for example a repository URI R and the URL R + "/trunk/x"
     * give the UI URI + "/trunk/x". Other URLs are returned unchanged.
     */
    protected String getUrlForUi(String url) {
        IRepositoryInfo repository = this.repositoryService.getRepository("default");
        String repositoryUriUI = repository.getRepositoryUriForUI().toString();
        String repositoryUri = repository.getRepositoryUri().toString();
        if (url.toLowerCase().startsWith(repositoryUri.toLowerCase())) {
            return repositoryUriUI + url.substring(repositoryUri.length());
        } else {
            return url;
        }
    }

    /**
     * Replaces the instance's values with rendered HTML, except for strings, excluded keys and,
     * when asked, lists; nothing changes while printing. For work items, unless "id" is already
     * excluded, the rendering field ids are added to the exclusions, and a caller's non-null
     * collection receives them too.
     */
    public static void replaceWithRenderedValues(IJSUIObject instance, Collection<String> exceptKeys, boolean exceptLists,
                                                 boolean withLinks, boolean forTable, boolean isTreeTable) {
        TransformerContext transformerContext = TransformerContext.getLocalInstance();
        if (transformerContext != null && transformerContext.isPrinting) {
            return;
        }

        Map<String, HTMLValue> renderedValues = new LinkedHashMap();
        Set<String> fieldIds = new HashSet();
        if (instance.getFieldIds() != null) {
            fieldIds.addAll(instance.getFieldIds());
        }

        // An unresolvable instance without fields still gets its "id" rendered when that id is
        // among its rendering fields.
        if (fieldIds.size() == 0 && instance.isUnresolvable()) {
            List idsForRendering = instance.getFieldIdsForRendering();
            if (idsForRendering != null && idsForRendering.contains("id")) {
                fieldIds.add("id");
            }
        }

        if (instance instanceof JSWorkItem && (exceptKeys == null || !exceptKeys.contains("id"))) {
            if (exceptKeys == null) {
                exceptKeys = new HashSet();
            }

            exceptKeys.addAll(instance.getFieldIdsForRendering());
        }

        for (String key : fieldIds) {
            if (exceptKeys != null && exceptKeys.contains(key)) {
                continue;
            }
            Object value = instance.getValue(key);
            if (!(value instanceof String) && (!exceptLists || !(value instanceof List))) {
                renderedValues.put(key, getRenderedValue(instance, key, withLinks, forTable));
            }
        }

        // All values are rendered first and written back only afterwards, so no rendering reads a
        // value that was already replaced.
        for (Map.Entry<String, HTMLValue> entry : renderedValues.entrySet()) {
            instance.setValue(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Filters client list items: nulls and unresolvable items are dropped, and added items are
     * kept only if the provider's id is not yet in existingIds, which is updated as items pass.
     * Items that are not flagged as added are kept even when their id repeats. For example, with
     * existing {A} and added items A, B, B, the result is [B] and the set becomes {A, B}.
     */
    @Nullable
    protected static List<IJSListItem> removeDuplicateItems(@Nullable List<IJSListItem> items,
                                                            @NotNull IListItemDataProvider dataProvider, @NotNull Set<String> existingIds) {
        if (items == null) {
            return null;
        } else {
            List<IJSListItem> result = new ArrayList(items.size());
            Iterator iter = items.iterator();

            while (true) {
                while (true) {
                    IJSListItem item;
                    do {
                        do {
                            if (!iter.hasNext()) {
                                return result;
                            }

                            item = (IJSListItem) iter.next();
                        } while (item == null);
                    } while (dataProvider.isUnresolvable(item));

                    if (item.isAdded()) {
                        String itemId = dataProvider.getId(item);
                        if (!existingIds.contains(itemId)) {
                            result.add(item);
                            existingIds.add(itemId);
                        }
                    } else {
                        result.add(item);
                    }
                }
            }
        }
    }

    /**
     * Replaces the policy used for create, add and remove checks.
     */
    public void setPersistencePolicy(@NotNull IPersistencePolicy persistencePolicy) {
        this.persistencePolicy = persistencePolicy;
    }

    /**
     * Collects every project nested under the project group at the root of the default repository,
     * sorted, and keeps those the user may read; a missing or unresolvable group gives an empty
     * list.
     */
    @NotNull
    private List<IProject> getProjects() {
        IProjectGroup group = this.trackerService.getProjectsService().getProjectGroupAtLocation(Location.getLocation("default", "/", null));
        if (group != null && !group.isUnresolvable()) {
            List<IProject> projects = group.getSortedDeepContainedProjects();
            return getAccessibleProjects(projects);
        } else {
            return new ArrayList();
        }
    }

    /**
     * Keeps the original order and skips null, unresolvable and unreadable projects.
     */
    @NotNull
    public static List<IProject> getAccessibleProjects(@NotNull List<IProject> projects) {
        List<IProject> result = new ArrayList();
        Iterator iter = projects.iterator();

        while (true) {
            IProject project;
            do {
                if (!iter.hasNext()) {
                    return result;
                }

                project = (IProject) iter.next();
            } while (project == null);

            if (!project.isUnresolvable() && canReadInstance(project)) {
                result.add(project);
            }
        }
    }

    /**
     * Lets removeDuplicateItems get an item's id and its resolvability without knowing the item's
     * concrete type.
     */
    public interface IListItemDataProvider {
        @NotNull
        String getId(@NotNull IJSListItem item);

        boolean isUnresolvable(@NotNull IJSListItem item);
    }
}
