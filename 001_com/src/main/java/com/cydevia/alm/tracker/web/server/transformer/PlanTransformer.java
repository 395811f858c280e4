/*
 * Converts a plan into a JSPlan and writes UI edits back to it, overriding how particular fields
 * are shown, validated and saved. Statistics fields go to a StatisticsFieldsTransformer created on
 * first use. The parent field is edited as a plain text id when the parent is absent or in the
 * same project. prioritizationField and estimationField become selectors over work item fields
 * that the inner FieldTransformer gathers from the plan's scopes. allowedTypes offers the work
 * item types of every accessible scope project; on update it is taken out of the incoming object,
 * de-duplicated against the plan's current types and written after the other fields.
 * setRenderingContext affects output only if it is called before the JS instance is created.
 */
package com.cydevia.alm.tracker.web.server.transformer;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.server.api.model.plan.ProxyPlan;
import com.cydevia.alm.server.api.transaction.ReadOnlyTransactionImpl;
import com.cydevia.alm.shared.api.model.plan.internal.SharedPlanItem;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.model.IPlan;
import com.cydevia.alm.tracker.model.IPlanRecord;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.web.internal.shared.JSPlan;
import com.cydevia.alm.ui.shared.JSEditorEnum;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.core.util.types.Currency;
import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.IPrototypeService;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.persistence.model.IStructure;
import com.cydevia.portal.server.IJSObjectTransformer;
import com.cydevia.portal.server.transformer.AbstractTransformer;
import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.ListAllowedValues;
import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.IJSUIValue;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.IPrimitiveType;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.model.TypeFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlanTransformer extends AbstractTransformer implements IJSObjectTransformer {

    /**
     * Looked up once when the class is initialized and shared by every instance; here it only
     * supplies the WorkItem prototype.
     */
    private static IPrototypeService prototypeService = (IPrototypeService) PlatformContext.getPlatform().lookupService(IPrototypeService.class);
    /**
     * Stays null until getStatisticsFieldTransformer first needs it.
     */
    private StatisticsFieldsTransformer statisticsFieldsTransformer;
    /**
     * Optional; while null, the shared item keeps whatever scope it has by default.
     */
    private IContextId contextId;

    public PlanTransformer(IPlan plan) {
        super(plan);
    }

    @Override
    protected IJSUIObject createJSInstance() {
        // The shared item comes from a ProxyPlan over a new read-only transaction, with the
        // rendering scope applied only if a context was set.
        SharedPlanItem sharedItem = new ProxyPlan(getPlan(), new ReadOnlyTransactionImpl()).asSharedItem();
        if (contextId != null) {
            sharedItem.setScopeToBeRenderedIn(contextId.getContextName());
        }
        JSPlan jsPlan = new JSPlan(sharedItem);
        // isRichPagePlan is only queried on resolvable plans; an unresolvable plan always gets
        // false.
        jsPlan.isRichPagePlan = !getPlan().isUnresolvable() && getPlan().isRichPagePlan();
        return jsPlan;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List getAvailableTableColumns() {
        return null;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    protected List getActualFieldIds(List fieldIds, boolean onlyFieldsForRendering, boolean readOnly) {
        // records is kept only when the caller named it explicitly. With null or with ["name"],
        // records is removed from the result; with ["records"], it stays.
        boolean containedItems = fieldIds != null && fieldIds.contains("records");
        List result = super.getActualFieldIds(fieldIds, onlyFieldsForRendering, readOnly);
        if (!containedItems) {
            result.remove("records");
        }
        return result;
    }

    @Override
    protected String getIDConstraintQuery() {
        IPlan plan = getPlan();
        // Constrains ID lookups to the plan's own project; a project whose object name is P1 gives
        // "project.id:P1".
        return new StringBuilder("project.id:").append(plan.getProject().getLocalId().getObjectName()).toString();
    }

    @Override
    protected boolean isFieldRequired(String fieldId) {
        // estimationField is required in addition to whatever the base rules require.
        return super.isFieldRequired(fieldId) || "estimationField".equals(fieldId);
    }

    @Override
    protected boolean isFieldReadOnly(String fieldId, boolean isCalculated) {
        if ("useReportFromTemplate".equals(fieldId)) {
            // useReportFromTemplate can be edited only on template plans; on any other plan it is
            // read-only whatever the base rule says.
            return !getPlan().isTemplate() || super.isFieldReadOnly(fieldId, isCalculated);
        } else {
            return super.isFieldReadOnly(fieldId, isCalculated);
        }
    }

    @Override
    protected void transformFieldToJS(IJSUIObject jsObject, String fieldId, boolean addEditorInfo, boolean addAllowedValues, boolean addLabels, boolean addValue,
            String uiRole) {
        // Statistics fields skip all other handling here, including editor info and allowed
        // values.
        if (StatisticsFieldsTransformer.isApplicable(fieldId)) {
            getStatisticsFieldTransformer().transform(jsObject, fieldId);
            return;
        }

        // The parent becomes a text editor holding the parent's id only when editor info is
        // wanted, the field is modifiable, and there is no parent or the parent shares the plan's
        // project. A parent from another project falls through to the base handling.
        if (addEditorInfo && "parent".equals(fieldId) && canModifyField(fieldId)) {
            IPlan plan = (IPlan) object;
            IPlan parent = plan.getParent();
            if (parent == null || ObjectUtils.areEqual(plan.getProjectId(), parent.getProjectId())) {
                fillFieldTooltip(jsObject, fieldId, object.getPrototype().getName());
                jsObject.setValue(fieldId, parent != null ? parent.getId() : null);
                jsObject.setEditorEnum(fieldId, JSEditorEnum.JSTextEditor);
                return;
            }
        }
        super.transformFieldToJS(jsObject, fieldId, addEditorInfo, addAllowedValues, addLabels, addValue, uiRole);

        // Without editor info, the selector set-up below is skipped and the two fields keep the
        // base values.
        if (!addEditorInfo) {
            return;
        }

        // This runs after the base call, so FieldTransformer replaces the value, editor and
        // allowed values that the base transformer set for these two fields.
        if ("prioritizationField".equals(fieldId) || "estimationField".equals(fieldId)) {
            new FieldTransformer(jsObject, fieldId).transform();
        }
    }

    @NotNull
    static List<IProject> getPlanScopes(@NotNull IPlan plan) {
        List<IProject> scopesToProcess = new ArrayList<IProject>();
        if (plan.getProjectSpan().isEmpty()) {
            scopesToProcess.add(plan.getProject());
        } else {
            scopesToProcess.addAll(plan.getProjectSpan());
        }
        return scopesToProcess;
    }

    @SuppressWarnings("rawtypes")
    @Override
    @Nullable
    protected IAllowedValues getEnumAvailableOptions(String fieldId, IEnumType type, IEnumOption currentValue, boolean allowLazyLoading, boolean disableOptimalization) {
        // allowedTypes options come from all of the plan's scopes rather than from the
        // enumeration's default options.
        if ("allowedTypes".equals(fieldId)) {
            return getAvailableOptionForScopes(getPlan(), getPlanScopes(getPlan()));
        } else {
            return super.getEnumAvailableOptions(fieldId, type, currentValue, allowLazyLoading, disableOptimalization);
        }
    }

    @NotNull
    public static IAllowedValues getAvailableOptionForScopes(@NotNull IPlan plan, @NotNull List<IProject> scopes) {
        ArrayList<JSEnumOption> result = new ArrayList<JSEnumOption>();
        for (IProject project : getAccessibleProjects(scopes)) {
            IEnumeration enumeration = plan.getDataSvc().getEnumerationForEnumId(TypeFactory.getInstance().getEnumType("work-item-type"), project.getContextId());
            for (JSEnumOption enumOption : transformEnumCollectionToJS(enumeration.getAllOptions())) {
                if (!result.contains(enumOption)) {
                    result.add(enumOption);
                }
            }
        }
        return new ListAllowedValues(result);
    }

    @NotNull
    protected StatisticsFieldsTransformer getStatisticsFieldTransformer() {
        // Created once per transformer and then reused for every statistics field.
        if (statisticsFieldsTransformer == null) {
            statisticsFieldsTransformer = new StatisticsFieldsTransformer(getPlan());
        }
        return statisticsFieldsTransformer;
    }

    @Override
    public Object transformStructValueToJS(IStructure structure) {
        // Only plan records are converted, by transforming the record's item; any other structure
        // gives null.
        if (structure instanceof IPlanRecord) {
            IPlanRecord record = (IPlanRecord) structure;
            return transformToJS(record.getItem(), false);
        }
        return null;
    }

    @Override
    public void updateFromJS(IJSUIObject jsObject) {
        // allowedTypes is removed so the base update does not write it. It is then written after
        // all other fields, directly through the base updateFieldFromJS, and may be null if the
        // incoming object had no such value.
        List<IJSListItem> allowedTypes = (List<IJSListItem>) jsObject.removeValue("allowedTypes");

        super.updateFromJS(jsObject);

        super.updateFieldFromJS("allowedTypes", object.getPrototype().getKeyType("allowedTypes"), removeDuplicateAllowedTypes(allowedTypes));
    }

    @Nullable
    private List<IJSListItem> removeDuplicateAllowedTypes(@Nullable List<IJSListItem> allowedTypes) {
        // Items are identified by their JSEnumOption id and none counts as unresolvable; the
        // plan's current type ids are passed as the reference set. The cast assumes every item is
        // a JSEnumOption.
        return removeDuplicateItems(allowedTypes, new IListItemDataProvider() {
            @Override
            @NotNull
            public String getId(@NotNull IJSListItem object) {
                return ((JSEnumOption) object).getId();
            }

            @Override
            public boolean isUnresolvable(@NotNull IJSListItem object) {
                return false;
            }
        }, getExistingAllowedTypeIds());
    }

    @NotNull
    private Set<String> getExistingAllowedTypeIds() {
        // Collects the ids of the plan's current allowed types as a set used in de-duplication.
        List<ITypeOpt> types = getPlan().getAllowedTypes();
        Set<String> typeIds = new HashSet<String>();
        for (ITypeOpt type : types) {
            typeIds.add(type.getId());
        }
        return typeIds;
    }

    @NotNull
    private IPlan getPlan() {
        return (IPlan) object;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void updateFieldFromJS(String fieldId, IType keyType, Object value) {
        // These two fields store only the selected option's id; any other value, including null,
        // clears the field.
        if ("prioritizationField".equals(fieldId) || "estimationField".equals(fieldId)) {
            if (value instanceof JSEnumOption) {
                object.setValue(fieldId, ((JSEnumOption) value).getId());
            } else {
                object.setValue(fieldId, null);
            }
        } else if ("parent".equals(fieldId)) {
            String id = (String) value;
            IPlan plan = (IPlan) object;
            // A blank or whitespace-only id clears the parent; any other id is resolved as a plan
            // in the same project as this plan.
            if (StringUtils.isEmptyTrimmed(id)) {
                plan.setParent(null);
            } else {
                IPlan parent = trackerService.getPlanningManager().getPlan(plan.getProjectId(), id, null);
                // An id that does not resolve raises a user-facing error naming the id, and the
                // parent is left unchanged.
                if (parent.isUnresolvable()) {
                    throw new UserFriendlyRuntimeException(Localization.getString("form.plan.parentDoesNotExist", id));
                }
                plan.setParent(parent);
            }
        } else {
            super.updateFieldFromJS(fieldId, keyType, value);
        }
    }

    /**
     * Builds the selector for prioritizationField or estimationField, using the custom fields that
     * the collector superclass gathered from the plan's scopes in its constructor.
     */
    private class FieldTransformer extends PlanWorkItemCustomFieldsCollector {

        @NotNull
        private final IJSUIObject jsObject;
        @NotNull
        private final String fieldId;
        @NotNull
        private final IPrototype prototype;

        public FieldTransformer(@NotNull IJSUIObject jsObject, @NotNull String fieldId) {
            super(getPlan());
            this.jsObject = jsObject;
            this.fieldId = fieldId;
            // The WorkItem prototype is used to tell built-in work item keys apart from custom
            // field ids.
            this.prototype = prototypeService.getPrototype("WorkItem");
        }

        public void transform() {
            String id = (String) object.getValue(fieldId);
            // A stored id of null leaves the selector without a selected option.
            JSEnumOption value = id != null ? createFieldOption(id) : null;

            jsObject.setValue(fieldId, value);
            jsObject.setEditorEnum(fieldId, JSEditorEnum.JSSelector);
            jsObject.setAllowedValues(fieldId, getAllowedValues());
        }

        @SuppressWarnings("rawtypes")
        @NotNull
        private ListAllowedValues getAllowedValues() {
            List<IJSUIValue> allowedValues = new ArrayList<IJSUIValue>();
            // priority is offered only for prioritizationField and comes first; the suitable
            // custom fields follow in the map's iteration order.
            if ("prioritizationField".equals(fieldId)) {
                allowedValues.add(createNormalFieldOption("priority"));
            }

            for (Map.Entry<String, ICustomField> entry : customFields.entrySet()) {
                if (isAllowedCustomFieldType(entry.getValue())) {
                    allowedValues.add(createCustomFieldOption(entry.getKey()));
                }
            }

            @SuppressWarnings("unchecked")
            ListAllowedValues result = new ListAllowedValues(allowedValues);

            return result;
        }

        private boolean isAllowedCustomFieldType(@NotNull ICustomField field) {
            IType type = field.getType();
            // Only primitive types qualify. prioritizationField accepts Float alone, while
            // estimationField also accepts Integer, Currency and DurationTime.
            if (type instanceof IPrimitiveType) {
                IPrimitiveType primitiveType = (IPrimitiveType) type;
                String typeName = primitiveType.getTypeName();
                if ("prioritizationField".equals(fieldId)) {
                    return Float.class.getName().equals(typeName);
                } else {
                    return Float.class.getName().equals(typeName)
                            || Integer.class.getName().equals(typeName)
                            || Currency.class.getName().equals(typeName)
                            || DurationTime.class.getName().equals(typeName);
                }
            }
            return false;
        }

        @NotNull
        private JSEnumOption createFieldOption(@NotNull String id) {
            // An id defined on the WorkItem prototype is a built-in field; any other id is treated
            // as a custom field.
            if (prototype.isKeyDefined(id)) {
                return createNormalFieldOption(id);
            } else {
                return createCustomFieldOption(id);
            }
        }

        @NotNull
        private JSEnumOption createNormalFieldOption(@NotNull String id) {
            // The label and tooltip both come from the WorkItem field metadata for this id.
            String label = JSSharedUtil.getFieldLabel("WorkItem", id);
            JSEnumOption option = new JSEnumOption(id, label, null);
            option.description = AbstractTransformer.getFieldTooltip(id, "WorkItem");
            return option;
        }

        @NotNull
        private JSEnumOption createCustomFieldOption(@NotNull String id) {
            ICustomField field = customFields.get(id);
            // An id missing from the collected fields still gets an option, using the id as its
            // label, so a stored value can still be shown.
            if (field == null) {
                return new JSEnumOption(id, id, null);
            }
            JSEnumOption option = new JSEnumOption(id, field.getName(), null);
            option.description = field.getDescription();
            return option;
        }
    }

    /**
     * Sets the context in which the plan is rendered; its name is used as the scope of the shared plan item.
     * @param contextId the context where the plan is to be rendered, or null
     */
    public void setRenderingContext(@Nullable IContextId contextId) {
        this.contextId = contextId;
    }
}
