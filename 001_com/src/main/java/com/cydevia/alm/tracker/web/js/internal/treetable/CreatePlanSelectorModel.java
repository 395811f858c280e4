/*
 * Lets the user pick a plan template before a plan-creation dialog opens. A caller first runs
 * initialize on the server, which fills the template list from a search over the project's plan
 * templates. createTemplateButtonPanel then builds one button per template inside a scroll panel.
 * When there are no templates, it opens the dialog directly or shows an alert instead of returning
 * a panel. Clicking a button notifies the parent handler and opens CreatePlanDialog with the
 * chosen template's name and reference, the template flag and the parent plan.
 */
package com.cydevia.alm.tracker.web.js.internal.treetable;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.plan.PlanReference;
import com.cydevia.alm.shared.api.model.plan.internal.InternalPlan;
import com.cydevia.alm.shared.api.model.plan.internal.SharedPlanItem;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedCompositePanel;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.composite.SharedScrollPanel;
import com.cydevia.alm.ui.shared.ICallback;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CreatePlanSelectorModel implements CanBeInitializedOnServer {

    private String projectId;

    private boolean isTemplate;

    @Nullable
    private PlanReference parent;

    /**
     * Stays null until initialize runs; afterwards it holds one PlanTemplateModel per search hit,
     * ordered by sortOrder and then created.
     */
    private List<PlanTemplateModel> templates;

    private CreatePlanSelectorModel() {
        //GWT support
    }

    CreatePlanSelectorModel(@NotNull String projectId, boolean isTemplate, @Nullable PlanReference parent) {
        this.projectId = projectId;
        this.isTemplate = isTemplate;
        this.parent = parent;
    }

    @GwtIncompatible
    @Override
    public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
        templates = new ArrayList<>();
        // The query string scopes the search to the plans whose project.id equals this model's
        // projectId.
        Iterable<InternalPlan> plans = transaction.plans().search().templates().query("project.id:" + projectId).sort("sortOrder created");
        for (InternalPlan plan: plans) {
            templates.add(new PlanTemplateModel(plan));
            // forget is called only after the PlanTemplateModel has been built from the plan.
            plan.forget();
        }
    }

    /**
     * Requires initialize to have run first, because templates is assigned only there. A null
     * return means no panel was built and the click has already been handled.
     */
    @Nullable
    SharedWidget<?> createTemplateButtonPanel(@NotNull UiContext context, @NotNull SharedEventHandler clickButtonParentHandler, @Nullable ICallback<PlanReference> callback) {
        if (templates.isEmpty()) {
            // With no templates, template mode still opens the dialog, with an empty name and no
            // parent. Plan mode shows the localized no-templates alert instead.
            if (isTemplate) {
                new CreatePlanDialog(context, projectId, "", isTemplate, null, callback).show(null);
            } else {
                context.browserProxy().alert(context.localization().getString("dialog.createPlan.noTemplates"));
            }
            // The parent handler gets a null event here, so the caller is notified on both
            // empty-list paths as well as on a button click.
            clickButtonParentHandler.handle(null);
            return null;
        } else {
            return new PlanTemplateButtonPanel(context, clickButtonParentHandler, callback).create();
        }
    }

    /**
     * Inner class so it can read the outer templates, projectId, isTemplate and parent when
     * building buttons and opening the dialog.
     */
    private class PlanTemplateButtonPanel {

        @NotNull
        private final UiContext context;

        @NotNull
        private final SharedEventHandler clickButtonParentHandler;

        @Nullable
        private ICallback<PlanReference> callback;

        PlanTemplateButtonPanel(@NotNull UiContext context, @NotNull SharedEventHandler clickButtonParentHandler, @Nullable ICallback<PlanReference> callback) {
            this.context = context;
            this.clickButtonParentHandler = clickButtonParentHandler;
            this.callback = callback;
        }

        @NotNull
        SharedCompositePanel create() {
            SharedScrollPanel scrollPanel = this.context.create().composite().scroll().setVerticalScrollbarCanBeVisible(true).setHorizontalScrollbarCanBeVisible(false);
            // Four or more templates cap the panel at 300 in height with a vertical scrollbar.
            // With three or fewer, the panel keeps its natural height.
            if (templates.size() > 3) {
                scrollPanel.setHeight(300);
            }
            scrollPanel.setContent(createGrid());
            return this.context.create().composite().flowPanel()
                    .setStylePrimaryName("cydevia-CreatePlanSelector-option-main")
                            .add(scrollPanel);
        }

        @NotNull
        private SharedGrid createGrid() {
            int size = templates.size();
            // One column, one row per template, so row i holds the button for templates.get(i).
            SharedGrid content = this.context.create().composite().grid().resize(size, 1)
                    .setStylePrimaryName("cydevia-CreatePlanSelector-grid");
            for (int i = 0; i < size; i++) {
                content.getCell(i, 0).setWidget(createTemplateButton(templates.get(i)));
            }
            return content;
        }

        @NotNull
        private SharedWidget createTemplateButton(@NotNull PlanTemplateModel template) {
            return template.createButton(this.context, new SharedEventHandler() {

                @Override
                public void handle(@Nullable SharedEvent event) {
                    // The parent handler runs before the dialog opens, passing on the click event
                    // it received.
                    clickButtonParentHandler.handle(event);
                    SharedPlanItem templateItem = template.getTemplateItem();
                    new CreatePlanDialog(context, projectId, templateItem.getName(), isTemplate, parent, callback).setTemplateReference(templateItem.getReference()).show(null);
                }
            }).setWidth(400);
        }
    }

}
