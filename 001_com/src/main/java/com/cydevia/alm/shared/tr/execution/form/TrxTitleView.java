/*
 * Wraps the model's test case HTML in an inline HTML label inside a styled horizontal panel. The
 * panel is built once in the constructor, so getWidget returns that same panel each time, and it
 * does not follow later changes to the model's HTML.
 */
package com.cydevia.alm.shared.tr.execution.form;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.simple.SharedLabel;

import org.jetbrains.annotations.NotNull;

class TrxTitleView {
    @NotNull
    private TrxTitleModel model;
    @NotNull
    private SharedPanel container;
    @NotNull
    private UiContext context;

    TrxTitleView(@NotNull TrxTitleModel model, @NotNull UiContext context) {
        this.model = model;
        this.context = context;

        // create() reads both model and context, so it has to run after they are assigned.
        container = create();
    }

    @NotNull
    SharedWidget<?> getWidget() {
        return container;
    }

    @NotNull
    private SharedPanel create() {
        SharedPanel titlePanel = context.create().composite().horizontalPanel();
        titlePanel.setStylePrimaryName("cydevia-trx-Form-titleContainer");

        SharedLabel testCaseLabel = context.create().simple().htmlLabelInline(model.getTestCaseLinkHtml())
                .setStylePrimaryName("cydevia-trx-Form-testCaseLabel");

        titlePanel.add(testCaseLabel);

        return titlePanel;
    }
}
