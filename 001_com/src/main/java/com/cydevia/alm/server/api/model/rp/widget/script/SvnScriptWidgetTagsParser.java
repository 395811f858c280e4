/*
 * Reads the comma-separated "tags" entry of a widget's properties and turns it into a read-only
 * list of display tags. Each trimmed tag that is a key in the given localization is replaced by
 * its localized text; any other tag is kept as written.
 */
package com.cydevia.alm.server.api.model.rp.widget.script;

import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.util.StringUtils;

import java.util.Properties;

import org.jetbrains.annotations.NotNull;

public class SvnScriptWidgetTagsParser {
    
    @NotNull
    private final Properties properties;
    
    public SvnScriptWidgetTagsParser(@NotNull Properties properties) {
        this.properties = properties;
    }
    
    @NotNull
    public Iterable<String> getTags(@NotNull SharedLocalization localization) {
        String tagsString = properties.getProperty("tags");
        // A missing, empty or whitespace-only "tags" value yields the shared empty list, and
        // nothing is split.
        if (StringUtils.isEmptyTrimmed(tagsString)) {
            return ImmutableStrictList.EMPTY;
        }
        // For example, " a, ,b " splits into " a", " " and "b "; after trimming, the blank middle
        // entry is dropped, giving "a" and "b".
        String[] array = tagsString.split(",");
        StrictList<String> result = new StrictListImpl<String>();
        for (String element : array) {
            String tag = element.trim();
            if (!tag.isEmpty()) {
                // Only known keys are translated, so literal tag names and localization keys can
                // be mixed in one list.
                if (localization.keyExists(tag)) {
                    result.add(localization.getString(tag));
                } else {
                    result.add(tag); 
                }
            }
        }
        return result.toImmutable();
    }
    
}
