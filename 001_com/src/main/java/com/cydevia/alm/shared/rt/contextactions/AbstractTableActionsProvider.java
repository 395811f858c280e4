/*
 * Template for table context actions: getActions returns the subclass's actions only when
 * isEditableTable accepts the element, and an empty list otherwise.
 */
package com.cydevia.alm.shared.rt.contextactions;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNodeSelectorTag;
import com.cydevia.alm.shared.html.HtmlTag;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.CommonEventContextBase;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractTableActionsProvider<T extends CommonEventContextBase> implements ElementActionsProvider<T> {

    @NotNull
    final UiContext context;

    public AbstractTableActionsProvider(@NotNull UiContext context) {
        super();
        this.context = context;
    }

    @Override
    @NotNull
    public StrictList<ElementAction> getActions(@NotNull T eventContext, @NotNull HtmlElement element) {
        if (this.isEditableTable(eventContext, element)) {
            return this.getActionsImpl(eventContext, element);
        }
        return new StrictListImpl<ElementAction>();
    }

    /**
     * Package-private abstract methods, so only subclasses in this package can implement them.
     */
    abstract boolean isEditableTable(@NotNull T eventContext, @NotNull HtmlElement element);

    @NotNull
    abstract StrictList<ElementAction> getActionsImpl(@NotNull T eventContext, @NotNull HtmlElement element);

    /**
     * Finds the row holding the selection by searching from the range's common ancestor container
     * for a tr, returning null if there is none; the cast assumes that a match found by tag is an
     * element.
     */
    @Nullable
    HtmlElement getSelectedRow(@NotNull HtmlRange selection) {
        return (HtmlElement) selection.analyze().getCommonAncestorContainer().findAncestor(new HtmlNodeSelectorTag(HtmlTag.tr));
    }

}
