/*
 * Models an attachment that belongs to a wiki page, building on AttachmentBase through four
 * constructors that only delegate. It sets "wikiPage" as its container key and returns the owning
 * page from that same field.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.tracker.model.IWikiPage;
import com.cydevia.alm.tracker.model.IWikiPageAttachment;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;

public class WikiPageAttachment extends AttachmentBase implements IWikiPageAttachment {

    public WikiPageAttachment(IDataService dataSvc, IDataObject dao) {
        super(dataSvc, dao);
    }

    public WikiPageAttachment(IDataService dataSvc, IPrototype prototype) {
        super(dataSvc, prototype);
    }

    public WikiPageAttachment(IDataService dataSvc, SubterraURI uri, IDataObject dao) {
        super(dataSvc, uri, dao);
    }

    public WikiPageAttachment(IDataService dataSvc, SubterraURI uri) {
        super(dataSvc, uri);
    }

    @Override
    protected String getContainerKey() {
        return "wikiPage";
    }

    @Override
    public IWikiPage getWikiPage() {
        return (IWikiPage) getValue("wikiPage");
    }
}
