/*
 * Callback interface from the table menu items back to the editor: execute receives the item to
 * run, and the other methods supply formatting actions and editor operations such as inserting a
 * paragraph, deleting a table or cleaning it for pasting.
 */
package com.cydevia.alm.shared.rt.actions.table;

import com.google.gwt.dom.client.Element;
import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.rt.actions.FormattingAction;

import org.jetbrains.annotations.NotNull;

public interface TableMenuProxy {
    void execute(@NotNull TableMenuItem item);

    @NotNull
    FormattingAction createInsertAction();

    @NotNull
    FormattingAction createEditAction();

    @Deprecated
    @NotNull
    HtmlElement getElement(@NotNull Element element);

    void executeInsertParagraph(boolean insertBefore);

    void executeDeleteTable();

    boolean cleanUpForPasting(HtmlElement table);

    ModelObjectReference getReference();
}
