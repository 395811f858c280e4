/*
 * Collects the services shared code draws from its host context: the current user id, factories
 * for scopes, portal links, HTML links, HTML fragment and chart builders, localization, browser
 * type and a baseline revision.
 */
package com.cydevia.alm.shared.api;

import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.charts.ChartBuilderFactory;
import com.cydevia.alm.shared.api.utils.html.BrowserType;
import com.cydevia.alm.shared.api.utils.html.HtmlBuilderTargetSelector;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.links.HtmlLink;
import com.cydevia.alm.shared.api.utils.links.PortalLinkBuilder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SharedContext {
    /*
        UserID
     */
    @Nullable String currentUserId();
    /*
        API
     */
    @NotNull ScopeFactory createScope();
    @NotNull PortalLinkBuilder createPortalLink();
    /**
     * May return null, unlike the other factory methods here, so check the result before use.
     */
    @Nullable HtmlLink createHtmlLink(@Nullable String url);
    @NotNull HtmlBuilderTargetSelector<HtmlFragmentBuilder> createHtmlFragmentBuilderFor();
    @NotNull ChartBuilderFactory createChartBuilderFor();

    @NotNull SharedLocalization localization();
    @NotNull BrowserType browserType();

    @Nullable String baselineRevision();
}
