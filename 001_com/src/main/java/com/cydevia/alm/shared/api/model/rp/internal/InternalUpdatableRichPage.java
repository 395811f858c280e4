/*
 * Updatable internal rich page that joins the public updatable page, the internal page view and
 * attachment editing, and adds copying attachments over from a given wiki page.
 */
package com.cydevia.alm.shared.api.model.rp.internal;

import com.cydevia.alm.shared.api.model.attachment.internal.InternalUpdatableWithAttachments;
import com.cydevia.alm.shared.api.model.rp.RichPageAttachmentReference;
import com.cydevia.alm.shared.api.model.rp.UpdatableRichPage;
import com.cydevia.alm.shared.api.model.wiki.WikiPage;

import org.jetbrains.annotations.NotNull;

public interface InternalUpdatableRichPage extends UpdatableRichPage, InternalRichPage, InternalUpdatableWithAttachments<RichPageAttachmentReference> {
    void copyAttachmentsFromWiki(@NotNull WikiPage wikiPage);
}
