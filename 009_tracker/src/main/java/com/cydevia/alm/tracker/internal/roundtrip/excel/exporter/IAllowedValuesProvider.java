/*
 * Supplies the label/id lists used as allowed values: time points per context, enumeration options
 * per work item type and context, the boolean pair, and a wrapper for option lists that are
 * already loaded.
 */
package com.cydevia.alm.tracker.internal.roundtrip.excel.exporter;

import com.cydevia.alm.tracker.internal.roundtrip.excel.ValidationHandler.ListItem;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.model.IEnumType;

import java.util.List;

public interface IAllowedValuesProvider {

    public abstract List<ListItem> getAllowedTimePoints(IContextId contextId);

    public abstract List<ListItem> getAllowedEnumOptions(ITypeOpt workItemType,
            IEnumType enumType, IContextId contextId);
    
    public abstract List<ListItem> getBooleanValues();

    public abstract List<ListItem> wrapEnumOptions(
            List<? extends IEnumOption> enumOptions);

}
