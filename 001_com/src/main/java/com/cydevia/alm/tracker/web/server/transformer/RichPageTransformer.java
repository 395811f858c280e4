/*
 * Converts a rich page into a client-side JSRichPage. The page's name, title, space id, space
 * folder title and "updated" value (as text) are copied only when the page resolves and is
 * persisted; otherwise an empty JSRichPage is returned.
 */
package com.cydevia.alm.tracker.web.server.transformer;

import com.cydevia.alm.tracker.model.IRichPage;
import com.cydevia.alm.tracker.web.internal.shared.JSRichPage;
import com.cydevia.portal.server.transformer.AbstractTransformer;
import com.cydevia.portal.shared.IJSUIObject;

import java.util.List;

public class RichPageTransformer extends AbstractTransformer {
    
    public RichPageTransformer(IRichPage richPage) {
        super(richPage);
    }

    @Override
    public List getAvailableTableColumns() {
        throw new UnsupportedOperationException();
    }

    @Override
    protected IJSUIObject createJSInstance() {
        JSRichPage result = new JSRichPage();
        IRichPage richPage = getRichPage();
        // Unresolvable or unsaved pages skip this block, so getValue, getFolder and the other
        // getters are never called on them.
        if(!richPage.isUnresolvable() && richPage.isPersisted()) {
            result.updatedAgo = richPage.getValue("updated").toString();
            result.name = richPage.getPageName();
            result.title = richPage.getTitle();
            result.space = richPage.getSpaceId();
            result.spaceTitle = richPage.getFolder().getTitle();
        }
        return result;
    }
    
    /**
     * Casts the object handed to the constructor back to IRichPage.
     */
    protected IRichPage getRichPage() {
        return (IRichPage)object;
    }

}
