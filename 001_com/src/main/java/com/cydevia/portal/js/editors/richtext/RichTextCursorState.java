/*
 * Contract for a saved cursor state that restore puts back.
 */
package com.cydevia.portal.js.editors.richtext;

public interface RichTextCursorState {

    void restore();
}
