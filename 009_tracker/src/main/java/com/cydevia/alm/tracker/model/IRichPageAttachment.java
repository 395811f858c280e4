package com.cydevia.alm.tracker.model;

import org.jetbrains.annotations.NotNull;

/**
 * An attachment of Rich Page.
 */
public interface IRichPageAttachment extends IAttachmentBase {

    /**
     * Prototype name of the persisted rich page attachment object.
     */
    String PROTO = "RichPageAttachment";
    /**
     * Field linking the attachment back to its owning rich page, which is never null.
     */
    String KEY_RICHPAGE = "richPage";

    /**
     * @return Rich Page the attachment belongs to. Is never null
     */
    @NotNull
    IRichPage getRichPage();

}
