/*
 * Builds a choice form offering three compare views: document, work items and fields. Its title
 * carries the work item limit given to the constructor. Choosing an option calls the subclass's
 * openCompareView with the matching CompareTabs value. The form is set up on an empty set with
 * false, and the parent's initialize runs from the constructor only after limit is stored.
 */
package com.cydevia.portal.js.editors.richtext.modulehome;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.tracker.web.js.internal.BulkEditForm;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CompareViewSelectionForm extends BulkEditForm {
    private int limit;

    protected CompareViewSelectionForm(UiContext context, int limit)
    {
        // The superclass constructor gets an empty set and false, so this form starts with no
        // items of its own.
        super(context, Collections.EMPTY_SET, false);
        this.limit = limit;
        // Calls the parent's initialize directly, after limit is set, because this class overrides
        // initialize with an empty body.
        super.initialize();
    }

    @Override
    protected void initialize()
    {
    }

    @Override
    @NotNull
    protected String getForPrototype() {
        // The limit is the only argument of the localized title, e.g. a limit of 500 is filled in
        // as "500".
        return context.localization().getString("compare.workItemsLimitViewTitle", new String[] { String.valueOf(limit) });
    }

    @Override
    @NotNull
    protected String getTableStyleName() {
        return "cydevia-CompareViewSelectionForm-panel";
    }

    @Override
    @NotNull
    protected String youCanLabel() {
        return context.localization().getString("compare.label.youCanCompare");
    }

    @Override
    protected void addOptions() {

        String name = context.localization().getString("definition.document");
        // Adds the options in a fixed order: document, then work items, then fields. Each option's
        // handler only forwards its CompareTabs value to openCompareView.
        options.add(createOption(name, "", name, true, new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                openCompareView(CompareTabs.document);
            }
        }));

        name = context.localization().getString("definition.workItems");
        options.add(createOption(name, "", name, true, new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                openCompareView(CompareTabs.wi);
            }
        }));
        
        name = context.localization().getString("definition.fields");
        options.add(createOption(name, "", name, true, new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                openCompareView(CompareTabs.fields);
            }
        }));
    }

    /**
     * Subclasses decide what opening a view means; the form passes document, wi or fields.
     */
    public abstract void openCompareView(@NotNull CompareTabs tab);
}
