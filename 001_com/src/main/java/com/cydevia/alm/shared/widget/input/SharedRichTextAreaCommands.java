/*
 * Cut, copy and paste commands for a rich-text area, each returning a boolean.
 */
package com.cydevia.alm.shared.widget.input;

public interface SharedRichTextAreaCommands {

    boolean cut();

    boolean copy();

    boolean paste();

}
