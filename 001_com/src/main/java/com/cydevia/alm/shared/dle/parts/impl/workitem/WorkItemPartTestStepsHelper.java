/*
 * Forwards the request to show the test steps separator, together with the UI context and the
 * selected state, to the part's layouter.
 */
package com.cydevia.alm.shared.dle.parts.impl.workitem;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.dle.parts.TestStepsHelper;

import org.jetbrains.annotations.NotNull;

public class WorkItemPartTestStepsHelper implements TestStepsHelper {

    @NotNull
    private WorkItemPart part;

    public WorkItemPartTestStepsHelper(@NotNull WorkItemPart part) {
        this.part = part;
    }

    @Override
    public void showSeparator(@NotNull UiContext context, boolean selected) {
        part.layouter.showTestStepsSeparator(context, selected);
    }

}
