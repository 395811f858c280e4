package com.cydevia.alm.ui.client.gwt;

/**
 * Browser implementation behind a rich text area that the editor can switch between modes and
 * make read-only.
 */
public interface IRichTextAreaImpl {

    /**
     * Which editor the area serves.
     */
    enum Mode {
        RichTextEditor,
        NewDLE
    }

    /**
     * Implementations may ignore the mode.
     */
    void setMode(Mode mode);

    /**
     * True makes the area's content not editable.
     */
    void setReadOnly(boolean readOnly);
}
