package com.cydevia.portal.internal.shared.navigation;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Wiki page or document in a space: its id (name) and title. Two infos are equal when their ids
 * are, whatever the titles.
 */
public class PageDocumentInfo implements IsSerializable {

    private String id;
    private String title;

    // gwt
    public PageDocumentInfo() {
    }

    public PageDocumentInfo(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The title, or the id when there is no title.
     */
    public String getTitleOrId() {
        // An empty title counts as no title.
        return title != null && title.length() > 0 ? title : id;
    }

    @Override
    public boolean equals(Object obj) {
        // An info with a null id is never equal to any info.
        return obj instanceof PageDocumentInfo && id != null && id.equals(((PageDocumentInfo) obj).id);
    }

    @Override
    public int hashCode() {
        // Matches equals: only the id counts, and a null id gives 0.
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        // Only the id, without the title.
        return id;
    }
}
