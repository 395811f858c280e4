/*
 * UiContext for server-side rendering. Each getInstance builds a new context and, when the Guice
 * global injector exists, injects the data and project services through the setters. It supplies
 * HTML builders and fragment builders through anonymous ServerHtmlBuilderTargetSelector
 * subclasses, whose target() wraps the chosen target together with this context. It also supplies
 * chart builders that pair Highchart builders with a server JavaScript factory. Other facets are
 * mostly new server objects per call; widgets, services, the browser proxy and the current project
 * throw UnsupportedOperationException.
 */
package com.cydevia.alm.server;

import com.google.inject.Injector;
import com.cydevia.alm.projects.IProjectService;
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
import com.cydevia.alm.ui.server.chartbuilders.highcharts.impl.ServerHighChartBuilderImpl;
import com.cydevia.alm.ui.server.chartbuilders.highcharts.impl.serialization.JavaScriptFactoryServerImpl;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.portal.internal.server.navigation.InitDataProvider;
import com.cydevia.portal.server.HTMLBuilder;
import com.cydevia.reina.web.shared.JSSharedUtil;

import javax.inject.Inject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ServerUiContext implements UiContext {

  private IDataService dataService;
  private IProjectService projectService;
  private String baseUrl;

  private ServerUiContext() {
    // With no global injector, the service fields stay null, and baselineRevision and the
    // current-user methods then throw NullPointerException.
    Injector injector = GuicePlatform.getGlobalInjector();
    if (injector != null) {
      injector.injectMembers(this);
    }
  }

  @NotNull
  public static UiContext getInstance() {
    // A new context is returned on every call, so the cached base URL is per instance.
    return new ServerUiContext();
  }

  @Inject
  public void setDataService(IDataService dataService) {
    this.dataService = dataService;
  }

  @Inject
  public void setProjectService(IProjectService projectService) {
    this.projectService = projectService;
  }

  @Override
  @Nullable
  public String baselineRevision() {
    return dataService.getCurrentBaselineRevision();
  }

  @Override
  @Nullable
  public String currentUserId() {
    return projectService.getCurrentUser().getId();
  }

  @Override
  public String currentUserName() {
    return projectService.getCurrentUser().getName();
  }

  @Override
  @NotNull
  public PortalLinkBuilder createPortalLink() {
    return new PortalLinkBuilderImpl(this);
  }

  @Override
  @NotNull
  public String baseUrl() {
    // The "base.url" system property is read lazily, once per instance. Later changes to the
    // property are not seen by this instance.
    if (this.baseUrl == null) {
      this.baseUrl = JSSharedUtil.removeSlashes(System.getProperty("base.url"));
    }
    return this.baseUrl;
  }

  @Override
  @NotNull
  public HtmlBuilderTargetSelector<HtmlBuilder> createHtmlBuilderFor() {
    return new ServerHtmlBuilderTargetSelector<HtmlBuilder>(this) {
      @Override
      @NotNull
      public HtmlBuilder target(@NotNull HtmlBuilderTarget target) {
        // A null target is rejected here with a clear message, because the cast below lets null
        // through.
        checkTarget(target);
        // ServerUiContext.this passes the outer context, not the anonymous selector.
        return HTMLBuilder.createInstance((InternalHtmlBuilderTarget) target, ServerUiContext.this);
      }
    };
  }

  @Override
  @NotNull
  public HtmlBuilderTargetSelector<HtmlFragmentBuilder> createHtmlFragmentBuilderFor() {
    return new ServerHtmlBuilderTargetSelector<HtmlFragmentBuilder>(this) {
      @Override
      @NotNull
      public HtmlFragmentBuilder target(@NotNull HtmlBuilderTarget target) {
        checkTarget(target);
        return new HtmlFragmentBuilderImplStandalone(ServerUiContext.this, (InternalHtmlBuilderTarget) target);
      }
    };
  }

  @Override
  @NotNull
  public ChartBuilderFactory createChartBuilderFor() {
    return new ChartBuilderFactory() {
      @Override
      @NotNull
      public HighchartBuilder serverHighchart() {
        // The server and client Highchart builders each get their own new
        // JavaScriptFactoryServerImpl. They differ only in the builder class used.
        return new ServerHighChartBuilderImpl(ServerUiContext.this, createJsFactory());
      }

      @NotNull
      private JavaScriptFactoryServerImpl createJsFactory() {
        return new JavaScriptFactoryServerImpl();
      }

      @Override
      @NotNull
      public CydeviaChartBuilder serverChart() {
        // Each call wraps a newly built server Highchart builder. The client variant below does
        // the same with the client builder.
        return new CydeviaChartBuilderImpl(serverHighchart());
      }

      @Override
      @NotNull
      public HighchartBuilder clientHighchart() {
        return new HighChartBuilderImpl(ServerUiContext.this, createJsFactory());
      }

      @Override
      @NotNull
      public CydeviaChartBuilder clientChart() {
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
    throw new UnsupportedOperationException("Creating widgets is not supported on server.");
  }

  @Override
  @NotNull
  public SharedServiceProvider service() {
    throw new UnsupportedOperationException("Accessing services is not supported on server.");
  }

  @Override
  @NotNull
  public UiDebug debug() {
    return new ServerUiDebug();
  }

  @Override
  @NotNull
  public SharedLocalization localization() {
    return new ServerLocalization();
  }

  @Override
  @NotNull
  public SharedBrowserProxy browserProxy() {
    throw new UnsupportedOperationException("Accessing browser proxy is not supported on server.");
  }

  @NotNull
  @Override
  public BrowserType browserType() {
    // The browser type comes from a per-thread holder, so it reflects whatever was set for the
    // current request thread.
    return ThreadLocalBrowserType.get();
  }

  @NotNull
  @Override
  public SharedUiDataManager uiData() {
    // A new manager is made on every call. It holds no state of its own, since reads and writes go
    // to UICustomizationDataProvider.
    return new ServerUiDataManager();
  }

  @Override
  public String currentUiRole() {
    // The role is the user's stored UI value under key "hat", or null when none is stored.
    return uiData().getString("hat");
  }

  @Override
  public String currentProjectId() {
    throw new UnsupportedOperationException();
  }

  @NotNull
  @Override
  public String buildId() {
    return InitDataProvider.getBuildId();
  }

  @NotNull
  @Override
  public SharedConfigProperties config() {
    // A new properties object is built per call, exposing only allowed system properties.
    return new ServerConfigProperties(this);
  }

  @NotNull
  @Override
  public ScopeFactory createScope() {
    return new ScopeFactoryImpl();
  }

  @NotNull
  @Override
  public String permutationStrongName() {
    // A fixed constant is returned on every call on the server.
    return "server";
  }

  @NotNull
  @Override
  public SharedUiMode uiMode() {
    return new ServerUiMode();
  }

  @Nullable
  @Override
  public HtmlLink createHtmlLink(@Nullable String url) {
    return HtmlLinkFactory.fromEncodedRelativeUrl(url);
  }

}
