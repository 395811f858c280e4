/*
 * Indexing function that emits an attachment's extracted text as one index term, reusing the
 * parsing, limits and caching of its superclass.
 */
package com.cydevia.alm.tracker.spi.index;

import com.cydevia.core.util.StringUtils;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.config.IFieldAttributes;
import com.cydevia.subterra.index.ext.DataObjectIndexContext;

import org.jetbrains.annotations.NotNull;

public class AttachmentContentIndexFunction extends AbstractAttachmentIndexFunction {

    @NotNull
    public String[] getIndexingData(@NotNull IDataObject object, @NotNull String fieldName,
            @NotNull IFieldAttributes attribs) {

        // For the fake async field, content is not read at all and nothing is indexed.
        if (DataObjectIndexContext.isFakeAsyncField()) {
            return new String[0];
        }
        String content = getContent(object);
        // An empty string, as returned for disabled, oversized or unparsable attachments, maps to
        // the shared empty array.
        return !content.isEmpty() ? new String[] { content } : StringUtils.EMPTY_STRING_ARRAY;
    }
}
