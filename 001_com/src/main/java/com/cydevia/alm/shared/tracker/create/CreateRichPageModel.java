/*
 * Contract for a new-page model that the server initializes and that supplies its own UI. The
 * dialog reads the page name, title and optional space from it.
 */
package com.cydevia.alm.shared.tracker.create;

import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.space.SpaceReference;
import com.cydevia.alm.shared.widget.item.SharedModelEntityItem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CreateRichPageModel extends CanBeInitializedOnServer, HasUiProxy {
    @NotNull
    String getPageName(); // pageId

    @NotNull
    String getPageTitle(); // page title

    @Nullable
    SharedModelEntityItem<SpaceReference> getSpace(); // the page space

    /**
     * Reports whether the current input is acceptable, using the context for any user feedback.
     */
    boolean isValid(@NotNull UiContext context);
}
