/*
 * Declares an attachment persisted as an object, linking back to its owning wiki page.
 */
package com.cydevia.alm.tracker.model;

import com.cydevia.platform.persistence.model.IPObject;

public interface IWikiPageAttachment
        extends
            IAttachmentBase, 
            IPObject {

    String PROTO = "WikiPageAttachment";
    String KEY_WIKIPAGE = "wikiPage";

    IWikiPage getWikiPage();

}
