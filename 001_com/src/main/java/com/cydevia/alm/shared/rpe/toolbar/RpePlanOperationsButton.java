/*
 * Operations menu for plan pages, chosen by the factory when the page model reports a plan page.
 * It replaces the base menu: open-in-table and prioritize entries come first, but only for plans
 * that are not templates and are shown at the current revision. These are followed by PDF export,
 * print, customize and delete. The base create, download, space-title and reset items are not
 * added.
 */
package com.cydevia.alm.shared.rpe.toolbar;

import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.model.plan.PlanReference;
import com.cydevia.alm.shared.rpe.PlanUiConfiguration;
import com.cydevia.alm.shared.rpe.RpeContentModel;
import com.cydevia.alm.ui.shared.wiki.plans.RemovePlanRequest;

import org.jetbrains.annotations.NotNull;

public class RpePlanOperationsButton extends RpeOperationsButton {

    protected RpePlanOperationsButton(@NotNull final RpeContentModel model, final boolean enabled) {
        super(model, enabled);
    }

    @Override
    protected void fillMenu() {
        final PlanUiConfiguration configuration = model.getRpeModel().getDetails().getPlanUiConfiguration();
        // A null configuration skips both navigation items, and so does a template plan or a
        // historical view.
        if (configuration != null && isNonTemplatePlan(configuration)) {
            addOpenInTableMenuItem(configuration);
            addPrioritizePlanMenuItem(configuration);
        }
        addPdfExportMenuItem();
        addPrintMenuItem();
        addCustomizePageMenuItem();
        addDeleteMenuItem();
    }

    /**
     * True only for a real plan at the current revision. For example, a template, or any plan
     * opened at a past revision, returns false.
     */
    private boolean isNonTemplatePlan(@NotNull final PlanUiConfiguration config) {
        return !config.isTemplate() && !isInHistory();
    }

    private void addOpenInTableMenuItem(@NotNull final PlanUiConfiguration configuration) {
        addItem(localization().getString("wiki.toolbar.menuItem.openInTable"), "/cydevia/ria/images/actions/open-in-table.png",
                new Runnable() {
                    @Override
                    public void run() {
                        context.browserProxy().navigateToEncodedAnchor(configuration.getOpenInTableEncodedAnchor());
                    }
                });
    }

    private void addPrioritizePlanMenuItem(@NotNull final PlanUiConfiguration configuration) {
        addItem(localization().getString("wiki.toolbar.menuItem.prioritizePlan"), "/cydevia/ria/images/actions/prioritizePlanRpe.png",
                new Runnable() {
                    @Override
                    public void run() {
                        context.browserProxy().navigateToEncodedAnchor(configuration.getPrioritizationEncodedAnchor());
                    }
                });
    }

    private void addCustomizePageMenuItem() {
        addCustomizePageItem(localization().getString("wiki.toolbar.menuItem.customizePlanPage"),
                "/cydevia/ria/images/actions/customize_edit.png",
                PrototypeEnum.Plan.label(localization()), localization().getString("field.Plan._proto.plural.label"));
    }

    /**
     * Repeats the plan-page check even though the factory already required it. The cast on the
     * page reference below relies on that check.
     */
    private void addDeleteMenuItem() {
        if (!model.getRpeModel().isPlanPage()) {
            return;
        }

        addDeleteItem(PrototypeEnum.Plan.label(localization()), new RemovePlanRequest((PlanReference) model.getPageReference()));
    }
}
