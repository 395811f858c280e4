/*
 * Bubble query block for plans. It uses the plan prototype and treats "plans" as the navigation
 * path segment that supplies a control key. It has no prefix, scope selector or save-as-default.
 */
package com.cydevia.alm.tracker.web.js.internal.querypanel;

import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarMergedButton;

import org.jetbrains.annotations.NotNull;

public class QPBlockBubblePlan extends AbstractQPBlockBubble {

    @Override
    protected @NotNull String getUrlPart() {
        return "plans";
    }

    @Override
    protected @NotNull PrototypeEnum getPrototype() {
        return PrototypeEnum.Plan;
    }

    public QPBlockBubblePlan(@NotNull ToolbarMergedButton searchButton, @NotNull Runnable searchTrigger) {
        super(null, searchButton, searchTrigger, false, false);
    }
}
