/*
 * Gathers what UI code needs from its runtime: base URL, widget factory, service handles,
 * debugging, browser proxy, stored UI data, config, build and permutation identifiers, UI mode and
 * the current user, role and project.
 */
package com.cydevia.alm.shared;

import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.utils.html.HtmlBuilderTargetSelector;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlBuilder;
import com.cydevia.alm.shared.widget.SharedWidgetFactory;

import org.jetbrains.annotations.NotNull;

public interface UiContext extends SharedContext {

    @NotNull
    String baseUrl();

    /**
     * Deprecated; create() gives the widget factory that new code can use.
     */
    @NotNull
    @Deprecated
    HtmlBuilderTargetSelector<HtmlBuilder> createHtmlBuilderFor();

    @NotNull
    SharedWidgetFactory create();

    @NotNull
    SharedServiceProvider service();

    @NotNull
    UiDebug debug();

    @NotNull
    SharedBrowserProxy browserProxy();

    @NotNull
    SharedUiDataManager uiData();

    String currentUserName();

    String currentUiRole();

    String currentProjectId();

    @NotNull
    String buildId();

    @NotNull
    SharedConfigProperties config();

    @NotNull
    String permutationStrongName();

    @NotNull
    SharedUiMode uiMode();
}
