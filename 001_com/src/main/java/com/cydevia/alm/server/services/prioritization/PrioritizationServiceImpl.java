/*
 * Serves prioritization sidebar calls over RPC. getPrioritizationData loads each work item by URI
 * and skips untyped and heading items. It fails on any field that is neither float nor single
 * enum, and gathers per-URI values, enum options, colours, read-only item ids and the float custom
 * fields offered for prioritization, plus the built-in priority field. savePrioritization, inside
 * one transaction, loads only modified entries and flags those whose data revision changed. It
 * writes the new values unless there are conflicts and overwriting was not requested. It then
 * re-reads everything through getPrioritizationData, so the response carries the stored values,
 * read-only ids and the conflict ids.
 */
package com.cydevia.alm.server.services.prioritization;

import com.cydevia.alm.server.ServerUiContext;
import com.cydevia.alm.server.services.approvals.ReadOnlyFieldsProvider;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.tracker.prioritization.PrioritizationService;
import com.cydevia.alm.shared.tracker.sidebar.prioritization.impl.PrioritizationData;
import com.cydevia.alm.shared.tracker.sidebar.prioritization.impl.PrioritizationInitialData;
import com.cydevia.alm.shared.tracker.sidebar.prioritization.impl.PriorityEnumeration;
import com.cydevia.alm.shared.tracker.sidebar.prioritization.impl.PriorityValue;
import com.cydevia.alm.shared.tracker.sidebar.prioritization.impl.SavePrioritizationDataResponse;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.TypeHelper;
import com.cydevia.alm.tracker.model.IPriorityOpt;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.ui.server.rpc.RPCServlet;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.portal.server.TransactionalExecuter;
import com.cydevia.portal.server.transformer.AbstractTransformer;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.IType;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PrioritizationServiceImpl extends RPCServlet implements PrioritizationService {

    private static final long serialVersionUID = 1L;
    private final ITrackerService trackerService;

    public PrioritizationServiceImpl() {
        // Looked up once from the platform when the servlet is built and reused by both service
        // methods.
        trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
    }

    @Override
    @NotNull
    public PrioritizationInitialData getPrioritizationData(@Nullable Set<String> uris, @NotNull String prioritizationFieldId,
            @Nullable String uiRole) {
        // The linked maps keep the iteration order of the given URI set; the TreeMap keeps the
        // offered fields sorted by field id.
        Map<String, PrioritizationData> data = new LinkedHashMap<String, PrioritizationData>();
        Map<String, PriorityEnumeration> enumerations = new LinkedHashMap<String, PriorityEnumeration>();
        Map<String, String> decorationColors = new LinkedHashMap<String, String>();
        SortedMap<String, String> allowedFieldsForPrioritization = new TreeMap<String, String>();

        StrictListImpl<String> readOnlyWIs = new StrictListImpl<String>();
        ReadOnlyFieldsProvider readOnlyFieldsProvider = new ReadOnlyFieldsProvider(uiRole);

        if (uris != null) {
            for (String uri : uris) {
                try {
                    IWorkItem workItem = trackerService.getWorkItem(SubterraURI.getSubterraURI(uri));
                    // Untyped and heading items are left out of every result, including the
                    // read-only list.
                    if (workItem.getType() == null || "heading".equals(workItem.getType().getId())) {
                        continue;
                    }

                    IType type = getTypeOfField(workItem, prioritizationFieldId);
                    boolean isEnumSingle = TypeHelper.isEnumSingle(type);
                    // The first item whose field is neither float nor single enum aborts the whole
                    // call with a localized message that names the field id.
                    if (!TypeHelper.isFloat(type) && !isEnumSingle) {
                        throw new UserFriendlyRuntimeException(Localization.getString("prioritization.sidebar.fieldNotDefined",
                                new String[] { prioritizationFieldId }));
                    }

                    data.put(uri, getPrioritizationValue(workItem, prioritizationFieldId));
                    if (isEnumSingle) {
                        // Enumeration options and colours are only gathered for single-enum
                        // fields; float fields get just their value.
                        addEnumerations(workItem, uri, enumerations, decorationColors, prioritizationFieldId);
                    }
                    // Narrows the offered fields by the fields of this item, so the map ends up
                    // holding fields found on the items processed.
                    updatePrioritizableFields(workItem, allowedFieldsForPrioritization);
                    if (readOnlyFieldsProvider.isReadOnly(workItem, prioritizationFieldId)) {
                        readOnlyWIs.add(workItem.getId());
                    }

                } catch (URISyntaxException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        // The built-in priority field is added after the loop, even when uris is null or empty, so
        // the offered list always contains it.
        String priorityFieldId = "priority";
        allowedFieldsForPrioritization.put(priorityFieldId,
                ServerUiContext.getInstance().localization().getFieldLabel("WorkItem", priorityFieldId));

        return new PrioritizationInitialData(data, enumerations, decorationColors, allowedFieldsForPrioritization, readOnlyWIs);
    }

    private void updatePrioritizableFields(IWorkItem workItem, SortedMap<String, String> allowedFieldsForPrioritization) {
        Collection<String> customFields = workItem.getCustomFieldsList();
        Map<String, String> fields = getPrioritizableFields(workItem, customFields);
        // When the map is empty it is filled from this item. Otherwise retainAll on entry sets
        // keeps only pairs equal in both id and label. For example, {a=A, b=B} against {b=B, c=C}
        // leaves {b=B}, and a field with the same id but a different label is dropped.
        if (allowedFieldsForPrioritization.isEmpty()) {
            allowedFieldsForPrioritization.putAll(fields);
        } else {
            allowedFieldsForPrioritization.entrySet().retainAll(fields.entrySet());
        }

    }

    private void addEnumerations(IWorkItem workItem, String uri, Map<String, PriorityEnumeration> enumerations, Map<String, String> decorationColors,
            String prioritizationFieldId) {
        enumerations.put(uri, new PriorityEnumeration(getPriorityEnumerationValues(workItem)));
        // Colours are recorded only for the built-in priority field when the item has a priority
        // set; custom enum fields get options but no colour entry.
        if (prioritizationFieldId.equals("priority") && workItem.getPriority() != null) {
            decorationColors.put(uri, workItem.getPriority().getProperty("color"));
        }
    }

    private Map<String, String> getPrioritizableFields(IWorkItem workItem, Collection<String> customFields) {
        Map<String, String> fields = new HashMap<String, String>();

        for (String customFieldName : customFields) {
            ICustomField customField = workItem.getCustomFieldPrototype(customFieldName);
            // Only float custom fields can be used for prioritization
            if (TypeHelper.isFloat(customField.getType())) {
                fields.put(customFieldName, customField.getName());
            }
        }

        return fields;
    }

    @Nullable
    private PrioritizationData getPrioritizationValue(IWorkItem workItem, String prioritizationFieldId) {
        // The value's runtime class, checked below, decides how it is turned into a PriorityValue.
        Object customPriority = workItem.getValue(prioritizationFieldId);
        String fieldName;
        // The built-in priority takes the shared WorkItem field label, while custom fields take
        // the name from their prototype.
        if (prioritizationFieldId.equals("priority")) {
            fieldName = JSSharedUtil.getFieldLabel("WorkItem", "priority");
        } else {
            fieldName = workItem.getCustomFieldPrototype(prioritizationFieldId).getName();
        }
        // Enum options keep their name, colour and icon, while Float and Integer values carry only
        // the number.
        if (customPriority instanceof IPriorityOpt) {
            return convertPriorityOption((IPriorityOpt) customPriority, workItem.getDataRevision(), fieldName);
        } else if (customPriority instanceof Float) {
            PriorityValue priorityValue = new PriorityValue(((Float) customPriority).floatValue(), null, null, null);
            return new PrioritizationData(priorityValue, workItem.getDataRevision(), fieldName);
        } else if (customPriority instanceof Integer) {
            PriorityValue priorityValue = new PriorityValue(((Integer) customPriority).intValue(), null, null, null);
            return new PrioritizationData(priorityValue, workItem.getDataRevision(), fieldName);
        } else {
            // Any other value, including an unset field, falls back to option 0 of the project's
            // priority enumeration for the item's type, with that option's name, colour and icon.
            IPriorityOpt zeroOption = workItem.getProject().getPriorityEnum().wrapOption(0, workItem.getType());
            PriorityValue zeroValue = new PriorityValue(0, zeroOption.getName(), zeroOption.getProperty("color"),
                    zeroOption.getProperty("iconURL"));
            return new PrioritizationData(zeroValue, workItem.getDataRevision(), fieldName);
        }
    }

    private List<PriorityValue> getPriorityEnumerationValues(IWorkItem workItem) {
        // Lists the priority options available for the item's type, in the order the enumeration
        // returns them, each with its float value and display data.
        List<IPriorityOpt> priorityAvailableOptions = workItem.getProject().getPriorityEnum().getAvailableOptions(workItem.getType());
        List<PriorityValue> values = new ArrayList<PriorityValue>();
        for (IPriorityOpt enumerationValue : priorityAvailableOptions) {
            values.add(new PriorityValue(enumerationValue.getFloat(), enumerationValue.getName(), enumerationValue.getProperty("color"),
                    AbstractTransformer.getEnumIconUrl(enumerationValue)));
        }
        return values;
    }

    @Nullable
    private PrioritizationData convertPriorityOption(IPriorityOpt priority, String dataRevision, String fieldName) {
        // A null option gives null instead of a PrioritizationData.
        if (priority != null) {
            PriorityValue priorityValue = new PriorityValue(priority.getFloat(), priority.getName(), priority.getProperty("color"),
                    priority.getProperty("iconURL"));
            return new PrioritizationData(priorityValue, dataRevision, fieldName);
        }
        return null;
    }

    @Override
    @NotNull
    public SavePrioritizationDataResponse savePrioritization(@NotNull final Map<String, PrioritizationData> priorities,
            @NotNull final String prioritizationFieldId, final boolean overwriteConflicts, @Nullable String uiRole) {

        // Final so the anonymous transactional body can fill it; it is read again after the
        // transaction to build the response.
        final StrictListImpl<String> conflictIds = new StrictListImpl<String>();
        final ReadOnlyFieldsProvider readOnlyFieldsProvider = new ReadOnlyFieldsProvider(uiRole);
        new TransactionalExecuter<Void>() {
            @Override
            public Void executeImpl() {
                Map<String, IWorkItem> wis = new HashMap<String, IWorkItem>();
                // wis receives only modified entries, so the lookup further down returns null for
                // unmodified ones and they are skipped.
                conflictIds.addAll(loadWIsAndFindConflicts(priorities, wis));
                // This reduces to overwriteConflicts or no conflicts. For example, with three
                // modified items, one stale revision and overwriteConflicts false, nothing is
                // saved, but the stale id is still returned.
                if (overwriteConflicts || (!overwriteConflicts && conflictIds.isEmpty())) {
                    for (Map.Entry<String, PrioritizationData> entry : priorities.entrySet()) {
                        IWorkItem workItem = wis.get(entry.getKey());
                        // Items the given UI role may not edit for this field are skipped without
                        // error.
                        if (workItem == null || readOnlyFieldsProvider.isReadOnly(workItem, prioritizationFieldId)) {
                            continue;
                        }

                        PrioritizationData priorityData = entry.getValue();

                        IType type = getTypeOfField(workItem, prioritizationFieldId);

                        if (workItem.getCustomFieldsList().contains(prioritizationFieldId)) {
                            type = workItem.getCustomFieldPrototype(prioritizationFieldId).getType();
                        } else {
                            type = workItem.getFieldType(prioritizationFieldId);
                        }

                        // A single enum over the priority enumeration stores an option built from
                        // the numeric value, not the number itself.
                        boolean isPriorityEnum = TypeHelper.isEnumSingle(type, "priority");
                        if (isPriorityEnum) {
                            IPriorityOpt priority = workItem
                                    .createPriorityOpt(ObjectUtils.notNull(priorityData.getValue()).getPriority());
                            workItem.setValue(prioritizationFieldId, priority);
                        }

                        boolean isNumeric = TypeHelper.isNumeric(type);
                        if (isNumeric) {
                            if (TypeHelper.isFloat(type)) {
                                workItem.setValue(prioritizationFieldId, ObjectUtils.notNull(priorityData.getValue()).getPriority());
                            } else {
                                // A non-float numeric field stores the value cast to int, which
                                // truncates toward zero: 2.7 becomes 2 and -1.5 becomes -1.
                                workItem.setValue(prioritizationFieldId, (int) ObjectUtils.notNull(priorityData.getValue()).getPriority());
                            }
                        }

                        // For the built-in priority id the value is also applied through
                        // setPriority, built from the same number.
                        if (StringUtils.areEqual(prioritizationFieldId, "priority")) {
                            IPriorityOpt priority = workItem
                                    .createPriorityOpt(ObjectUtils.notNull(priorityData.getValue()).getPriority());
                            workItem.setPriority(priority);
                        }

                        // Each item is saved on its own inside the shared transaction.
                        workItem.save();
                    }
                }
                return null;
            }

        }.execute();

        // The re-read covers every submitted URI, including unmodified, read-only and conflicting
        // ones. The response therefore shows what is stored after the transaction, with fresh data
        // revisions. The re-read can still throw if an item's field has an unsupported type.
        PrioritizationInitialData prioritizationData = getPrioritizationData(priorities.keySet(), prioritizationFieldId, uiRole);

        SavePrioritizationDataResponse response = new SavePrioritizationDataResponse(prioritizationData.getData(),
                prioritizationData.getReadOnlyWIs(), conflictIds.toImmutable());
        return response;

    }

    private IType getTypeOfField(IWorkItem workItem, String prioritizationFieldId) {
        final IType type;
        // A field id listed among the item's custom fields takes its type from the custom field
        // prototype; any other id is read as a built-in field type.
        if (workItem.getCustomFieldsList().contains(prioritizationFieldId)) {
            type = workItem.getCustomFieldPrototype(prioritizationFieldId).getType();
        } else {
            type = workItem.getFieldType(prioritizationFieldId);
        }
        return type;
    }

    private StrictListImpl<String> loadWIsAndFindConflicts(Map<String, PrioritizationData> priorities, Map<String, IWorkItem> wis) {
        StrictListImpl<String> conflictIds = new StrictListImpl<String>();
        for (Map.Entry<String, PrioritizationData> entry : priorities.entrySet()) {
            PrioritizationData priorityData = entry.getValue();
            // Only entries marked modified are loaded and checked, so untouched entries can never
            // be reported as conflicts.
            if (priorityData.isModified()) {
                try {
                    IWorkItem workItem = trackerService.getWorkItem(SubterraURI.getSubterraURI(entry.getKey()));
                    // The item is stored before the revision check, so a conflicting item is still
                    // available to be written when overwriting is requested.
                    wis.put(entry.getKey(), workItem);
                    // A changed data revision marks the work item as conflicting
                    if (!StringUtils.areEqual(workItem.getDataRevision(), priorityData.getDataRevision())) {
                        conflictIds.add(workItem.getId());
                    }
                } catch (URISyntaxException e) {
                    // A malformed URI is rethrown unchecked, which aborts the surrounding
                    // transaction body.
                    throw new RuntimeException(e);
                }
            }
        }
        return conflictIds;
    }
}
