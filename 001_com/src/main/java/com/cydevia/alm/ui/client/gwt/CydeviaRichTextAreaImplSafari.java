package com.cydevia.alm.ui.client.gwt;

import com.google.gwt.user.client.ui.impl.RichTextAreaImplSafari;

/**
 * The rich text area's browser implementation on WebKit and Blink (user agent safari), which the editors set to their
 * mode and make read-only: a read-only area's document is not editable.
 */
public class CydeviaRichTextAreaImplSafari extends RichTextAreaImplSafari implements IRichTextAreaImpl {

    /** The area edits alike for the rich text editor and the document editor. */
    @Override
    public void setMode(Mode mode) {
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        // Read-only is the disabled state of the area, so setReadOnly(false) makes it editable
        // again.
        setEnabled(!readOnly);
    }
}
