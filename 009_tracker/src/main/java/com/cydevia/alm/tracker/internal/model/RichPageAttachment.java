/*
 * Attachment owned by a rich page. The constructors pass straight to AttachmentBase, and the
 * owning page is kept in the "richPage" field.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.tracker.model.IRichPage;
import com.cydevia.alm.tracker.model.IRichPageAttachment;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;

import org.jetbrains.annotations.NotNull;

public class RichPageAttachment extends AttachmentBase implements IRichPageAttachment {

    public RichPageAttachment(IDataService dataSvc, IDataObject dao) {
        super(dataSvc, dao);
    }

    public RichPageAttachment(IDataService dataSvc, IPrototype prototype) {
        super(dataSvc, prototype);
    }

    public RichPageAttachment(IDataService dataSvc, SubterraURI uri, IDataObject dao) {
        super(dataSvc, uri, dao);
    }

    public RichPageAttachment(IDataService dataSvc, SubterraURI uri) {
        super(dataSvc, uri);
    }

    /**
     * Names the field that holds the owning page; getRichPage reads the same key, so the two must
     * stay in step.
     */
    @Override
    protected String getContainerKey() {
        return "richPage";
    }

    @Override
    @NotNull
    public IRichPage getRichPage() {
        // The value is cast to IRichPage, so the field must hold a page.
        return (IRichPage) getValue("richPage");
    }

}
