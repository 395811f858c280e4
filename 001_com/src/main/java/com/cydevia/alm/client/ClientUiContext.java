/*
 * Acts as the browser-side UiContext singleton. It answers questions about the current user,
 * project, role, baseline and build from InitData, BaselineHelper and NavigationControler. It is
 * also a factory for HTML and chart builders, widgets, RPC services, localization, UI data and
 * configuration. Most factory methods return a new object on each call and pass this context into
 * it. baseUrl and browserProxy are computed on first use and then reused, and the browser type is
 * decided once when the class initialises.
 */
package com.cydevia.alm.client;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.client.widget.ClientWidgetFactory;
import com.cydevia.alm.shared.SharedBrowserProxy;
import com.cydevia.alm.shared.SharedConfigProperties;
import com.cydevia.alm.shared.SharedServiceProvider;
import com.cydevia.alm.shared.SharedUiDataManager;
import com.cydevia.alm.shared.SharedUiMode;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.UiDebug;
import com.cydevia.alm.shared.api.ScopeFactory;
import com.cydevia.alm.shared.api.impl.ScopeFactoryImpl;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.charts.ChartBuilderFactory;
import com.cydevia.alm.shared.api.utils.charts.CydeviaChartBuilder;
import com.cydevia.alm.shared.api.utils.charts.highcharts.HighchartBuilder;
import com.cydevia.alm.shared.api.utils.charts.highcharts.impl.HighChartBuilderImpl;
import com.cydevia.alm.shared.api.utils.charts.impl.CydeviaChartBuilderImpl;
import com.cydevia.alm.shared.api.utils.html.BrowserType;
import com.cydevia.alm.shared.api.utils.html.HtmlBuilderTarget;
import com.cydevia.alm.shared.api.utils.html.HtmlBuilderTargetSelector;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlBuilder;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlFragmentBuilderImplStandalone;
import com.cydevia.alm.shared.api.utils.html.impl.InternalHtmlBuilderTarget;
import com.cydevia.alm.shared.api.utils.links.HtmlLink;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;
import com.cydevia.alm.shared.api.utils.links.PortalLinkBuilder;
import com.cydevia.alm.shared.api.utils.links.impl.PortalLinkBuilderImpl;
import com.cydevia.alm.shared.widget.SharedWidgetFactory;
import com.cydevia.alm.ui.client.CydeviaGWTUtil;
import com.cydevia.alm.ui.client.chartbuilders.highcharts.impl.serialization.JavaScriptFactoryClientImpl;
import com.cydevia.portal.internal.shared.navigation.BaselineHelper;
import com.cydevia.portal.internal.shared.navigation.InitData;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.JSUser;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.shared.JSSharedUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClientUiContext implements UiContext {
    /**
     * Sole instance, reached through getInstance(); the private constructor blocks creation from
     * outside.
     */
    @NotNull
    private static final ClientUiContext instance = new ClientUiContext();
    /**
     * Filled lazily by baseUrl() and kept for later calls.
     */
    private String baseUrl;
    /**
     * Created lazily by browserProxy(), so every caller shares one ClientBrowserProxy.
     */
    private SharedBrowserProxy browserProxy;

    @NotNull
    public static BrowserType browserType;
    static {
        // The specific IE versions are tested before the generic isIE check; reversing the order
        // would map every IE to IE_X. A browser that matches no test falls back to Other.
        if (CydeviaGWTUtil.isIE8()) {
            browserType = BrowserType.IE8;
        } else if (CydeviaGWTUtil.isIE9()) {
            browserType = BrowserType.IE9;
        } else if (CydeviaGWTUtil.isIE10()) {
            browserType = BrowserType.IE10;
        } else if (CydeviaGWTUtil.isIE11()) {
            browserType = BrowserType.IE11;
        } else if (CydeviaGWTUtil.isIE()) {
            browserType = BrowserType.IE_X;
        } else if (JSUtil.isFF) {
            browserType = BrowserType.FF;
        } else if (JSUtil.isChrome) {
            browserType = BrowserType.Chrome;
        } else {
            browserType = BrowserType.Other;
        }
    }

    private ClientUiContext() {
    }

    @NotNull
    public static UiContext getInstance() {
        return instance;
    }

    @Override
    @Nullable
    public String baselineRevision() {
        return BaselineHelper.getBaseline();
    }

    @Override
    @Nullable
    public String currentUserId() {
        JSUser currentUser = getCurrentUser();
        // Yields null rather than failing when InitData holds no user; currentUserName follows the
        // same rule.
        return currentUser != null ? currentUser.getId() : null;
    }

    @Override
    public String currentUserName() {
        JSUser currentUser = getCurrentUser();
        return currentUser != null ? currentUser.getLabel() : null;
    }

    private JSUser getCurrentUser() {
        return InitData.getInstance().user;
    }

    @Override
    @NotNull
    public PortalLinkBuilder createPortalLink() {
        return new PortalLinkBuilderImpl(this);
    }

    @Override
    @NotNull
    public String baseUrl() {
        if (baseUrl == null) {
            // Read from InitData and passed through JSSharedUtil.removeSlashes only on the first
            // call, so later changes to InitData's base URL are not picked up.
            baseUrl = JSSharedUtil.removeSlashes(InitData.getInstance().baseURL);
        }
        return baseUrl;
    }

    @Override
    @NotNull
    public HtmlBuilderTargetSelector<HtmlBuilder> createHtmlBuilderFor() {
        // Anonymous selector whose target() turns the chosen target into an HTMLBuilder bound to
        // this context.
        return new ClientHtmlBuilderTargetSelector<HtmlBuilder>(this) {
            @Override
            @NotNull
            public HtmlBuilder target(@NotNull HtmlBuilderTarget target) {
                // A null target is rejected with IllegalArgumentException; any other target must
                // be an InternalHtmlBuilderTarget, or the cast fails.
                checkTarget(target);
                return HTMLBuilder.createInstance((InternalHtmlBuilderTarget) target, ClientUiContext.this);
            }
        };
    }

    @Override
    @NotNull
    public HtmlBuilderTargetSelector<HtmlFragmentBuilder> createHtmlFragmentBuilderFor() {
        return new ClientHtmlBuilderTargetSelector<HtmlFragmentBuilder>(this) {
            @Override
            @NotNull
            public HtmlFragmentBuilder target(@NotNull HtmlBuilderTarget target) {
                checkTarget(target);
                // The fragment builder follows the same target rule but is constructed directly
                // instead of through HTMLBuilder.
                return new HtmlFragmentBuilderImplStandalone(ClientUiContext.this, (InternalHtmlBuilderTarget) target);
            }
        };
    }

    @Override
    @NotNull
    public ChartBuilderFactory createChartBuilderFor() {
        return new ChartBuilderFactory() {

            @NotNull
            @Override
            public HighchartBuilder serverHighchart() {
                // Server-side chart builders are not available in the browser, so both server
                // methods throw and callers must use the client variants.
                throw new UnsupportedOperationException("No server side chart generation on client.");
            }

            @NotNull
            @Override
            public CydeviaChartBuilder serverChart() {
                throw new UnsupportedOperationException("No server side chart generation on client.");
            }

            @NotNull
            @Override
            public HighchartBuilder clientHighchart() {
                return new HighChartBuilderImpl(ClientUiContext.this, new JavaScriptFactoryClientImpl());
            }

            @NotNull
            @Override
            public CydeviaChartBuilder clientChart() {
                // Wraps a newly made Highcharts builder, so each clientChart call gets its own
                // underlying builder.
                return new CydeviaChartBuilderImpl(clientHighchart());
            }
        };
    }

    private void checkTarget(HtmlBuilderTarget target) {
        if (target == null) {
            throw new IllegalArgumentException("target is null");
        }
    }

    @Override
    @NotNull
    public SharedWidgetFactory create() {
        return new ClientWidgetFactory(this);
    }

    @Override
    @NotNull
    public SharedServiceProvider service() {
        return new ClientServiceProvider(this);
    }

    @Override
    @NotNull
    public UiDebug debug() {
        return new UiDebug() {
            @Override
            public void alert(@NotNull String message) {
                // Alerts appear only when InitData's debug flag is set; otherwise the message is
                // dropped.
                if (InitData.getInstance().debug) {
                    JSSharedUtil.alert(message);
                }
            }
        };
    }

    @Override
    @NotNull
    public SharedLocalization localization() {
        // Each call builds a new ClientLocalization, which holds no state of its own.
        return new ClientLocalization();
    }

    @Override
    @NotNull
    public SharedBrowserProxy browserProxy() {
        if (browserProxy == null) {
            browserProxy = new ClientBrowserProxy(this);
        }
        return browserProxy;
    }

    @Override
    @NotNull
    public BrowserType browserType() {
        return browserType;
    }

    @Override
    @NotNull
    public SharedUiDataManager uiData() {
        // A new manager per call is harmless, because ClientUiDataManager has no fields and reads
        // and writes UICustomizationManager directly.
        return new ClientUiDataManager();
    }

    @Override
    public String currentUiRole() {
        // Read from NavigationControler's current context on every call, so the answer tracks
        // navigation within the page rather than the initial page data.
        return NavigationControler.getInstance().getCurrentContext().getRole();
    }

    @Override
    public String currentProjectId() {
        return NavigationControler.getInstance().getCurrentContext().getScope().getProjectId();
    }

    @Override
    @NotNull
    public String buildId() {
        return InitData.getInstance().buildID;
    }

    @Override
    @NotNull
    public SharedConfigProperties config() {
        return new ClientConfigProperties(this);
    }

    @Override
    @NotNull
    public ScopeFactory createScope() {
        return new ScopeFactoryImpl();
    }

    @Override
    @NotNull
    public String permutationStrongName() {
        // GWT's identifier of the compiled permutation this browser loaded.
        return GWT.getPermutationStrongName();
    }

    @Override
    @NotNull
    public SharedUiMode uiMode() {
        return new ClientUiMode();
    }

    @Override
    @Nullable
    public HtmlLink createHtmlLink(@Nullable String url) {
        // Delegates to HtmlLinkFactory, which treats the argument as an already encoded relative
        // URL.
        return HtmlLinkFactory.fromEncodedRelativeUrl(url);
    }
}
