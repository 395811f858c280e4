/*
 * Serializable description of one wiki index entry, with its author, dates, scope, revision and
 * permission flags; equality compares names only.
 */
package com.cydevia.alm.ui.shared.wiki;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.tracker.web.internal.shared.JSAttachment;
import com.cydevia.portal.shared.JSUser;
import com.cydevia.portal.shared.navigation.IScope;

import java.util.Date;
import java.util.List;

public class WikiIndexDataNode implements IsSerializable {
    public String id;
    public String name;

    public JSUser author;
    public JSUser updatedBy;
    public Date created;
    public Date updated;
    public String updatedAgo;
    public String spaceTitle;
    public String projectName;
    public IScope scope;
    public String revision;

    public boolean isModule;
    public boolean isRichPage;
    private List<JSAttachment> attachments;
    public String space;
    public boolean isWikiPage;
    public boolean hasDerived;
    public String urlHash;
    public String iconUrl;
    public boolean canManageDoc;
    public boolean canBeDeleted;
    public boolean canBeRead;

    /**
     * Returns spaceTitle, or space when spaceTitle is null; for example, a null spaceTitle and a
     * space of "dev" give "dev".
     */
    public String getSpaceTitleOrName() {
        if (this.spaceTitle == null) {
            return this.space;
        } else {
            return this.spaceTitle;
        }
    }

    /**
     * Two nodes with the same name are equal even when their ids, spaces or scopes differ.
     */
    @Override
    public boolean equals(Object object) {
        WikiIndexDataNode o = (WikiIndexDataNode) object;
        return this.name.equals(o.name);
    }

    @Override
    public String toString() {
        // Prints only the name and id, for example "WikiIndexDataNode [name=Home, id=42]".
        return new StringBuilder("WikiIndexDataNode [name=").append(this.name).append(", id=").append(this.id).append("]").toString();
    }
}
