/*
 * Holds a plan template's description, rendered to HTML, and its shared item in a form that GWT
 * can serialize, and turns them into a clickable option widget. createButton wraps the grid from
 * createGridWithData in a focus panel carrying the given click handler. The grid puts the template
 * icon in the top-left cell and the name to its right. The description goes below the name only
 * when it is not blank after trimming.
 */
package com.cydevia.alm.tracker.web.js.internal.treetable;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.plan.internal.InternalPlan;
import com.cydevia.alm.shared.api.model.plan.internal.SharedPlanItem;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.simple.SharedHtmlLabel;
import com.cydevia.portal.shared.navigation.FontIcon;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public class PlanTemplateModel implements IsSerializable, Serializable {

    private String descriptionHtml;
    private SharedPlanItem templateItem;

    /**
     * Leaves both fields null; an instance made this way needs its fields filled by
     * deserialization before createButton or getTemplateItem is used.
     */
    @SuppressWarnings("unused")
    //for GWT serialization
    private PlanTemplateModel() {
    }

    public PlanTemplateModel(@NotNull InternalPlan template) {
        // The description is rendered to HTML once, at construction, so the serialized model
        // carries markup and not the plan itself.
        this.descriptionHtml = template.fields().description().render().htmlFor().gwt();
        this.templateItem = template.asSharedItem();
    }

    @NotNull
    SharedWidget<?> createButton(@NotNull UiContext context, @NotNull SharedEventHandler clickHandler) {
        SharedWidget grid = createGridWithData(context);
        return context.create().composite().focusPanel().setContent(grid).setStylePrimaryName("cydevia-CreatePlanSelector-option")
                .addClickHandler(clickHandler);
    }

    @NotNull
    private SharedWidget createGridWithData(@NotNull UiContext context) {
        boolean hasDescription = !StringUtils.isEmptyTrimmed(descriptionHtml);
        // A blank description gives a 1x2 grid; otherwise the grid is 2x2 and cell (1,0) stays
        // empty under the icon.
        SharedGrid grid = context.create().composite().grid().resize(hasDescription ? 2 : 1, 2);
        grid.getCell(0, 0).setWidget(createImage(context));
        grid.getCell(0, 1).setWidget(context.create().simple().label(templateItem.getName())
                .setStylePrimaryName("cydevia-CreatePlanSelector-option-title"));
        if (hasDescription) {
            grid.getCell(1, 1).setWidget(context.create().simple().htmlLabel(descriptionHtml)
                    .setStylePrimaryName("cydevia-CreatePlanSelector-option-description"));
        }
        return grid;
    }

    @NotNull
    private SharedHtmlLabel createImage(@NotNull UiContext context) {
        return context.create().simple().htmlLabel(templateItem.getIconHtml(context, FontIcon.Size.Large));
    }

    @NotNull
    SharedPlanItem getTemplateItem() {
        return templateItem;
    }
}
