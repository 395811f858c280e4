/*
 * Shows source-code quality reports for a project, subsystem, package or class scope as report
 * pages opened from tabs. The scope level is decided by which of codeScope's subsystem, package
 * and class are null, checked in that order. setParameters is the central entry. It rebuilds the
 * breadcrumb path and clears the tabs. It then builds either the analysis tabs, when the "mode"
 * parameter is "analysis", or scorecard tabs that depend on the scope level, and opens the page
 * named by the "tab" parameter. The toggle button flips the analysis flag and replays
 * setParameters with getParameters, which writes mode=analysis back only while the flag is set.
 */
package com.cydevia.alm.reports.web.js.portlet;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;
import com.cydevia.portal.internal.shared.navigation.DSPathScope;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.js.widgets.JSTab;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.HashMap;
import java.util.Map;

/**
 * Quality center for source code
 * 
 */
public class SourceCodeQCentre extends QCentre {

    /**
     * Style names for this page. Button is the class given to the analysis toggle button.
     */
    public interface CSS extends CssResource {

        String Button();
    }

    protected interface CssBundle extends ClientBundle {

        @Source("SourceCodeQCentre.css")
        CSS css();
    }

    /**
     * Created lazily by css2 and held statically, so every instance of this page shares one
     * bundle.
     */
    private static CssBundle CSSB;

    /**
     * These localized labels serve as both tab id and tab caption. setParameters compares the
     * "tab" parameter against them ignoring case, so a tab parameter has to match the localized
     * text.
     */
    public static final String ARCHITECTURE = Localization.getString("form.quality.tab.architecture");

    public static final String PACKAGE_DESIGN = Localization.getString("form.quality.tab.packageDesign");

    public static final String API = Localization.getString("form.quality.tab.API");

    public static final String CODE = Localization.getString("form.quality.tab.code");

    public static final String DUPLICATION = Localization.getString("form.quality.tab.duplication");

    public static final String TESTS = Localization.getString("form.quality.tab.tests");

    public static final String JAVADOC = Localization.getString("form.quality.tab.javadoc");

    public static final String COVERAGE = Localization.getString("form.quality.tab.coverage");

    public static final String CLASSSOURCE = Localization.getString("form.quality.tab.source");

    private static final String REPORTS_HTML_SOURCE_CODE = "/.reports/html/source-code/";

    /**
     * Inserted after the project part of each report URL. For example, project "p1" gives
     * "/cydevia/report/project/p1/.reports/html/source-code/xradar/scorecard-overview.html".
     */
    private static final String REPORTS_HTML_SOURCE_CODE_XRADAR = "/.reports/html/source-code/xradar/";

    /**
     * Created once in createHeader. setParameters swaps its label and icon between the analysis
     * and scoreboard states.
     */
    private JButton toggleAnalysis;

    public SourceCodeQCentre(JSPageWidgetEnum widget) {
        super("sourceanalysis", false, true, widget);
        // Runs in the constructor so toggleAnalysis exists before setParameters, which
        // dereferences it without a null check.
        createHeader();
    }

    /**
     * Creates the bundle and injects its stylesheet on the first call only. Later calls reuse the
     * static bundle, so the CSS is injected at most once per page load.
     */
    public static final CSS css2() {
        if (CSSB == null) {
            CSSB = (CssBundle)GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    /**
     * Renders the toggle button to an HTML string and places it as the tabs' alternative HTML.
     * Clicking it calls toggleAnalysis.
     */
    protected void createHeader() {
        toggleAnalysis = new JButton(Localization.getString("report.analysis"), "/cydevia/ria/images/details/roadmap.gif", null, new IJSEventHandler() {

            @Override
            public void handleEvent(Event event, Node target) {
                toggleAnalysis();
            }
        }, false, css2().Button());
        IHTMLBuilder builder = new HTMLBuilder();
        registerChild(toggleAnalysis);
        toggleAnalysis.render(builder);
        String toggleAnalysisStr = "<div style='width:60px;padding-left:10px'>" + builder.toString() + "</div>";
        tabs.setAlternativeHTML(toggleAnalysisStr);
    }

    /**
     * True while the analysis tabs are shown. It is set by toggleAnalysis and by setParameters,
     * and read by getParameters to emit the mode parameter.
     */
    private boolean analysis = false;

    private void toggleAnalysis() {
        // The flag is flipped before getParameters is called below, so the rebuilt parameters
        // already carry or omit mode=analysis for the new state.
        this.analysis = !this.analysis;
        if (parametersCallback != null) {
            parametersCallback.callBack();
        }
        // Reloads the page in place with the current navigation context. setParameters then picks
        // analysis or scorecard tabs from the mode value.
        setParameters(NavigationControler.getInstance().getCurrentContext(), null, getParameters());
    }

    /**
     * Builds a breadcrumb of links, one per non-null scope level. Each link's path extends the
     * previous one under "source_code/". For example, subsystem "core" and package "a.b" give
     * "source_code/core/a.b".
     */
    private void updatePath() {
        IHTMLBuilder builder = new HTMLBuilder();
        NavigationControler controler = NavigationControler.getInstance();

        // The project link uses a null path, so it targets the project scope itself.
        builder.appendHyperlinkStart("/cydevia/#" + controler.getUrlToScope(new DSPathScope(scope.getProjectId(), null, false, true)), "_top", null, null);
        builder.appendHTML(codeScope.getProject());
        builder.appendElementEnd("a");

        if (codeScope.getSubsystem() != null) {
            builder.appendHTML("/");
            builder.appendHyperlinkStart(
                    "/cydevia/#" + controler.getUrlToScope(new DSPathScope(scope.getProjectId(), "source_code/" + codeScope.getSubsystem(), false, true)), "_top", null, null);
            builder.appendHTML(codeScope.getSubsystem());
            builder.appendElementEnd("a");
        }

        if (codeScope.getPackage() != null) {
            builder.appendHTML("/");
            builder.appendHyperlinkStart(
                    "/cydevia/#"
                            + controler.getUrlToScope(new DSPathScope(scope.getProjectId(), "source_code/" + codeScope.getSubsystem() + "/" + codeScope.getPackage(), false, true)), "_top", null,
                    null);
            builder.appendHTML(codeScope.getPackage());
            builder.appendElementEnd("a");
        }

        if (codeScope.getClazz() != null) {
            builder.appendHTML("/");
            builder.appendHyperlinkStart(
                    "/cydevia/#"
                            + controler.getUrlToScope(new DSPathScope(scope.getProjectId(), "source_code/" + codeScope.getSubsystem() + "/" + codeScope.getPackage() + "/"
                                    + codeScope.getClazz(), false, true)), "_top", null, null);
            builder.appendHTML(codeScope.getClazz());
            builder.appendElementEnd("a");
        }

        // The breadcrumb goes in front of the tabs, while the toggle button uses
        // setAlternativeHTML.
        tabs.setAlternativeFrontHTML(builder.toString());
    }

    /**
     * A subsystem has only the overview tab.
     */
    private void createSubsystemTabs() {
        addTab(OVERVIEW, OVERVIEW, new JSTab.Listener() {

            @Override
            public void tabClicked() {
                showSourceAnalysisOverview();
            }
        });
    }

    private void createPackageTabs() {
        addTab(OVERVIEW, OVERVIEW, new JSTab.Listener() {

            @Override
            public void tabClicked() {
                showSourceAnalysisOverview();
            }
        });

        addTab(JAVADOC, JAVADOC, new JSTab.Listener() {

            @Override
            public void tabClicked() {
                showJavadoc();
            }
        });

        addTab(COVERAGE, COVERAGE, new JSTab.Listener() {

            @Override
            public void tabClicked() {
                showCoverage();
            }
        });
    }

    /**
     * A class gets the package tabs plus a source tab that shows the class's HTML-rendered code.
     */
    private void createClassTabs() {

        addTab(OVERVIEW, OVERVIEW, new JSTab.Listener() {

            @Override
            public void tabClicked() {
                showClassOverview();
            }
        });

        addTab(JAVADOC, JAVADOC, new JSTab.Listener() {

            @Override
            public void tabClicked() {
                showJavadoc();
            }
        });

        addTab(COVERAGE, COVERAGE, new JSTab.Listener() {

            @Override
            public void tabClicked() {
                showCoverage();
            }
        });

        addTab(CLASSSOURCE, CLASSSOURCE, new JSTab.Listener() {

            @Override
            public void tabClicked() {
                showClassSrc();
            }
        });

    }

    /**
     * A project gets seven scorecard tabs. Javadoc and coverage tabs are not among them.
     */
    private void createProjectTabs() {

        addTab(OVERVIEW, OVERVIEW, new JSTab.Listener() {

            @Override
            public void tabClicked() {
                showSourceAnalysisOverview();
            }
        });

        addTab(ARCHITECTURE, ARCHITECTURE, new JSTab.Listener() {

            @Override
            public void tabClicked() {
                showProjectAchitecture();
            }
        });

        addTab(PACKAGE_DESIGN, PACKAGE_DESIGN, new JSTab.Listener() {

            @Override
            public void tabClicked() {
                showProjectPackageDesign();
            }
        });

        addTab(API, API, new JSTab.Listener() {

            @Override
            public void tabClicked() {
                showProjectAPI();
            }
        });

        addTab(CODE, CODE, new JSTab.Listener() {

            @Override
            public void tabClicked() {
                showProjectCode();
            }
        });
        addTab(DUPLICATION, DUPLICATION, new JSTab.Listener() {

            @Override
            public void tabClicked() {
                showProjectDuplication();
            }
        });

        addTab(TESTS, TESTS, new JSTab.Listener() {

            @Override
            public void tabClicked() {
                showProjectTests();
            }
        });

    }

    /**
     * The analysis tabs are the same four for every scope level. Each one opens a project-wide
     * analysis page.
     */
    private void createAnalysisTabs() {

        addTab(OVERVIEW, OVERVIEW, new JSTab.Listener() {

            @Override
            public void tabClicked() {
                showOverviewAnalysis();
            }
        });

        addTab(PACKAGE_DESIGN, PACKAGE_DESIGN, new JSTab.Listener() {

            @Override
            public void tabClicked() {
                showDesignAnalysis();
            }
        });

        addTab(CODE, CODE, new JSTab.Listener() {

            @Override
            public void tabClicked() {
                showCodeAnalysis();
            }
        });

        addTab(ARCHITECTURE, ARCHITECTURE, new JSTab.Listener() {

            @Override
            public void tabClicked() {
                showExtPackagesAnalysis();
            }
        });
    }

    /**
     * Picks the overview report by scope level. For a class, package "a.b" and class "C" give
     * "classes/a.b-classes.html#CLC", an anchor inside the package's class list.
     */
    private void showSourceAnalysisOverview() {

        String url = "/cydevia/report/project/" + codeScope.getProject() + REPORTS_HTML_SOURCE_CODE_XRADAR + "scorecard-overview.html";

        if (codeScope.getSubsystem() == null) { // project
            url = "/cydevia/report/project/" + codeScope.getProject() + REPORTS_HTML_SOURCE_CODE_XRADAR + "scorecard-overview.html";
        } else if (codeScope.getPackage() == null) { // subsystem
            url = "/cydevia/report/project/" + codeScope.getProject() + REPORTS_HTML_SOURCE_CODE_XRADAR + "subsystems/overview-subsystem-" + codeScope.getSubsystem() + ".html";
        } else if (codeScope.getClazz() == null) { // package
            url = "/cydevia/report/project/" + codeScope.getProject() + REPORTS_HTML_SOURCE_CODE_XRADAR + "packages/overview-package-" + codeScope.getPackage() + ".html";
        } else { // class
            url = "/cydevia/report/project/" + codeScope.getProject() + REPORTS_HTML_SOURCE_CODE_XRADAR + "classes/" + codeScope.getPackage() + "-classes.html#CL" + codeScope.getClazz();
        }

        showURL(url, OVERVIEW);
    }

    private void showOverviewAnalysis() {
        String url = "/cydevia/report/project/" + codeScope.getProject() + REPORTS_HTML_SOURCE_CODE_XRADAR + "overview-analysis.html";
        showURL(url, OVERVIEW);
    }

    private void showCodeAnalysis() {
        String url = "/cydevia/report/project/" + codeScope.getProject() + REPORTS_HTML_SOURCE_CODE_XRADAR + "overview-code-quality-analysis.html";
        showURL(url, CODE);
    }

    private void showDesignAnalysis() {
        String url = "/cydevia/report/project/" + codeScope.getProject() + REPORTS_HTML_SOURCE_CODE_XRADAR + "overview-design-analysis.html";
        showURL(url, PACKAGE_DESIGN);
    }

    private void showExtPackagesAnalysis() {
        String url = "/cydevia/report/project/" + codeScope.getProject() + REPORTS_HTML_SOURCE_CODE_XRADAR + "overview-external-packages-analysis.html";
        showURL(url, ARCHITECTURE);
    }

    private void showUnusedCoAnalysis() {
        String url = "/cydevia/report/project/" + codeScope.getProject() + REPORTS_HTML_SOURCE_CODE_XRADAR + "overview-unused-code-analysis.html";
        showURL(url, OVERVIEW);
    }

    private void showClassOverview() {
        showSourceAnalysisOverview();
    }

    /**
     * The project and subsystem levels share the same index page. For example, package "a.b" gives
     * "tester-coverage/frame-summary-a.b.html" and class "C" gives "tester-coverage/C.html".
     */
    private void showCoverage() {
        String url = "/cydevia/report/project/" + scope.getProjectId() + "/.reports/html/tests/" + "tester-coverage";

        if (codeScope.getSubsystem() == null) { // project
            url += "/index.html";
        } else if (codeScope.getPackage() == null) { // subsystem
            url += "/index.html";
        } else if (codeScope.getClazz() == null) { // package
            url += "/frame-summary-" + codeScope.getPackage() + ".html";
        } else {
            // class
            url += "/" + codeScope.getClazz() + ".html";
        }

        showURL(url, COVERAGE);
    }

    /**
     * Dots in the class name become path separators, so "a.b.C" gives "htmlcode/a/b/C.html". It is
     * reached only from the class tab or the class branch of setParameters, where getClazz is
     * non-null.
     */
    private void showClassSrc() {
        String url = "/cydevia/report/project/" + codeScope.getProject() + REPORTS_HTML_SOURCE_CODE_XRADAR + "htmlcode/"
                + JSSharedUtil.replaceAllSimple(codeScope.getClazz(), ".", "/") + ".html";
        showURL(url, CLASSSOURCE);
    }

    /**
     * The project and subsystem levels share the API overview page. For example, package "a.b"
     * gives "api/a/b/package-summary.html" and class "a.b.C" gives "api/a/b/C.html".
     */
    private void showJavadoc() {
        String url = "/cydevia/report/project/" + scope.getProjectId();

        if (codeScope.getSubsystem() == null) { // project
            url += REPORTS_HTML_SOURCE_CODE_XRADAR + "api/overview-summary.html";
        } else if (codeScope.getPackage() == null) { // subsystem
            url += REPORTS_HTML_SOURCE_CODE_XRADAR + "api/overview-summary.html";
        } else if (codeScope.getClazz() == null) { // package
            url += REPORTS_HTML_SOURCE_CODE_XRADAR + "api/" + JSSharedUtil.replaceAllSimple(codeScope.getPackage(), ".", "/") + "/package-summary.html";
        } else { // class
            url += REPORTS_HTML_SOURCE_CODE_XRADAR + "api/" + JSSharedUtil.replaceAllSimple(codeScope.getClazz(), ".", "/") + ".html";

        }

        showURL(url, JAVADOC);
    }

    @Override
    public void setParameters(PortalSiteContext ctx, String subPath, Map<String, String> par) {
        // The superclass handles the context first. Everything after this reads scope and
        // codeScope to build the path, the tabs and the URLs.
        super.setParameters(ctx, subPath, par);
        updatePath();

        // Clearing first keeps repeated calls, such as each toggle, from stacking duplicate tabs.
        tabs.removeAllTabs();

        // A null map becomes empty so the lookups below work. Mode is then null and the tab falls
        // back to OVERVIEW.
        if (par == null) {
            par = new HashMap<String, String>();
        }

        String mode = par.get("mode");
        String tab = null;
        if (par != null) {
            tab = par.get("tab");
        }

        if (tab == null) {
            tab = OVERVIEW;
        }
        // "analysis" is matched ignoring case. The button then shows the scoreboard label and
        // icon, since clicking it leaves analysis mode.
        if (mode != null && mode.equalsIgnoreCase("analysis")) {
            analysis = true;
            toggleAnalysis.setLabel(Localization.getString("report.scoreBoard"));
            toggleAnalysis.setIconUrl("/cydevia/ria/images/details/src_metrics.gif");
            createAnalysisTabs();

            // Only ARCHITECTURE, PACKAGE_DESIGN and CODE select a specific analysis page. Any
            // other tab value opens the analysis overview.
            if (tab.equalsIgnoreCase(ARCHITECTURE)) {
                showExtPackagesAnalysis();
            } else if (tab.equalsIgnoreCase(PACKAGE_DESIGN)) {
                showDesignAnalysis();
            } else if (tab.equalsIgnoreCase(CODE)) {
                showCodeAnalysis();
            } else {
                showOverviewAnalysis();
            }

            // Returning here skips the end of this method, so the toggle button is re-rendered here.
            IHTMLBuilder builder = new HTMLBuilder();
            registerChild(toggleAnalysis);
            toggleAnalysis.render(builder);
            String toggleAnalysisStr = "<div style='width:60px;padding-left:10px'>" + builder.toString() + "</div>";
            tabs.setAlternativeHTML(toggleAnalysisStr);
            return;
        }

        // Without mode=analysis the flag is reset, even if it was set before, so getParameters
        // stops emitting it.
        analysis = false;
        toggleAnalysis.setLabel(Localization.getString("report.analysis"));
        toggleAnalysis.setIconUrl("/cydevia/ria/images/details/roadmap.gif");

        // Same null-check order as the report methods, so the tabs built here match the URLs they
        // open.
        if (codeScope.getSubsystem() == null) { // project
            createProjectTabs();
        } else if (codeScope.getPackage() == null) { // subsystem
            createSubsystemTabs();
        } else if (codeScope.getClazz() == null) {
            // package
            createPackageTabs();
        } else {
            // class
            createClassTabs();
        }

        // Javadoc and coverage are checked before the scope level, so they open at any level,
        // including a project.
        if (tab.equalsIgnoreCase(JAVADOC)) {
            showJavadoc();
        } else if (tab.equalsIgnoreCase(COVERAGE)) {
            showCoverage();
        } else if (codeScope.getSubsystem() == null) {
            // project
            if (tab.equalsIgnoreCase(ARCHITECTURE)) {
                showProjectAchitecture();
            } else if (tab.equalsIgnoreCase(TESTS)) {
                showProjectTests();
            } else if (tab.equalsIgnoreCase(CODE)) {
                showProjectCode();
            } else if (tab.equalsIgnoreCase(DUPLICATION)) {
                showProjectDuplication();
            } else {
                // At project level, any other tab value, including an unrecognized one, opens the
                // scorecard overview.
                showSourceAnalysisOverview();
            }
        } else if (codeScope.getClazz() != null) {
            // class

            if (tab.equalsIgnoreCase(CLASSSOURCE)) {
                showClassSrc();
            } else {
                showSourceAnalysisOverview();
            }
        } else {
            // subsystem or package
            showSourceAnalysisOverview();
        }

        // Re-renders the button so the label and icon set above appear in the tab bar.
        IHTMLBuilder builder = new HTMLBuilder();
        registerChild(toggleAnalysis);
        toggleAnalysis.render(builder);
        String toggleAnalysisStr = "<div style='width:60px;padding-left:10px'>" + builder.toString() + "</div>";
        tabs.setAlternativeHTML(toggleAnalysisStr);
    }

    /**
     * The project scorecard pages build their URL from scope.getProjectId, not from codeScope.
     */
    private void showProjectAchitecture() {
        String url = "/cydevia/report/project/" + scope.getProjectId() + REPORTS_HTML_SOURCE_CODE_XRADAR + "scorecard-architecture.html";
        showURL(url, ARCHITECTURE);
    }

    private void showProjectPackageDesign() {
        String url = "/cydevia/report/project/" + scope.getProjectId() + REPORTS_HTML_SOURCE_CODE_XRADAR + "scorecard-package-design.html";
        showURL(url, PACKAGE_DESIGN);
    }

    private void showProjectAPI() {
        String url = "/cydevia/report/project/" + scope.getProjectId() + REPORTS_HTML_SOURCE_CODE_XRADAR + "scorecard-system-api.html";
        showURL(url, API);
    }

    private void showProjectCode() {
        String url = "/cydevia/report/project/" + scope.getProjectId() + REPORTS_HTML_SOURCE_CODE_XRADAR + "scorecard-code.html";
        showURL(url, CODE);
    }

    private void showProjectDuplication() {
        String url = "/cydevia/report/project/" + scope.getProjectId() + REPORTS_HTML_SOURCE_CODE_XRADAR + "scorecard-duplication.html";
        showURL(url, DUPLICATION);
    }

    private void showProjectTests() {
        String url = "/cydevia/report/project/" + scope.getProjectId() + REPORTS_HTML_SOURCE_CODE_XRADAR + "scorecard-test.html";
        showURL(url, TESTS);
    }

    @Override
    public Map<String, String> getParameters() {
        Map<String, String> par = super.getParameters();
        if (analysis) {
            par.put("mode", "analysis");
        }
        return par;
    }

}
