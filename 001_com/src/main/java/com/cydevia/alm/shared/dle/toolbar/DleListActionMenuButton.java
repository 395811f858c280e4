/*
 * Provides the editor toolbar's menu of list actions. It holds the model and the list action
 * adapter given at construction and passes them to the menu items built in buildMenu.
 */
package com.cydevia.alm.shared.dle.toolbar;

import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.actions.ListContinueNumberingItem;
import com.cydevia.alm.shared.rt.actions.ListRenumberItem;
import com.cydevia.alm.shared.rt.actions.list.PartListActionAdapter;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.rt.toolbar.RichTextToolbarMenuButton;
import com.cydevia.alm.shared.rt.toolbar.RichTextToolbarMenuItem;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.button.WithMenu;

import org.jetbrains.annotations.NotNull;

/**
 * The Menu button is inserted to a toolbar.
 */
public class DleListActionMenuButton extends RichTextToolbarMenuButton<CommonEventContextWithParts> {

    /**
     * Debug id attached to the button so it can be located in the rendered page.
     */
    public static final String DEBUG_ID = "cydevia-dle-toolbar-list-action-menu-button-debug-id";

    @NotNull
    private CommonModel model;

    /**
     * Only the continue-numbering item receives this adapter.
     */
    @NotNull
    private PartListActionAdapter delegate;

    public DleListActionMenuButton(@NotNull CommonModel model, @NotNull PartListActionAdapter delegate) {
        this.model = model;
        this.delegate = delegate;
    }

    @Override
    @NotNull
    protected SharedButton configureButton(@NotNull SharedButton button) {
        // The debug id is set before the base class configures the button.
        button.ensureDebugId(DEBUG_ID);
        return super.configureButton(button);
    }

    @Override
    protected ReadOnlyStrictList<RichTextToolbarMenuItem<CommonEventContextWithParts>> buildMenu(@NotNull WithMenu target) {
        // Two items in fixed order, continue numbering then renumber, both sharing the inherited
        // context and the menu target.
        StrictListImpl<RichTextToolbarMenuItem<CommonEventContextWithParts>> result = new StrictListImpl<RichTextToolbarMenuItem<CommonEventContextWithParts>>();
        //noinspection unchecked
        result.add(new ListContinueNumberingItem(model, delegate, this.context, target));
        result.add(new ListRenumberItem(model, this.context, target));
        // The list is returned in immutable form.
        return result.toImmutable();
    }

}
