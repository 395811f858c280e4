/*
 * Combines the public rich page view with attachment access, home content HTML and content reset
 * in one internal interface.
 */
package com.cydevia.alm.shared.api.model.rp.internal;

import com.cydevia.alm.shared.api.model.attachment.internal.InternalWithAttachments;
import com.cydevia.alm.shared.api.model.rp.RichPage;
import com.cydevia.alm.shared.api.model.rp.RichPageAttachmentReference;

public interface InternalRichPage
        extends RichPage, InternalWithAttachments<RichPageAttachmentReference>, InternalWithRichPageHomeContent, InternalCanResetPageContent {
}
