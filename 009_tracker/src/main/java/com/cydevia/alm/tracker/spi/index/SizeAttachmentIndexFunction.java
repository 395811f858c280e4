/*
 * Turns each element of a collection-valued feature into a sort string. The value is fetched
 * through DataObjectIndexUtils with the accessor from the constructor. Each element goes through
 * the string convertor, giving one term per element in iteration order.
 */
package com.cydevia.alm.tracker.spi.index;

import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.IIndexStringConvertor;
import com.cydevia.subterra.index.IObjectAccessor;
import com.cydevia.subterra.index.config.IFieldAttributes;
import com.cydevia.subterra.index.config.IIndexingFunction;
import com.cydevia.subterra.index.ext.DataObjectIndexUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class SizeAttachmentIndexFunction implements IIndexingFunction {

    private IObjectAccessor accessor;
    /**
     * Set through setStringConvertor rather than the constructor; it must be set before any
     * non-empty collection is indexed, because the loop calls it directly.
     */
    private IIndexStringConvertor stringConvertor;

    public SizeAttachmentIndexFunction(IObjectAccessor accessor) {
        this.accessor = accessor;
    }

    public void setStringConvertor(IIndexStringConvertor stringConvertor) {
        this.stringConvertor = stringConvertor;
    }

    @NotNull
    @Override
    public String[] getIndexingData(@NotNull IDataObject object, @NotNull String fieldName, @NotNull IFieldAttributes attribs) {
        String feature = attribs.getFeatureName() != null ? attribs.getFeatureName() : fieldName;
        @SuppressWarnings("unchecked")
        Collection<Object> values = (Collection<Object>) DataObjectIndexUtils.getFeatureValueAsObject(object, feature, attribs.isCustomFeature(), accessor);
        List<String> result = new ArrayList<String>();

        for (Object currentValue : values) {
            result.add(stringConvertor.convertToSortString(currentValue));
        }

        return result.toArray(new String[result.size()]);

    }

}
