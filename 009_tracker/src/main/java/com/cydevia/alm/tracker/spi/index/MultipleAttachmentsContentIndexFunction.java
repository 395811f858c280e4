/*
 * Indexes the text of each attachment of an object. The object's "attachments" value is read
 * whatever field is being indexed. Each SubterraURI in it is resolved through the accessor given
 * to the constructor, and the inherited getContent turns the resolved object into one indexed
 * string.
 */
package com.cydevia.alm.tracker.spi.index;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.IObjectAccessor;
import com.cydevia.subterra.index.config.IFieldAttributes;
import com.cydevia.subterra.index.ext.DataObjectIndexContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class MultipleAttachmentsContentIndexFunction extends AbstractAttachmentIndexFunction {

    /**
     * Resolves attachment URIs to data objects during indexing.
     */
    private final IObjectAccessor accessor;

    public MultipleAttachmentsContentIndexFunction(IObjectAccessor accessor) {
        this.accessor = accessor;
    }

    @NotNull
    @Override
    public String[] getIndexingData(@NotNull IDataObject object, @NotNull String fieldName, @NotNull IFieldAttributes attribs) {
        // attachment contents are not indexed for fake async fields
        if (DataObjectIndexContext.isFakeAsyncField()) {
            return new String[0];
        }

        @SuppressWarnings("unchecked")
        Collection<Object> values = (Collection<Object>) object.getValue("attachments");
        if (values != null && !values.isEmpty()) {
            List<String> result = new ArrayList<String>();
            for (Object currentValue : values) {
                // Entries that are not SubterraURI are skipped, so the result can be shorter than
                // the collection; e.g. two URIs and one other value give two strings, in
                // collection order.
                if (currentValue instanceof SubterraURI) {
                    SubterraURI attachmentURI = (SubterraURI) currentValue;
                    IDataObject attachment = accessor.getObject(attachmentURI);
                    result.add(getContent(attachment));
                }
            }
            return result.toArray(new String[result.size()]);
        } else {
            return new String[0];
        }
    }

}
