/*
 * Extends the wiki page view with access to its attachment references, kept in an internal
 * package.
 */
package com.cydevia.alm.shared.api.model.wiki.internal;

import com.cydevia.alm.shared.api.model.wiki.WikiAttachmentReference;
import com.cydevia.alm.shared.api.model.wiki.WikiPage;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface InternalWikiPage extends WikiPage {

    @NotNull
    public List<WikiAttachmentReference> getAttachments();

}
