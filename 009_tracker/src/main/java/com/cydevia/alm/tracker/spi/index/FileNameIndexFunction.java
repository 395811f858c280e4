/*
 * Breaks file names into extra search terms so parts of a name can be found on their own.
 */
package com.cydevia.alm.tracker.spi.index;

import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.IObjectAccessor;
import com.cydevia.subterra.index.config.IFieldAttributes;
import com.cydevia.subterra.index.config.IIndexingFunction;
import com.cydevia.subterra.index.ext.DataObjectIndexUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class FileNameIndexFunction implements IIndexingFunction {
    private final IObjectAccessor accessor;

    public FileNameIndexFunction(IObjectAccessor accessor) {
        this.accessor = accessor;
    }

    @NotNull
    public String[] getIndexingData(@NotNull IDataObject object, @NotNull String fieldName, @NotNull IFieldAttributes attribs) {
        String feature = attribs.getFeatureName() != null ? attribs.getFeatureName() : fieldName;
        Collection values = DataObjectIndexUtils.getFeatureValueAsObject(object, feature, attribs.isCustomFeature(), accessor);
        if (values.isEmpty()) {
            return new String[0];
        }
        List<String> result = new ArrayList<>();
        for (Object currentValue : values) {
            // Values that are not strings are skipped.
            if (!(currentValue instanceof String)) {
                continue;
            }
            String value = (String) currentValue;
            // Example: "my-report_v2.final.pdf" adds "my-report_v2", "final", "pdf", then "my",
            // "report", "v2", "final", "pdf" from the hyphen and underscore split, and finally the
            // whole name; duplicates are kept.
            if (value.contains(".")) {
                List<String> splittedFileName = Arrays.asList(value.split("\\."));
                result.addAll(splittedFileName);
                for (String fileNamePart : splittedFileName) {
                    result.addAll(Arrays.asList(fileNamePart.split("[-_]+")));
                }
            }
            // Names without a dot are indexed only whole, so their hyphens and underscores are not
            // split.
            result.add(value);
        }
        return result.toArray(new String[result.size()]);
    }
}
