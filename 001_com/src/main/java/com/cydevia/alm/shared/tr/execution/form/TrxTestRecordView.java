/*
 * Lays out the widget of one test record. A vertical container holds the toolbar on top, and below
 * it an inner panel holds the title and then the verdict selector. Each part's widget comes from
 * its own model's getUiProxy.
 */
package com.cydevia.alm.shared.tr.execution.form;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedPanel;

import org.jetbrains.annotations.NotNull;

class TrxTestRecordView {
    @NotNull
    private SharedPanel mainPanel;

    public TrxTestRecordView(@NotNull TrxTestRecordModel model, @NotNull UiContext context) {
        mainPanel = context.create().composite().verticalPanel();
        mainPanel.setStylePrimaryName("cydevia-trx-Form-containerPanel");
        mainPanel.add(model.formToolbarModel().getUiProxy(context));

        SharedPanel testRecordPanel = context.create().composite().verticalPanel();
        testRecordPanel.setStylePrimaryName("cydevia-trx-Form-mainPanel");
        testRecordPanel.add(model.titleModel().getUiProxy(context));
        testRecordPanel.add(model.verdictSelectorModel().getUiProxy(context));
        mainPanel.add(testRecordPanel);
    }

    @NotNull
    public SharedWidget<?> getWidget() {
        return mainPanel;
    }
}
