/*
 * Action with a fixed literal label whose execute does nothing, used for images that are not a
 * ClientHtmlElement.
 */
package com.cydevia.alm.shared.rt.contextactions;

import org.jetbrains.annotations.NotNull;

final class FakeContextAction extends AbstractElementAction {
    @NotNull
    @Override
    public String getLabel() {
        return "fake";
    }

    @Override
    public void execute(@NotNull ElementActionsProvider.ElementActionContext context) {

    }
}
