/*
 * Builds the label/id pairs offered as allowed values: time points of a context, options of an
 * enumeration, and the two localized boolean entries. Each source object is wrapped into a
 * ListItem. Its label is the object's name, or its id when the name is empty, and its id is kept
 * as the value. Enumeration options are looked up in optionsMap under a context/type/enumeration
 * key before they are read from the data service.
 */
package com.cydevia.alm.tracker.internal.roundtrip.excel.exporter;

import com.cydevia.alm.tracker.ITimePointsManager;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.roundtrip.excel.ValidationHandler.ListItem;
import com.cydevia.alm.tracker.model.ITimePoint;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.model.IEnumType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AllowedValuesProvider implements IAllowedValuesProvider {
    /**
     * Both labels are read from localization once, when the class is loaded.
     */
    public static final String BOOLEAN_FALSE = Localization.getString("core.tracker.label.no");
    public static final String BOOLEAN_TRUE = Localization.getString("core.tracker.label.yes");

    private IDataService dataService;

    private ITrackerService trackerService;
    /**
     * Keyed by the string built in createEnumKey.
     */
    private Map<String, List<ListItem>> optionsMap = new HashMap<String, List<ListItem>>();

    /**
     * Fixed two-entry list, false before true, with the values "false" and "true"; the same list
     * is handed out on every call to getBooleanValues.
     */
    private List<ListItem> booleanValues = Arrays.asList(
            new ListItem(BOOLEAN_FALSE , "false"),
            new ListItem(BOOLEAN_TRUE, "true")
        );

    public AllowedValuesProvider(ITrackerService trackerService) {
        super();
        // The tracker service must be non-null, since its data service is read here.
        this.dataService = trackerService.getDataService();
        this.trackerService = trackerService;
    }

    @Override
    public List<ListItem> getAllowedTimePoints(IContextId contextId) {
        // Every time point the manager returns for the context is wrapped, in the order returned.
        ITimePointsManager timePointsManager = trackerService.getTimePointsManager();
        IPObjectList timePoints = timePointsManager.getTimePoints(contextId, null, 
                true);
        List<ListItem> result = new ArrayList<ListItem>();
        for (Iterator<?> iter=timePoints.iterator(); iter.hasNext(); ) {
            ITimePoint timePoint = (ITimePoint) iter.next();
            result.add(wrapTimePoint(timePoint));
        }
        return result;
    }
    
    private ListItem wrapTimePoint(ITimePoint timePoint) {
        String id = timePoint.getId();
        String label = timePoint.getName();
        if (ObjectUtils.emptyString(label)) {
            label = id;
        }
        return new ListItem(label, id);
    }

    /**
     * Checks optionsMap for the key first. When no list is stored there, it reads the enumeration
     * for the context and wraps the options that the enumeration reports as available for the
     * given work item type.
     */
    @Override
    public List<ListItem> getAllowedEnumOptions(
            ITypeOpt workItemType, IEnumType enumType, IContextId contextId) {
        List<ListItem> result = optionsMap.get(
                createEnumKey(workItemType, enumType, contextId));
        if (result == null) {
            result = new ArrayList<ListItem>();
            IEnumeration enumeration = dataService.getEnumerationForEnumId(enumType, 
                    contextId);
            List<IEnumOption> options = enumeration.getAvailableOptions(workItemType);
            for (IEnumOption enumOption : options) {
                result.add(wrapEnumOption(enumOption));
            }
            return result;
        }
        return result;
    }
    
    /**
     * Joins context name, type id and enumeration id with slashes, and a null type gives the text
     * null. For example, context "p1", no type and enumeration "status" give "p1/null/status".
     */
    private String createEnumKey(
            ITypeOpt workItemType, IEnumType enumType, IContextId contextId) {
        String projectId = contextId.getContextName();
        String typeId = workItemType != null ? workItemType.getId() : null;
        String enumId = enumType.getEnumerationId();
        return projectId + "/" + typeId + "/" + enumId;
    }

    private ListItem wrapEnumOption(IEnumOption enumOption) {
        String id = enumOption.getId();
        String label = enumOption.getName();
        if (ObjectUtils.emptyString(label)) {
            label = id;
        }
        return new ListItem(label, id);
    }
    
    /**
     * Wraps the given options in order, with the same label fallback as getAllowedEnumOptions.
     */
    @Override
    public List<ListItem> wrapEnumOptions(List<? extends IEnumOption> enumOptions) {
        List<ListItem> result = new ArrayList<ListItem>();
        for (IEnumOption enumOption : enumOptions) {
            result.add(wrapEnumOption(enumOption));
        }
        return result;
    }

    /**
     * Returns the shared list itself, not a copy.
     */
    @Override
    public List<ListItem> getBooleanValues() {
        return booleanValues;
    }

}
