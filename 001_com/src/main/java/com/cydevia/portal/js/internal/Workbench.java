/*
 * Builds and drives the client-side portal shell. It lays out the page, connects the navigation
 * controller to a working area, and exposes many static entry points that open dialogs and
 * wizards, start navigations or publish client messages. A single instance is created when the
 * class loads. `create` must run before most instance methods, because `topWin`, `workingArea` and
 * `initData` are only set in `dataLoaded`. Most dialog entry points follow one pattern: unregister
 * the previous dialog of that kind from the top-level window, build a new one, register it, then
 * show it. Permission-gated actions first ask the modules service through `ifUserCan`, and RPC
 * callbacks chain the later steps, so dialogs and navigations happen only after the server
 * replies.
 */
package com.cydevia.portal.js.internal;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.JsArray;
import com.google.gwt.core.client.RunAsyncCallback;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.InputElement;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.RootPanel;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.projects.web.shared.JSNewProjectWizardData;
import com.cydevia.alm.shared.PrintDialog;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.UiContextFactory;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.plan.PlanReference;
import com.cydevia.alm.shared.api.model.rp.RichPageReference;
import com.cydevia.alm.shared.api.model.space.SpaceReference;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.dle.DlePrintModel;
import com.cydevia.alm.shared.dle.document.DocumentRendererParameters;
import com.cydevia.alm.shared.reqif.ExportReqIFDialog;
import com.cydevia.alm.shared.reqif.ImportReqIFDocumentDialog;
import com.cydevia.alm.shared.reqif.ReqIfConfigurationData;
import com.cydevia.alm.shared.rpe.RpePrintModel;
import com.cydevia.alm.shared.rt.ConvertPlanWikiToRichPageDialog;
import com.cydevia.alm.shared.rt.ConvertSpaceHomePageWikiToRichPageDialog;
import com.cydevia.alm.shared.rt.ConvertTestRunWikiToRichPageDialog;
import com.cydevia.alm.shared.rt.ConvertUserHomePageWikiToRichPageDialog;
import com.cydevia.alm.shared.rt.RichTextPrintDialog;
import com.cydevia.alm.shared.testrecord.SignatureDisplayDialog;
import com.cydevia.alm.shared.tracker.create.NewArtifactDialog;
import com.cydevia.alm.shared.tracker.create.NewArtifactDialogConfiguration;
import com.cydevia.alm.shared.util.AsciiConverterUtils;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.item.SharedModelEntityItem;
import com.cydevia.alm.shared.wiki.ChangeWikiTitleDialog;
import com.cydevia.alm.tracker.web.internal.shared.JSConversionResult;
import com.cydevia.alm.tracker.web.internal.shared.JSHyperlink;
import com.cydevia.alm.tracker.web.internal.shared.JSTestRun;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.ReuseModuleDetails;
import com.cydevia.alm.tracker.web.js.internal.ConvertToDocumentDialog;
import com.cydevia.alm.tracker.web.js.internal.CreateModuleDialog;
import com.cydevia.alm.tracker.web.js.internal.CreateSpaceDialogPage;
import com.cydevia.alm.tracker.web.js.internal.DuplicateModuleDialog;
import com.cydevia.alm.tracker.web.js.internal.EditModuleDialog;
import com.cydevia.alm.tracker.web.js.internal.ReuseDocumentDialog;
import com.cydevia.alm.tracker.web.js.internal.ReuseDocumentDialogPage;
import com.cydevia.alm.tracker.web.js.internal.TestRunPropertiesViewMessage;
import com.cydevia.alm.tracker.web.js.internal.TestRunRevisionMessage;
import com.cydevia.alm.tracker.web.js.internal.forms.AutomatedTestsImport;
import com.cydevia.alm.tracker.web.js.internal.forms.ExcelTestsExecutor;
import com.cydevia.alm.tracker.web.js.internal.forms.ExportModulesDialog;
import com.cydevia.alm.tracker.web.js.internal.forms.PDFDialog;
import com.cydevia.alm.tracker.web.js.internal.forms.WordImportDialog;
import com.cydevia.alm.tracker.web.js.internal.forms.WorkItemPreview;
import com.cydevia.alm.tracker.web.js.internal.revisionpicker.JSSelectRevisionDialog;
import com.cydevia.alm.tracker.web.js.internal.rmw.ReuseModuleDetailsDelegate;
import com.cydevia.alm.tracker.web.js.internal.rmw.ReuseModulesWizard;
import com.cydevia.alm.tracker.web.js.internal.treetable.CreatePlanDialog;
import com.cydevia.alm.tracker.web.js.internal.treetable.CreatePlanSelectorDialog;
import com.cydevia.alm.tracker.web.js.internal.treetable.CreateTestRunDialog;
import com.cydevia.alm.tracker.web.js.internal.treetable.CreateTestRunDialogPage;
import com.cydevia.alm.tracker.web.js.internal.wiki.NewWikiDialogPage;
import com.cydevia.alm.ui.client.InvalidChars;
import com.cydevia.alm.ui.client.PublicJSPublisher;
import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;
import com.cydevia.alm.ui.client.navigation.PortalDataService;
import com.cydevia.alm.ui.client.navigation.PortalDataServiceAsync;
import com.cydevia.alm.ui.client.projects.ProjectsDataService;
import com.cydevia.alm.ui.client.projects.ProjectsDataServiceAsync;
import com.cydevia.alm.ui.client.reqif.ReqIfFullscreenWizard;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.tracker.ModuleOperation;
import com.cydevia.alm.ui.client.tracker.ModulesDataService;
import com.cydevia.alm.ui.client.tracker.ModulesDataServiceAsync;
import com.cydevia.alm.ui.client.tracker.WorkItemDataService;
import com.cydevia.alm.ui.client.tracker.WorkItemDataServiceAsync;
import com.cydevia.alm.ui.client.widgets.J2JStoGWTWidget;
import com.cydevia.alm.ui.client.widgets.base.IPortalBaseProvider;
import com.cydevia.alm.ui.client.widgets.base.PortalBase;
import com.cydevia.alm.ui.client.wiki.WikiDataService;
import com.cydevia.alm.ui.client.wiki.WikiDataServiceAsync;
import com.cydevia.alm.ui.client.wizard.FullscreenWizard;
import com.cydevia.alm.ui.shared.EasyURL;
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.alm.ui.shared.SearchData;
import com.cydevia.alm.ui.shared.customization.CustomizationValueString;
import com.cydevia.alm.ui.shared.wiki.WikiIndexDataNode;
import com.cydevia.portal.internal.shared.navigation.DSPathScope;
import com.cydevia.portal.internal.shared.navigation.InitData;
import com.cydevia.portal.internal.shared.navigation.ProjectGroupScope;
import com.cydevia.portal.internal.shared.navigation.ProjectScope;
import com.cydevia.portal.internal.shared.navigation.WikiNavigationHelper;
import com.cydevia.portal.js.UICustomizationManager;
import com.cydevia.portal.js.internal.navigation.ProjectHeader;
import com.cydevia.portal.js.internal.navigation.ProjectSelectorPage;
import com.cydevia.portal.js.internal.navigation.classic.Navigator;
import com.cydevia.portal.js.navigation.HTMLPageWidget;
import com.cydevia.portal.js.navigation.IPageWidget;
import com.cydevia.portal.js.navigation.JSPageWidget;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.js.widgets.ProgressWindow;
import com.cydevia.portal.js.wizards.newproject.NewProjectWizard;
import com.cydevia.portal.shared.Duration;
import com.cydevia.portal.shared.navigation.IExtendedParameter;
import com.cydevia.portal.shared.navigation.IPage;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.JSLocalizationProvider;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.AsynchUpdateRegistry;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSClientMessageHandler;
import com.cydevia.reina.web.js.util.JSLogger;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.HTMLJsWidget;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JFrame;
import com.cydevia.reina.web.js.widgets.JSCheckBox;
import com.cydevia.reina.web.js.widgets.JSPopupWindow;
import com.cydevia.reina.web.js.widgets.JWindow;
import com.cydevia.reina.web.js.widgets.dialogs.AbstractPage;
import com.cydevia.reina.web.js.widgets.dialogs.Dialog;
import com.cydevia.reina.web.js.widgets.menu.ContextSubMenu;
import com.cydevia.reina.web.js.widgets.wizard.WizardContainerDialog;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.JSText;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.util.ILoggerDelegate;
import com.cydevia.reina.web.shared.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the shell state as instance fields of a singleton. The visible layout is a `PortalBase`
 * added to the GWT root panel, not DOM owned by this widget.
 */
public class Workbench extends HTMLJsContainerWidget {
    /**
     * Key under which `createWorkitemImpl` puts a prefilled hyperlink into the field values it
     * passes to the work item preview.
     */
    public static final String KEY_HYPERLINK_FROM_WIKI = "hyperlink_from_wiki";
    
    /**
     * Lazily created by `css()` and null until its first call; later calls reuse it.
     */
    private static CssBundle CSSB;
    /**
     * Customization key under which the splitter position is saved each time the user moves it.
     */
    private static final String NAVIGATOR_WIDTH = "navigator_width";

    /**
     * Class names from `Workbench.css`, exposed as methods through GWT's `CssResource` mechanism.
     */
    public interface CSS extends CssResource {
        String Css();
        String Pane();
        String Body();
    }
    
    /**
     * Bundle that binds `Workbench.css`; `css()` instantiates it with `GWT.create`.
     */
    protected interface CssBundle extends ClientBundle {
        @Source("Workbench.css")
        CSS css();
    }
    
    /**
     * Revision picker that accepts only revisions inside an inclusive range and adds an
     * auto-suspect checkbox. `updateDerivedModule3` uses it for both derived modules and derived
     * documents.
     */
    private final class UpdateDerivedDocumentDialog extends JSSelectRevisionDialog {
        /**
         * Inclusive bounds taken from the two-element revision range the modules service returns.
         */
        private int rangeStart;
        private int rangeEnd;
        /**
         * Initial checkbox state only; the user's final choice is read from the checkbox through
         * `isAutoSuspect`.
         */
        private boolean autoSuspect;
        /**
         * Created in `addCustomWidgets`, so it stays null until the base dialog has built its
         * content.
         */
        private JSCheckBox autoSuspectCheckbox;

        /**
         * Stores the range and the initial auto-suspect flag; title, message and callback go to
         * the base revision dialog.
         */
        public UpdateDerivedDocumentDialog(IHTMLJsContainerWidget container, String title, String message, Callback callback, int rangeStart, int rangeEnd, boolean autoSuspect) {
            super(container, title, message, null, callback);
            this.rangeStart = rangeStart;
            this.rangeEnd = rangeEnd;
            this.autoSuspect = autoSuspect;
        }

        @Override
        protected boolean isValidRevision(String value) {
            // The base validation runs first, and only values it accepts reach the range check
            // below.
            if (!super.isValidRevision(value)) {
                return false;
            }
            // A null or empty value passes without any range check.
            if (value == null || value.isEmpty()) {
                return true;
            } else {
                // Inclusive range check. With a range of 10 to 25, "10" and "25" pass and "26"
                // fails.
                int revision = Integer.valueOf(value);
                return revision <= rangeEnd && revision >= rangeStart;
            }
        }

        @Override
        protected String getInvalidRevisionMessage() {
            // Both bounds are filled into the localized text, so the user sees which revisions are
            // allowed.
            return Localization.getString("form.message.revisionNotValid", "" + rangeStart, "" + rangeEnd);
        }

        @Override
        protected void addCustomWidgets(HTMLComposite topContainer) {
            // A row holding the checkbox and its label, placed under the base dialog's widgets
            // with 20px of top padding.
            HTMLComposite widget = new HTMLComposite();
            widget.setLayout(new RowLayout(false, "0", null, "padding-top: 20px;"));
            topContainer.addChild(widget, null);
            // The checkbox starts in the state passed to the constructor.
            autoSuspectCheckbox = new JSCheckBox(null, autoSuspect, false);
            widget.addChild(autoSuspectCheckbox, new RowLayout.Data(null, "padding-left: 5px;"));
            widget.addChild(new HTMLTextWidget(Localization.getString("dialog.updateDerivedDocument.label.autoSuspect")), new RowLayout.Data(null, "padding-left: 3px;"));
        }
        
        /**
         * Reads the live checkbox state. It works only after `addCustomWidgets` has run; before
         * that the field is null.
         */
        public boolean isAutoSuspect() {
            return autoSuspectCheckbox.isChecked();
        }

    }
    

    /**
     * Creates the bundle on the first call and injects its styles. It also calls
     * `AbstractPage.css()`, so the shared dialog page styles are injected at the same time. Later
     * calls skip this block because `CSSB` is already set.
     */
    public final static CSS css() {
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
            AbstractPage.css();
        }
        return CSSB.css();
    }

    /**
     * Eagerly created singleton that every static entry point reaches through `getInstance`.
     */
    private static Workbench instance = new Workbench();
    /**
     * Wraps the "working_area" frame and holds the current page widget. It is created in
     * `dataLoaded`, so anything that reads it needs `create` to have run first.
     */
    private WorkingArea workingArea;
    /**
     * Top-level window. Every dialog is registered as its child before it is shown, and
     * unregistered when a newer dialog of the same kind replaces it.
     */
    private JWindow topWin;
    private JFrame working_frame;
    private InitData initData;
    private WizardContainerDialog wizardDialog;
    /**
     * Last new-project wizard opened; `projectCreated` reads the created project id from it.
     */
    private NewProjectWizard wizard;
    /**
     * Each dialog field keeps the last instance of its kind, so the next open can unregister that
     * instance before replacing it.
     */
    private ExportModulesDialog exportModulesDialog;
    private WordImportDialog importModulesDialog;
    private CreateModuleDialog createModuleDialog;
    private DuplicateModuleDialog duplicateModuleDialog;
    private EditModuleDialog editModuleDialog;
    private ConvertToDocumentDialog convertToDocumentDialog;
    private WizardContainerDialog reuseModulesWizardDialog;
    private ReuseModulesWizard reuseModulesWizard;
    /**
     * Created on the first module removal and reused by later removals.
     */
    private ProgressWindow progressWindow;
    /**
     * Guards `createNavigator` so the navigator is built and attached only once.
     */
    private boolean navigatorCreated;
    /**
     * Shared by the blank and the template-based new wiki page flows; each flow unregisters the
     * previous one before building its own.
     */
    private Dialog newPage;
    private Dialog newSpaceDialog;
    /**
     * RPC proxies created once per instance and passed through `CydeviaRPCRB.setTo`; the other
     * services are created on each call.
     */
    private final WikiDataServiceAsync wikiService = CydeviaRPCRB.setTo(GWT.<WikiDataService> create(WikiDataService.class));
    private final PortalDataServiceAsync portalService = CydeviaRPCRB
            .setTo(GWT.<PortalDataService> create(PortalDataService.class));
    private ReuseDocumentDialog reuseDocumentDialog;
    private CreateTestRunDialog createTestRunDialog;

    /**
     * Main layout holding the navigator, the project selector and the working area on the right.
     */
    public PortalBase portalBase;
    /**
     * When true, the leave-page prompt is suppressed even if the page has unsaved changes.
     */
    private boolean discardConfirmed;

    public static Workbench getInstance() {
        return instance;
    }

    /**
     * Sets the JavaScript-mode flag and publishes the functions page scripts call, then builds the
     * whole UI and starts navigation through `dataLoaded`.
     */
    public void create(InitData initData) {
        JSSharedUtil.isJavascript = true;
        WorkbenchFunctionsPublisher.publishFunctions();
        PublicJSPublisher.publish();
        dataLoaded(initData);
    }

    /**
     * Static bridge for the browser's before-unload hook. It returns the prompt text, or null for
     * no prompt.
     */
    protected static String handleOnBeforeUnload() {
        return getInstance().handleOnBeforeUnload2();
    }

    /**
     * Returns null when the login popup is open, when the content is not a page widget, when there
     * are no unsaved changes, when init data disables the discard dialog, or when a discard was
     * already confirmed. Otherwise it returns the localized discard warning.
     */
    protected String handleOnBeforeUnload2() {
        String message = null;
        // An open login popup takes precedence over any unsaved-changes check.
        if (LoginWindow.popupWindow != null) {
            return null;
        }
        IHTMLJsWidget content = workingArea.getContent();
        if (content instanceof IPageWidget) {
            IPageWidget pageWidget = (IPageWidget) content;
            boolean areThereUnsavedChanges = pageWidget.areThereUnsavedChanges() && !getInstance().getInitData().disableDiscardChangesDialog;
            message = (areThereUnsavedChanges && !discardConfirmed) ? Localization
                    .getString("form.message.discardChanges") : null;
        }
        return message;
    }

    private void dataLoaded(InitData data) {
        // Stores the data both here and as the static `InitData` instance before anything else
        // reads it.
        initData = data;
        InitData.setInstance(initData);
        // Global settings such as localization are applied before any widget is built, because
        // widgets fetch localized strings while being built.
        handleInitDataLoaded(data);

        // Falls back to the default hat from init data when no value is stored or the stored value
        // is blank.
        String hat = (String) UICustomizationManager.getData("hat");
        if (hat == null || hat.trim().length() == 0) {
            UICustomizationManager.setData("hat", data.defaultHat);
        }

        topWin = JWindow.getTopLevelWindow();
        topWin.disableKeyboardShortcuts = data.disableKeyboardShortcuts;
        // The frame and the working area must exist before the wrapper that places the working
        // area into `PortalBase` is built.
        working_frame = new JFrame("working_area");
        workingArea = new WorkingArea(working_frame);

        portalBase = new PortalBase(new PortalBaseProvider());
        RootPanel.get().add(portalBase);
        // Each splitter move saves the new width under `NAVIGATOR_WIDTH` and tells the top window
        // to recompute sizes.
        portalBase.setSplitterPositionCallback(new IPortalBaseProvider.ICallback<Integer>() {
            @Override
            public void callback(Integer data) {
                UICustomizationManager.setData(NAVIGATOR_WIDTH, data.intValue());
                topWin.sizeChanged();
            }
        });
        // Mirrors whether any async request is running into the portal base's busy indicator.
        AsynchUpdateRegistry.getInstance().addListener(new AsynchUpdateRegistry.IListener() {
            @Override
            public void asyncRequestRunningChanged(boolean running) {
                portalBase.setRequestRunning(running);
            }
        });

        topWin.registerChild(workingArea);

        // Wraps the JS-style widgets so they can be placed into the GWT-based `PortalBase`; the
        // working area fills the whole right part.
        J2JStoGWTWidget workingAreaWrapper = new J2JStoGWTWidget(workingArea);
        workingAreaWrapper.setWidth("100%");
        workingAreaWrapper.setHeight("100%");
        ProjectHeader projectHeader = ProjectHeader.getInstance();
        topWin.registerChild(projectHeader);
        J2JStoGWTWidget projectHeaderWrapper = new J2JStoGWTWidget(projectHeader);
        portalBase.setProjectSelectorWidget(projectHeaderWrapper);
        portalBase.setRightWidget(workingAreaWrapper);

        Integer width = (Integer) UICustomizationManager.getData(NAVIGATOR_WIDTH);
        if (width == null) {
            width = 165;
        }

        // Each browser resize makes the top window recompute its layout.
        topWin.addResizeListener(new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                topWin.sizeChanged();
            }
        });
        topWin.setWidget(portalBase);
        
        // Recomputed after `PortalBase` becomes the window's widget, so the height reflects the
        // attached layout.
        portalBase.recalculateHeight();
        // Lets the navigation controller show pages, show URLs and run actions in the working area
        // without depending on `Workbench` directly.
        NavigationControler.getInstance().setWorkingAreaAccessor(new NavigationControler.WorkingAreaAccessor() {
            @Override
            public void displayPageWidget(final JSPageWidgetEnum widgetEnum, final IJSCallback paramsChangedCallback,
                    final PortalSiteContext context, final String subPath, final Map<String, String> parameters,
                    final Map<String, IExtendedParameter> extendedParameters, final IJSCallback initFinishedCallback) {
                // The current widget is captured before the asynchronous widget creation, because
                // `onSuccess` runs later and needs the widget that is being replaced.
                final IPageWidget actualWidget = getActualWidget();
                widgetEnum.createWidget(new JSPageWidgetEnum.ICallback() {
                    @Override
                    public void onSuccess(JSPageWidget widget) {
                        try {
                            // Detaches the old widget's parameter callback, so only the new widget
                            // reports parameter changes to the controller.
                            if (actualWidget instanceof JSPageWidget) {
                                ((JSPageWidget) actualWidget).setParametersChangedCallback(null);
                            }
                            widget.setParametersChangedCallback(paramsChangedCallback);
                            // Extended parameters are set before the plain parameters and subpath.
                            widget.setExtednedParameters(context, extendedParameters);
                            widget.setParameters(context, subPath, parameters);
                            // A previous HTML page widget has its frame emptied before the new
                            // widget replaces it.
                            if (actualWidget instanceof HTMLPageWidget) {
                                HTMLPageWidget htmlWidget = (HTMLPageWidget) actualWidget;
                                htmlWidget.setFrameHTML("", true, false);
                            }
                            setWorkingAreaContent(widget);
                        } finally {
                            // Runs in a finally block, so the controller learns that
                            // initialization is finished even if setup throws. `onFailure` calls
                            // it too, so both outcomes report back.
                            initFinishedCallback.callBack();
                        }
                    }

                    @Override
                    public void onFailure(Throwable reason) {
                        initFinishedCallback.callBack();
                    }
                });
            }

            @Override
            public void displayURL(String url) {
                // An existing HTML page widget is reused by swapping its URL; otherwise a new HTML
                // widget replaces the current content.
                IPageWidget actualWidget = getActualWidget();
                if (actualWidget instanceof HTMLPageWidget) {
                    HTMLPageWidget htmlWidget = (HTMLPageWidget) actualWidget;
                    htmlWidget.replaceUrl(url);
                } else {
                    setWorkingAreaContent(new HTMLPageWidget(url));
                }
            }

            @Override
            public IPageWidget getActualWidget() {
                // Casts the working area content, so the content is expected to be a page widget
                // or null.
                return (IPageWidget) workingArea.getContent();
            }

            @Override
            public void executeAction(IScope scope, String action) {
                // "create:Project" is the only action handled; other actions are ignored. The
                // project wizard opens only when init data allows project creation.
                if ("create:Project".equals(action)) {
                    if (!getInitData().canCreateProject) {
                        JSSharedUtil.alert(Localization.getString("security.cannotCreate",
                                Localization.getString("definition.project")));
                        return;
                    }
                    // No mark mode, select the new project after creation, and no extra callback.
                    createProject(false, true, null);
                }
            }

            @Override
            public void showNavigationPanel(boolean show) {
                portalBase.showNavigationPanel(show);
            }
        });
        // The user is set on the controller and on the RPC layer before the first navigation, so
        // the first page loads with the user known.
        NavigationControler.getInstance().setCurrentUser(data.user);
        CydeviaRPCRB.currentUserID = data.user.getId();
        NavigationControler.getInstance().navigateFirst();
    }

    /**
     * Idempotent: the first call injects menu and popup styles, feeds init data to the navigator
     * and places it in `PortalBase`; later calls do nothing.
     */
    public void createNavigator() {
        if (!navigatorCreated) {
            ContextSubMenu.css();
            JSPopupWindow.css();
            Navigator.getInstance().dataLoaded(initData);
            J2JStoGWTWidget wrapper = new J2JStoGWTWidget(Navigator.getInstance());
            portalBase.setNavigator(wrapper);
            navigatorCreated = true;
        }
    }

    /**
     * Static, so it can apply init data without building the layout. It copies settings into
     * process-wide statics: logger, message handler, UI customization, localization, error dialog,
     * duration format and outline-number display.
     */
    public static void handleInitDataLoaded(InitData data) {
        setupLogger();
        Logger.setDebugMode(data.debug);
        JSClientMessageHandler.publishMethod();
        UICustomizationManager.setCustomizationData(data.uiCustomizationData);

        // Replaces the global localization provider; strings fetched before this come from the
        // earlier provider.
        Localization.provider = new JSLocalizationProvider(data.localizationData, data.showExternalized);
        JSErrorDialogPage.initDataLoaded(data);
        Duration.useDecimalHoursDurationFormat = data.useDecimalHoursDurationFormat;
        Duration.dontUseSmartDecimalHoursDurationFormatParsing = data.dontUseSmartDecimalHoursDurationFormatParsing;
        // Hours per day is used by the shared duration code when converting between days and
        // hours.
        Duration.hoursPerDay = data.hoursPerDay;
        JSWorkItem.showOutlineNumberBeforeTitle = data.showOutlineNumberBeforeTitle;
    }

    /**
     * Installs a delegate that forwards each `Logger` call one-to-one to `JSLogger`, so shared
     * code logs to the JavaScript logger.
     */
    public static void setupLogger() {
        Logger.delegate = new ILoggerDelegate() {
            @Override
            public void assertLog(boolean assertCondition, String message) {
                JSLogger.assertLog(assertCondition, message);
            }

            @Override
            public void error(String msg, Throwable th) {
                JSLogger.error(msg, th);

            }

            @Override
            public void error(String msg) {
                JSLogger.error(msg);
            }

            @Override
            public void info(String msg, Throwable th) {
                JSLogger.info(msg, th);
            }

            @Override
            public void info(String msg) {
                JSLogger.info(msg);
            }

            @Override
            public void debug(String msg, Throwable th) {
                JSLogger.debug(msg, th);
            }

            @Override
            public void debug(String msg) {
                JSLogger.debug(msg);

            }

            @Override
            public void logStackTrace(String msg) {
                JSLogger.logStackTrace(msg);
            }

            @Override
            public void logStackTrace() {
                JSLogger.logStackTrace();
            }

            @Override
            public void setDebugMode(boolean debugMode) {
                JSLogger.setDebugMode(debugMode);
            }
        };
    }

    /**
     * Casts the working area content, so it is a page widget or null; it fails before `create`
     * because `workingArea` is unset.
     */
    public IPageWidget getActualWorkingAreaWidget() {
        return (IPageWidget) workingArea.getContent();
    }

    public int getWorkingAreaHeight() {
        if (workingArea == null) {
            return 500; // just some dummy value
        }
        return 500;
    }

    /**
     * Replaces the main working area content; used by the navigation accessor and by the ReqIF
     * wizards.
     */
    public void setWorkingAreaContent(IPageWidget content) {
        workingArea.setContent(content);
    }

    /**
     * The `Workbench` has no DOM of its own and renders nothing; its visible layout lives in
     * `portalBase`.
     */
    @Override
    public Element getJDOM() {
        return null;
    }

    @Override
    public void render(IHTMLJsBuilder builder) {

    }

    public InitData getInitData() {
        return initData;
    }

    /**
     * Shows a widget next to the main content; `createWorkitemImpl` uses it for the new work item
     * preview.
     */
    public void showWidgetInSecondWorkingArea(HTMLJsWidget widget) {
        workingArea.showWidgetInSecondArea(widget);
    }

    public void hideSecondWorkingArea() {
        workingArea.hideSecondArea();
    }

    /**
     * Forwards the cancel to the current page, but only if that page is a page widget.
     */
    public void workItemCreationCanceled() {
        if (workingArea.getContent() instanceof IPageWidget) {
            IPageWidget widget = (IPageWidget) workingArea.getContent();
            widget.workItemCreationCanceled();
        }
    }

    /**
     * Hides the preview area first, then tells the current page about the new item so it can
     * react.
     */
    public void workItemCreated(String projectId, String id, String title, String descriptionHtml) {
        hideSecondWorkingArea();
        if (workingArea.getContent() instanceof IPageWidget) {
            IPageWidget widget = (IPageWidget) workingArea.getContent();
            widget.workItemCreated(projectId, id, title, descriptionHtml);
        }
    }

    public static void createWorkitem(String title, String description, String hyperlinkHash) {
        getInstance().createWorkitemImpl(title, description, hyperlinkHash);
    }

    /**
     * Opens a preview in the second working area with the title, description and an optional
     * hyperlink prefilled, then starts creation in the current project.
     */
    public void createWorkitemImpl(String title, String description, String hyperlinkHash) {
        WorkItemPreview preview = new WorkItemPreview(false, true);
        showWidgetInSecondWorkingArea(preview);
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("title", title);
        String descriptionHtml = HTMLBuilder.escape2(description); // escape and hence keep also all whitespaces!!
        values.put("description", new JSText(descriptionHtml, true, false));
        // A hyperlink is added only for a non-empty hash. "page/x" becomes "/page/x", and the URI
        // becomes protocol, "//", host, the portal path and "#/page/x".
        if (hyperlinkHash != null && hyperlinkHash.length() > 0) {
            JSHyperlink jshyperlink = new JSHyperlink();
            jshyperlink.setAdded(true);
            if (!hyperlinkHash.startsWith("/")) {
                hyperlinkHash = "/" + hyperlinkHash;
            }
            jshyperlink.uri = Window.Location.getProtocol() + "//" + Window.Location.getHost() + "/cydevia/#" + hyperlinkHash;
            values.put(KEY_HYPERLINK_FROM_WIKI, jshyperlink);
        }
        // The project comes from the current navigation scope; outside a project scope this may be
        // null.
        String projectId = NavigationControler.getInstance().getCurrentContext().getScope().getProjectId();
        preview.createWorkItem(projectId, null, values, true);
    }

    /**
     * The public test run entry points all funnel into `createTestRunWithTitleImpl`. This one
     * passes the id, the title variant adds a title, and the query variant passes only a template
     * query.
     */
    public static void createTestRun(String projectId, String templateId, String id) {
        getInstance().createTestRun2(projectId, templateId, id, null);
    }

    public static void createTestRunWithTitle(String projectId, String templateId, String id, String title) {
        getInstance().createTestRunWithTitleImpl(projectId, templateId, id, title, null);
    }

    public static void createTestRunWithQuery(String projectId, String templateQuery) {
        getInstance().createTestRun2(projectId, null, null, templateQuery);
    }

    private void createTestRun2(String projectId, String templateId, String id, String templateQuery) {
        createTestRunWithTitleImpl(projectId, templateId, id, null, templateQuery);
    }

    /**
     * Replaces any earlier test run dialog; the page is built with a project scope for the given
     * project.
     */
    private void createTestRunWithTitleImpl(String projectId, String templateId, String id, String title, String templateQuery) {
        if (createTestRunDialog != null) {
            topWin.unRegisterChild(createTestRunDialog);
        }

        CreateTestRunDialogPage page = new CreateTestRunDialogPage(new ProjectScope(projectId), templateId, false, false, id, title,
                templateQuery, new CreateTestRunDialogPage.TestRunCallback() {
            @Override
            public void finished(String uri) {
                String id = JSTestRun.getIDFromSubteraURI(uri);
                String projectId = JSTestRun.getProjectIdFromSubteraURI(uri);
                EasyURL url = PortalService.getPortal().createTestRunUrl(projectId, id, null);
                NavigationControler.getInstance().navigate(url.getAnchorPart());
            }

            @Override
            public void canceled() {
            }
        });
        createTestRunDialog = new CreateTestRunDialog(page);
        topWin.registerChild(createTestRunDialog);
        createTestRunDialog.show();
    }

    /**
     * Both convenience overloads read the project from the current scope; the one-argument form
     * passes `documentTitle` as false.
     */
    public static void exportModules() {
        exportModules(null);
    }

    public static void exportModules(String spaceId) {
        String projectId = NavigationControler.getInstance().getCurrentContext().getScope().getProjectId();
        getInstance().exportModules2(projectId, spaceId, false);
    }

    public static void exportModules(String spaceId, boolean documentTitle) {
        String projectId = NavigationControler.getInstance().getCurrentContext().getScope().getProjectId();
        getInstance().exportModules2(projectId, spaceId, documentTitle);
    }

    /**
     * Opens the export dialog only if the user may read modules in the project and space. The
     * dialog itself receives only the `documentTitle` flag.
     */
    private void exportModules2(@Nullable final String projectId, final String spaceId, final boolean documentTitle) {
        ifUserCan(ModuleOperation.READ, projectId, spaceId, new Runnable() {
            @Override
            public void run() {
                if (exportModulesDialog != null) {
                    topWin.unRegisterChild(exportModulesDialog);
                }
                exportModulesDialog = new ExportModulesDialog(documentTitle, null);
                topWin.registerChild(exportModulesDialog);
                exportModulesDialog.show();
            }
        });
    }

    /**
     * `importModules` uses the current scope's project, while `importDocument` takes the project
     * explicitly; both require CREATE permission.
     */
    public static void importModules() {
        importModules(null);
    }

    public static void importModules(String spaceId) {
        getInstance().importModules2(spaceId);
    }

    public static void importDocument(String spaceId, String projectId) {
        getInstance().importDocument2(spaceId, projectId);
    }

    private void importModules2(final String spaceId) {
        final String projectId = NavigationControler.getInstance().getCurrentContext().getScope().getProjectId();
        ifUserCan(ModuleOperation.CREATE, projectId, spaceId, new Runnable() {
            @Override
            public void run() {
                if (importModulesDialog != null) {
                    topWin.unRegisterChild(importModulesDialog);
                }
                importModulesDialog = new WordImportDialog();
                topWin.registerChild(importModulesDialog);
                importModulesDialog.show();
            }
        });
    }

    private void importDocument2(final String spaceId, final String projectId) {
        ifUserCan(ModuleOperation.CREATE, projectId, spaceId, new Runnable() {
            @Override
            public void run() {
                // Navigates to the target space first, so the import dialog opens on top of that
                // space's page.
                NavigationControler.getInstance().navigate(PortalService.getPortal().createSpaceUrlHash(projectId, spaceId, null));
                if (importModulesDialog != null) {
                    topWin.unRegisterChild(importModulesDialog);
                }
                importModulesDialog = new WordImportDialog();
                topWin.registerChild(importModulesDialog);
                importModulesDialog.show();
            }
        });
    }

    public static void createProject(boolean markMode, boolean selectAfterCreation) {
        instance.createProject(markMode, selectAfterCreation, null);
    }

    /**
     * Fetches the wizard data from the server and opens the wizard only after the reply; the
     * service proxy is created on each call.
     */
    public void createProject(final boolean markMode, final boolean selectAfterCreation, final IJSCallback callback) {
        ProjectsDataServiceAsync service = CydeviaRPCRB.setTo(GWT.<ProjectsDataService> create(ProjectsDataService.class));
        service.getNewProjectWizardData(null, markMode, new RPCRegisteredCallback<JSNewProjectWizardData>() {
            @Override
            public void callback(JSNewProjectWizardData data) {
                projectWizardDataLoaed(data, markMode, selectAfterCreation, callback);
            }
        });

    }

    /**
     * Replaces any earlier wizard. On completion the wizard calls `projectCreated` with the
     * selection flag; the dialog is sized 870 by 550.
     */
    private void projectWizardDataLoaed(JSNewProjectWizardData data, boolean markMode, final boolean selectAfterCreation,
            final IJSCallback callback) {
        if (wizardDialog != null) {
            topWin.unRegisterChild(wizardDialog);
        }
        wizard = new NewProjectWizard(data, markMode, new IJSCallback() {
            @Override
            public void callBack() {
                Workbench.this.projectCreated(selectAfterCreation, callback);
            }
        });
        wizardDialog = new WizardContainerDialog(wizard, "width:150px;");
        topWin.registerChild(wizardDialog);
        wizardDialog.setWidth(870);
        wizardDialog.setHeight(550);
        wizardDialog.show();
    }

    @Deprecated
    public static void handleWikiPrint(String url) {
        getInstance().handleWikiPrintImpl(url);
    }

    public static void exportWikiPDF(String url, String revision, String queryString) {
        getInstance().exportWikiPDF2(url, revision, queryString);
    }

    /**
     * Opens a new PDF export dialog for the page URL, revision and query on each call.
     */
    private void exportWikiPDF2(String url, String revision, String queryString) {
        PDFDialog dialog = new PDFDialog(url, revision, queryString);
        topWin.registerChild(dialog);
        dialog.show();
    }

    /**
     * The redirect flag arrives as a string. `Boolean.valueOf` yields true only for "true" in any
     * letter case, and false for anything else, null included.
     */
    public static void changeWikiTitle(@Nullable String space, @NotNull String name, @NotNull String redirect) {
        Boolean doRedirect = Boolean.valueOf(redirect);
        getInstance().changeWikiTitleImpl(space, name, doRedirect);
    }

    /**
     * The dialog runs the callback after the title change; the context is captured now, so the
     * target URL uses the context of the moment the dialog opened.
     */
    public void changeWikiTitleImpl(@Nullable final String space, @NotNull final String name, final boolean redirect) {
        final PortalSiteContext context = NavigationControler.getInstance().getCurrentContext();
        String projectId = context.getScope().getProjectId();
        final ChangeWikiTitleDialog dialog = new ChangeWikiTitleDialog(ClientUiContext.getInstance(),
                new ChangeWikiTitleDialog.ChangeWikiTitleDialogData(projectId, space, name), new Runnable() {
            @Override
            public void run() {
                refreshNavigationAndNavigate(space, name, context);
            }

            private void refreshNavigationAndNavigate(@Nullable String space, @NotNull String name, @NotNull PortalSiteContext context) {
                String urlHash = null;
                // With redirect, the target is the page path built from the given space and name;
                // without it, the current hash is navigated again so the page reloads.
                if (redirect) {
                    String path = WikiNavigationHelper.getWikiPagePath(space, name);
                    urlHash = PortalService.getPortal().createUrlHash(context, path, null);
                } else {
                    urlHash = NavigationControler.getInstance().getUrlHash();
                }
                // The navigator's wiki list is refreshed before navigation, so it shows the new
                // title.
                Navigator.getInstance().refreshWikiPages();
                NavigationControler.getInstance().navigate(urlHash, false, true);
            }
        });
        dialog.show(null);
    }

    public static void search(String query, String spaceId, String type) {
        getInstance().searchImpl(query, spaceId, type);
    }

    /**
     * Has an effect only when the current content is an HTML page widget; the URL is unescaped
     * before it replaces the frame URL.
     */
    public static void reloadPageWidget(String url) {
        if (getInstance().getActualWorkingAreaWidget() instanceof HTMLPageWidget) {
            HTMLPageWidget htmlWidget = (HTMLPageWidget) getInstance().getActualWorkingAreaWidget();
            htmlWidget.replaceUrl(JSContext.unescape(url));
        }
    }

    public static void browserPageLoaded(String page, String path, String parameters) {
        // Publishes a "browser_page_loaded" message whose payload is the page, path and parameters
        // as a three-element array.
        JSClientMessageHandler.getInstance().publish("browser_page_loaded", new String[] { page, path, parameters });
    }

    /**
     * Builds the search URL in the current project and baseline. `LinkedHashMap` keeps the
     * parameter order space, query, type, and null arguments are left out.
     */
    public void searchImpl(String query, String spaceId, String type) {
        PortalSiteContext context = NavigationControler.getInstance().getCurrentContext();
        String projectId = context.getScope().getProjectId();
        LinkedHashMap<String, String> parameters = new LinkedHashMap<String, String>();
        if (spaceId != null) {
            // Keeps only the last path segment: "modules/Space" becomes "Space". A value without a
            // slash stays whole, because `lastIndexOf` returns -1 and the substring starts at 0.
            parameters.put("space", spaceId.substring(spaceId.lastIndexOf("/") + 1));
        }
        if (query != null) {
            parameters.put("query", query);
        }
        if (type != null) {
            parameters.put("type", type);
        }
        NavigationControler.getInstance().navigate(
                PortalService.getPortal().createSiteSearchUrlHash(projectId, context.getBaseline(), parameters));
    }

    @Deprecated
    public void handleWikiPrintImpl(String url) {
        // Print dialog for a plain URL string; the false flag is passed as given to `PrintDialog`.
        PrintDialog dialog = new PrintDialog(ClientUiContext.getInstance(), url, false);
        dialog.show(null);
    }

    public void handleWikiPrintImpl(EasyURL url) {
        PrintDialog dialog = new PrintDialog(ClientUiContext.getInstance(), url);
        dialog.show(null);
    }

    /**
     * Builds a rich page reference from the project, space path and name, pins the revision, and
     * opens the print dialog with an empty parameter map.
     */
    public static void printRichPage(@Nullable String projectId, 
        @Nullable String spacePath, @NotNull String pageName, @Nullable String revision) {
        RichPageReference reference = RichPageReference.fromSpaceRelativePath(new SpaceReference(projectId, spacePath), pageName).getWithRevision(revision);
        RpePrintModel printModel = new RpePrintModel(reference, new StrictMapImpl<String, String>());
        RichTextPrintDialog dialog = new RichTextPrintDialog(printModel, ClientUiContext.getInstance());
        dialog.show();
    }

    /**
     * Like `printRichPage`, but for a document, with default renderer parameters.
     */
    public static void printDocument(@Nullable String projectId, 
        @Nullable String spacePath, @NotNull String pageName, @Nullable String revision) {
        DocumentReference reference = DocumentReference.fromSpaceRelativePath(new SpaceReference(projectId, spacePath), pageName).getWithRevision(revision);
        DlePrintModel printModel = new DlePrintModel(reference, new DocumentRendererParameters());
        RichTextPrintDialog dialog = new RichTextPrintDialog(printModel, ClientUiContext.getInstance());
        dialog.show();
    }
    
    /**
     * Clears the cached project tree so the selector loads the new project. It navigates to the
     * new project only when asked to, using the id from the latest wizard.
     */
    public void projectCreated(boolean selectAfterCreation, IJSCallback callback) {
        ProjectSelectorPage.cachedProjectTree = null;
        if (selectAfterCreation) {
            NavigationControler.getInstance().navigateToScope(new ProjectScope(wizard.getCreatedProjectId()));
        }
    }

    /**
     * The boolean results of the `createModule` overloads are false only when no project id can be
     * found. True means the permission check started, not that a module was created.
     */
    public static boolean createModule(@Nullable String projectId, @NotNull String spaceId,
        @Nullable String documentName, String title) {
        return getInstance().createModule2(projectId, spaceId, documentName, title);
    }

    public static boolean createModule(String projectId, String spaceId, String title) {
        return getInstance().createModule2(projectId, spaceId, null, title);
    }

    public static boolean createModule(String projectId, String spaceId) {
        return getInstance().createModule2(projectId, spaceId);
    }

    public static void createNewArtifact(String projectId, String spaceId, boolean methodology,
            boolean tracker, boolean document, boolean richPage, boolean wiki, boolean workspace,
            boolean requirement, boolean planning) {
        // All flags are passed in order into the dialog configuration, which decides which
        // artifact kinds the dialog offers.
        NewArtifactDialogConfiguration configuration = new NewArtifactDialogConfiguration(
                projectId, spaceId, methodology, tracker, document, richPage, wiki, workspace, requirement, planning);
        new NewArtifactDialog(UiContextFactory.getInstance(), configuration).show();
    }

    /**
     * Note the argument order, space first, then project; the result of `createModule2` is
     * discarded.
     */
    public static void createDocument(String spaceId, String projectId) {
        getInstance().createModule2(projectId, spaceId);
    }

    public static boolean createWikiPage(String projectId, String spaceId) {
        return createWikiPage(projectId, spaceId, null);
    }

    /**
     * Always returns true; the dialog opens only after the server lists the available spaces.
     */
    public static boolean createWikiPage(String projectId, String spaceId, @Nullable String pageName) {
        getInstance().createWikiPage2(projectId, spaceId, pageName);
        return true;
    }

    public static void createWikiPageTemplate(String projectId, String spaceId, String templateProject, String templateSpace, String templateQuery, String templateId, String prefix) {
        getInstance().createWikiPageTemplate2(projectId, spaceId, templateProject, templateSpace, templateQuery, templateId, prefix);
    }

    /**
     * A null project id lists spaces for the whole project group; otherwise for that project. The
     * template search and the dialog follow in `createWikiPageTemplate3`.
     */
    private void createWikiPageTemplate2(final String projectId, final String spaceId, final String templateProject, final String templateSpace, final String templateQuery, final String templateId, final String prefix) {
        if (newPage != null) {
            topWin.unRegisterChild(newPage);
        }
        IScope scope = null;
        if (projectId == null) {
            scope = new ProjectGroupScope();
        } else {
            scope = new ProjectScope(projectId);
        }
        wikiService.getAvailableSpaces(scope,
                new RPCRegisteredCallback<ArrayList<SharedModelEntityItem<SpaceReference>>>() {
                    @Override
                    public void callback(ArrayList<SharedModelEntityItem<SpaceReference>> result) {
                        createWikiPageTemplate3(projectId, spaceId, result, templateProject, templateSpace, templateQuery, templateId, prefix);
                    }
                });
    }

    /**
     * Searches wiki pages in the template project, or across the project group when none is given,
     * limited to the template space and query.
     */
    private void createWikiPageTemplate3(final String projectId, final String spaceId, final List<SharedModelEntityItem<SpaceReference>> spaces, final String templateProject, final String templateSpace, final String templateQuery, final String templateId, final String prefix) {
        SearchData input = new SearchData();
        if (templateProject == null) {
            input.scope = new ProjectGroupScope("");
        } else {
            input.scope = new ProjectScope(templateProject);
        }
        input.spaceId = templateSpace;
        input.query = templateQuery;
        input.moreWikiPages = true;

        portalService.doSearch(input, new RPCRegisteredCallback<SearchData>() {
            @Override
            public void callback(SearchData result) {
                List<WikiIndexDataNode> templatePages = result.wikiPages;
                // Template page ids are collected and sorted alphabetically before they reach the
                // dialog.
                List<String> templates = new ArrayList<String>(templatePages.size());
                for (WikiIndexDataNode wikiIndexDataNode : templatePages) {
                    templates.add(wikiIndexDataNode.id);
                }
                Collections.sort(templates);
                // The prefix is converted to an ASCII id under the document invalid-character
                // rules. The dialog gets both the converted and the original prefix and opens only
                // after the conversion callback.
                AsciiConverterUtils.convertToAsciiId(prefix, InvalidChars.DOCUMENT, ClientUiContext.getInstance(), new ICallback<String>(){
                    @Override
                    public void callback(String convertedPrefix) {
                        newPage = new Dialog<NewWikiDialogPage>(new NewWikiDialogPage(projectId, spaceId, null, spaces, templateProject, templateSpace, templates, templateId, convertedPrefix, prefix),
                                Localization.getString("form.documentsAndWiki.button.newPage"), true);
                        newPage.setWidth(350);
                        newPage.setHeight(310);
                        topWin.registerChild(newPage);
                        newPage.show();
                    }});
            }
        });
    }

    /**
     * The spaces offered come from the current navigation scope, not from the `projectId`
     * argument.
     */
    private void createWikiPage2(final String projectId, final String spaceId, final @Nullable String pageName) {
        if (newPage != null) {
            topWin.unRegisterChild(newPage);
        }
        IScope scope = NavigationControler.getInstance().getCurrentContext().getScope(); 
        wikiService.getAvailableSpaces(scope,
                new RPCRegisteredCallback<ArrayList<SharedModelEntityItem<SpaceReference>>>() {
                    @Override
                    public void callback(ArrayList<SharedModelEntityItem<SpaceReference>> result) {
                        createWikiPage3(projectId, spaceId, pageName, result);
                    }
                });
    }

    private void createWikiPage3(final String projectId, final String spaceId, final @Nullable String pageName, 
            final ArrayList<SharedModelEntityItem<SpaceReference>> spaces) {
        // Blank new wiki page dialog sized 400 by 290; its page receives the project, space,
        // optional name and the available spaces.
        newPage = new Dialog<NewWikiDialogPage>(new NewWikiDialogPage(projectId, spaceId, pageName, spaces), 
                Localization.getString("dialog.createNewArtifact.createBlankWikiPage.title"), true);
        newPage.setWidth(400);
        newPage.setHeight(290);
        topWin.registerChild(newPage);
        newPage.show();
    }

    public static boolean createSpace(@Nullable String projectId) {
        return createSpace(projectId, null);
    }

    /**
     * Always returns true; any earlier new-space dialog is replaced.
     */
    public static boolean createSpace(@Nullable String projectId, @Nullable String spaceId) {
        getInstance().createSpace2(projectId, spaceId);
        return true;
    }

    private void createSpace2(@Nullable String projectId, @Nullable String spaceId) {
        if (newSpaceDialog != null) {
            topWin.unRegisterChild(newSpaceDialog);
        }
        newSpaceDialog = new Dialog<CreateSpaceDialogPage>(new CreateSpaceDialogPage(projectId, spaceId), Localization.getString("dialog.newSpace"), true);
        newSpaceDialog.setWidth(350);
        newSpaceDialog.setHeight(240);
        topWin.registerChild(newSpaceDialog);
        newSpaceDialog.show();
    }

    /**
     * Uses the current baseline when a context exists, builds the wiki index URL for the project
     * and space, and navigates to it. Always returns true.
     */
    public static boolean showIndexPage(String projectId, String spaceId) {
        PortalSiteContext context = NavigationControler.getInstance().getCurrentContext();
        String baseline = context != null ? context.getBaseline() : null;
        String urlHash = WikiNavigationHelper.createIndexUrlHash(projectId, spaceId, baseline);
        NavigationControler.getInstance().navigate(urlHash);
        return true;
    }

    /**
     * Asks the modules service whether the operation is allowed in the project's modules area and
     * space. `then` runs only on a true reply; otherwise the user sees an alert. It runs inside
     * the RPC callback, so callers return before any dialog opens.
     */
    private void ifUserCan(ModuleOperation moduleOperation, @Nullable String projectId,
        String spaceId, final Runnable then) {
        IScope scope = new DSPathScope(projectId, "modules", true, false);
        ModulesDataServiceAsync service = CydeviaRPCRB.setTo(GWT.<ModulesDataService> create(ModulesDataService.class));
        service.moduleOperationPermitted(moduleOperation, scope, spaceId,
                new RPCRegisteredCallback<Boolean>() {
                    @Override
                    public void callback(Boolean result) {
                        if (result) {
                            then.run();
                        } else {
                            JSSharedUtil.alert(Localization.getString("security.cannotShowPage"));
                        }
                    }
                });
    }

    private boolean createModule2(final String projectId, final String spaceId) {
        return createModule2(projectId, spaceId, null, null);
    }

    /**
     * Falls back to the current scope's project when none is given. With no project at all it
     * returns false and opens nothing.
     */
    private boolean createModule2(@Nullable String projectId, @Nullable String spaceId, @Nullable String documentName, @Nullable String title) {
        if (createModuleDialog != null) {
            topWin.unRegisterChild(createModuleDialog);
        }
        if (projectId == null) {
            projectId = NavigationControler.getInstance().getCurrentContext().getScope().getProjectId();
        }
        if (projectId == null) {
            return false;
        }
        final String fProjectId = projectId;
        ifUserCan(ModuleOperation.CREATE, projectId, spaceId, new Runnable() {
            @Override
            public void run() {
                final IScope scope = new DSPathScope(fProjectId, "modules", true, false);
                // The last boolean tells the dialog whether a space was preselected.
                createModuleDialog = new CreateModuleDialog(fProjectId, spaceId, documentName, spaceId != null,
                        new CreateModuleDialog.IModuleDialogConfirmedCallback() {
                            @Override
                            public void dialogConfirmed(CreateModuleDialog.ModuleDetails moduleDetails) {
                                // On confirm the dialog is closed and unregistered before the
                                // server call. The current context is read at confirm time, not
                                // when the dialog opened.
                                createModuleDialog.close();
                                topWin.unRegisterChild(createModuleDialog);
                                createModule3(scope, NavigationControler.getInstance()
                                        .getCurrentContext(), moduleDetails);
                            }
                        }, title);
                topWin.registerChild(createModuleDialog);
                createModuleDialog.show();
            }
        });
        return true;
    }

    private void createModule3(IScope scope, PortalSiteContext portalSiteContext,
            final CreateModuleDialog.ModuleDetails moduleDetails) {
        // After the server creates the module, the wiki list is refreshed, the space title from
        // the dialog is set on the returned page, and the browser navigates there.
        ModulesDataServiceAsync service = CydeviaRPCRB.setTo(GWT.<ModulesDataService> create(ModulesDataService.class));
        service.createModule(scope, portalSiteContext, moduleDetails, new RPCRegisteredCallback<IPage>() {
            @Override
            public void callback(IPage page) {
                Navigator.getInstance().refreshWikiPages();
                page.setSpaceTitle(moduleDetails.spaceTitle);
                NavigationControler.getInstance().navigate(page);
            }
        });
    }

    /**
     * These test run and plan entry points do no work themselves; each publishes a named message
     * through the client message handler for whichever listener acts on it.
     */
    public static void removeTestRun(String projectAndId) {
        JSClientMessageHandler.getInstance().publish("remove_testrun", projectAndId);
    }

    public static void showTestRunRecords(String projectAndId) {
        JSClientMessageHandler.getInstance().publish("show_testrun_records", projectAndId);
    }

    public static void saveTestRunAsTemplate(String projectAndId) {
        JSClientMessageHandler.getInstance().publish("save_as_template", projectAndId);
    }

    public static void selectTestCases() {
        JSClientMessageHandler.getInstance().publish("select_test_cases", null);    
    }
    
    public static void showTestRunOverview(boolean refreshView) {
        JSClientMessageHandler.getInstance().publish("show_testrun_overview", refreshView);    
    }

    public static void showTestRunProperties(@Nullable String projectAndId, @Nullable String selection) {
        JSClientMessageHandler.getInstance().publish("show_testrun_properties", new TestRunPropertiesViewMessage(projectAndId, selection));    
    }

    public static void testRunRevisionChanged(String revision, String revision1, String revision2) {
        JSClientMessageHandler.getInstance().publish("testrun_revision_changed", new TestRunRevisionMessage(revision, revision1, revision2));    
    }

    public static void showPlanProperties(String projectAndId) {
        JSClientMessageHandler.getInstance().publish("show_plan_properties", projectAndId);
    }

    public static void removePlan(String planPath) {
        JSClientMessageHandler.getInstance().publish("remove_plan", planPath);
    }

    /**
     * A null parent path means no parent plan. A null or blank template path opens the template
     * selector; otherwise the plan dialog opens with that template and its label.
     */
    public static void createChildPlan(@NotNull String projectId, 
        @Nullable String parentPath, @Nullable String templatePath, @Nullable String templateLabel) {
        PlanReference parent = parentPath != null ? PlanReference.fromPath(parentPath) : null;
        if (templatePath == null || StringUtils.isEmptyTrimmed(templatePath)) {
            new CreatePlanSelectorDialog(ClientUiContext.getInstance(), projectId, false, null).setParent(parent).show();
        } else {
            new CreatePlanDialog(ClientUiContext.getInstance(), projectId, StringUtils.getNotNull(templateLabel), false, parent, null)
                .setTemplateReference(PlanReference.fromPath(templatePath)).show(null);
        }
    }

    /**
     * The event object is cast to a GWT event. When `shouldOpenNewWindow` returns null, nothing is
     * stored; on true or false, the test run path is saved at once as the current test run.
     */
    public static void updateTestRunUiData(@Nullable String testRunPath, @NotNull Object event) {
        com.google.gwt.user.client.Event eventObject = (com.google.gwt.user.client.Event) event;
        Boolean openInNewTab = JSUtil.shouldOpenNewWindow(eventObject, eventObject.getButton());
        if (openInNewTab == null) {
            return;
        }
        UICustomizationManager.setDataImmediately("currentTestRun", new CustomizationValueString(testRunPath), null);
    }

    /**
     * A null path is ignored. Otherwise it publishes a select message with the plan reference,
     * then asks for the planning sidebar with this plan's id.
     */
    public static void selectInPlanningSidebar(@Nullable String planPath) {
        if (planPath == null) {
            return;
        }
        PlanReference reference = PlanReference.fromPath(planPath);
        JSClientMessageHandler.getInstance().publish("selectPlanInPlanningSidebar", reference);
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("sidebar", "planning");
        parameters.put("plan", reference.id());
        JSClientMessageHandler.getInstance().publish("showSidebar", parameters);
    }

    /**
     * Module paths are relative to the modules area, so "Space/Mod" becomes the scope
     * "modules/Space/Mod".
     */
    public static void removeModule(String projectId, String modulePath) {
        getInstance().removeModule(
                new DSPathScope(projectId, "modules/" + modulePath, false, false));
    }

    /**
     * Fetches how many work items link to the module to pick the confirmation text; for example, 3
     * links gives the variant that names 3. Removal runs only if the user confirms.
     */
    public void removeModule(final IScope scope) {
        ModulesDataServiceAsync service = CydeviaRPCRB.setTo(GWT.<ModulesDataService> create(ModulesDataService.class));
        service.getLinkingWICount(scope, new RPCRegisteredCallback<Integer>() {
            @Override
            public void callback(Integer data) {
                String msg = Localization.getString("dialog.deleteDerivedModule.message.removeModuleQuestion");
                if (data > 0) {
                    msg = Localization.getString("dialog.deleteDerivedModule.message.removeModuleWithLinksQuestion", "" + data);
                }
                if (JSSharedUtil.confirm(msg, true)) {
                    removeModule2(scope);
                }
            }
        });
    }

    /**
     * Shows the shared progress window while the server removes the module. On a true reply the
     * module list and the working area are refreshed. Errors are shown in the progress window and
     * marked handled by returning true.
     */
    protected void removeModule2(IScope moduleScope) {
        if (progressWindow == null) {
            progressWindow = new ProgressWindow();
            topWin.registerChild(progressWindow);
        }
        progressWindow.startProgress();
        ModulesDataServiceAsync service = CydeviaRPCRB.setTo(GWT.<ModulesDataService> create(ModulesDataService.class));
        service.removeModule(moduleScope, new RPCRegisteredCallback<Boolean>() {
            @Override
            public void callback(Boolean data) {
                progressWindow.stopProgress("");
                if (data) {
                    Navigator.getInstance().refreshModules();
                    workingArea.refresh();
                }
            }

            @Override
            public boolean handleError(Throwable caught) {
                progressWindow.displayError(caught);
                return true;
            }
        });
    }

    public static void reuseModules(final String projectId, final JsArray<InputElement> inputs) {
        // `GWT.runAsync` loads the wizard code on demand; if loading fails, the error dialog
        // reports it.
        GWT.runAsync(new RunAsyncCallback() {
            @Override
            public void onFailure(Throwable reason) {
                JSErrorDialog.getInstance().handleError(reason, false);
            }

            @Override
            public void onSuccess() {
                List<ReuseModuleDetails> scopes = new ArrayList<ReuseModuleDetails>();
                // Collects only checked, non-null inputs, using each input's value as the module
                // path. A null array gives an empty preselection.
                if (inputs != null) {
                    for (int i = 0; i < inputs.length(); i++) {
                        InputElement input = inputs.get(i);
                        if (input != null && input.isChecked()) {
                            String module = input.getValue();
                            scopes.add(new ReuseModuleDetails(projectId, module, null));
                        }
                    }
                }
                getInstance().reuseModules(scopes, false);
            }
        });
    }

    /**
     * Replaces any earlier reuse wizard and opens a new one, sized 1000 by 600, with the given
     * preselected modules.
     */
    public void reuseModules(@NotNull List<ReuseModuleDetails> preselectedModules, boolean documents) {
        if (reuseModulesWizardDialog != null) {
            topWin.unRegisterChild(reuseModulesWizardDialog);
        }
        reuseModulesWizard = new ReuseModulesWizard(preselectedModules, documents);
        reuseModulesWizardDialog = new WizardContainerDialog(reuseModulesWizard, "width:150px;");
        topWin.registerChild(reuseModulesWizardDialog);
        reuseModulesWizardDialog.setWidth(1000);
        reuseModulesWizardDialog.setHeight(600);
        reuseModulesWizardDialog.show();
    }

    public static void duplicateModule(String projectId, String modulePath) {
        getInstance().duplicateModule(new ReuseModuleDetails(projectId, modulePath, null));
    }

    /**
     * Despite its name, it opens the reuse document dialog, not `duplicateModule`.
     */
    public static void duplicateDocument(String name, String spaceId, String projectId) {
        getInstance().reuseDocument(new ReuseModuleDetails(projectId, name, spaceId));
    }

    @Deprecated
    public void duplicateModule(ReuseModuleDetails module) {
        if (duplicateModuleDialog != null) {
            topWin.unRegisterChild(duplicateModuleDialog);
        }
        duplicateModuleDialog = new DuplicateModuleDialog(module,
                new ReuseModuleDetailsDelegate.IReuseModuleCallback() {
                    @Override
                    public void dialogConfirmed(IScope scope) {
                        duplicateModuleDialog.close();
                        String modulePath = scope.getDSPath();
                        // Strips the modules area prefix: "modules/A/B" becomes "A/B", which is
                        // what the module URL builder takes.
                        if (modulePath != null && modulePath.startsWith("modules/")) {
                            modulePath = modulePath.substring(("modules".length() + 1));
                        }
                        String urlHash = PortalService.getPortal().createModuleUrlHash(scope.getProjectId(), modulePath, null);
                        NavigationControler.getInstance().navigate(urlHash);
                    }
                });
        topWin.registerChild(duplicateModuleDialog);
        duplicateModuleDialog.show();
    }

    public void reuseDocument(ReuseModuleDetails module) {
        if (reuseDocumentDialog != null) {
            topWin.unRegisterChild(reuseDocumentDialog);
        }
        reuseDocumentDialog = new ReuseDocumentDialog(module,
                new ReuseDocumentDialogPage.IReuseDocumentCallback() {
                    @Override
                    public void dialogConfirmed(IScope scope) {
                        reuseDocumentDialog.close();
                        String dsPath = scope.getDSPath();
                        // The path is split at its first and last slash. For example,
                        // "modules/Space/Doc" gives space "Space" and name "Doc". A path with only
                        // one slash gives an empty space.
                        String documentSpace = dsPath.substring(dsPath.indexOf("/") + 1, Math.max(dsPath.indexOf("/") + 1, dsPath.lastIndexOf("/")));
                        // The document name is whatever follows the last slash, for example "Doc"
                        // in "modules/Space/Doc".
                        String documentName = dsPath.substring(dsPath.lastIndexOf("/") + 1);
                        String urlHash = PortalService.getPortal().createProjectWikiUrlHash(scope.getProjectId(), documentSpace, documentName, null, null);
                        // The wiki list is refreshed before navigating, so the reused document
                        // already appears in the navigator.
                        Navigator.getInstance().refreshWikiPages();
                        NavigationControler.getInstance().navigate(urlHash);
                    }
                });
        topWin.registerChild(reuseDocumentDialog);
        reuseDocumentDialog.show();
    }

    /**
     * The module and document variants differ only in the document flag passed on.
     */
    public static void updateDerivedModule(String projectId, String modulePath, String revision) {
        getInstance().updateDerivedModule2(projectId, modulePath, revision, false);
    }

    public static void updateDerivedDocument(String projectId, String modulePath, String revision) {
        getInstance().updateDerivedModule2(projectId, modulePath, revision, true);
    }

    /**
     * Without a revision, it fetches the allowed revision range and the auto-suspect default, then
     * lets the user pick. With a given revision, it updates at once with no progress window and
     * auto-suspect off.
     */
    private void updateDerivedModule2(String projectId, String modulePath, String revision, boolean document) {
        final DSPathScope scope = new DSPathScope(projectId, "modules/" + modulePath, false, false);
        final ModulesDataServiceAsync service = CydeviaRPCRB.setTo(GWT.<ModulesDataService> create(ModulesDataService.class));
        final WorkItemDataServiceAsync workItemService = CydeviaRPCRB.setTo(GWT.<WorkItemDataService> create(WorkItemDataService.class));
        if (revision == null) {
            service.getRevisionRange(scope, revision, new RPCRegisteredCallback<int[]>() {
                @Override
                public void callback(final int[] revisionRange) {
                    workItemService.isAutoSuspectOn(scope, new RPCRegisteredCallback<Boolean>() {
                        @Override
                        public void callback(Boolean autoSuspect) {
                            // A null auto-suspect reply counts as false.
                            updateDerivedModule3(document, scope, service, revisionRange, autoSuspect != null && autoSuspect);
                        }
                    });
                }
            });
        } else {
            updateDerivedModule4(scope, revision, document, false, false, service);
        }
    }

    private void updateDerivedModule3(boolean document,
            final DSPathScope scope, final ModulesDataServiceAsync service,
            int[] revisionRange, boolean autoSuspect) {
        // The message ends with a localized colon and two line breaks, so the revision field
        // appears below it.
        String message = "";
        if (document) {
            message = Localization.getString("dialog.updateDerivedDocument.message");
        } else {
            message = Localization.getString("dialog.updateDerivedModule.message");
        }
        message += Localization.getString("definition.colon") + "<br><br>";

        String title = (document)
                ? Localization.getString("dialog.updateDerivedDocument.title")
                        : Localization.getString("dialog.updateDerivedModule.title");

                // `revisionRange[0]` and `revisionRange[1]` become the inclusive lower and upper
                // bounds of the picker.
                UpdateDerivedDocumentDialog dialog = new UpdateDerivedDocumentDialog(topWin, title, message,
                        new JSSelectRevisionDialog.Callback() {
                            @Override
                            public void revisionSelected(String r, JSSelectRevisionDialog dialog) {
                                // A revision picked in the dialog is applied with a progress
                                // window and the checkbox's auto-suspect state.
                                updateDerivedModule4(scope, r, document, true, ((UpdateDerivedDocumentDialog) dialog).isAutoSuspect(), service);
                            }
                        }, revisionRange[0], revisionRange[1], autoSuspect);
                dialog.setHeight(280);
                dialog.setWidth(520);
                dialog.show();
    }

    private void updateDerivedModule4(final IScope scope, final String revision,
            final boolean document, final boolean showProgress, final boolean autoSuspect,
            final ModulesDataServiceAsync service) {
        // A progress window exists only when `showProgress` is true; every use below checks the
        // flag first, because otherwise `progress` is null.
        final ProgressWindow progress = showProgress
                ? new ProgressWindow()
                        : null;
                if (showProgress) {
                    topWin.registerChild(progress);
                    progress.startProgress();
                }
                if (document) {
                    updateDerivedDocument(scope, revision, showProgress, autoSuspect, service, progress);
                } else {
                    // For modules, the server is asked whether the update needs a conversion to a
                    // document first; if not, the update runs directly.
                    service.isConversionRequiredForUpdate(scope, revision, new RPCRegisteredCallback<Boolean>() {
                        @Override
                        public void callback(Boolean result) {
                            if (result) {
                                // conversion is required, so show the convert dialog first
                                if (showProgress) {
                                    // Progress stops while the conversion dialog waits for the
                                    // user, then restarts.
                                    progress.stopProgress(null);
                                }
                                convertToDocument(scope, new RPCCallback<JSConversionResult>() {
                                    @Override
                                    public void callback(final JSConversionResult result) {
                                        // Navigation to the created page and the module refresh
                                        // happen only in the progress flow.
                                        if (showProgress) {
                                            progress.stopProgress(Localization.getString("dialog.updateDerivedDocument.label.convertedAndUpdated"));
                                            NavigationControler.getInstance().navigate(result.getCreatedPage());
                                            Navigator.getInstance().refreshModules();
                                        }
                                    }
                                }, true, autoSuspect, revision);
                                if (showProgress) {
                                    progress.startProgress();
                                }
                            } else {
                                updateDerivedDocument(scope, revision, showProgress, autoSuspect, service, progress);
                            }
                        }

                        @Override
                        public boolean handleError(Throwable error) {
                            // With a progress window, the error is shown there and reported
                            // handled; otherwise the default RPC error handling applies.
                            if (showProgress) {
                                progress.displayError(error);
                                return true;
                            }
                            return super.handleError(error);
                        }
                    });
                }
    }

    public static void editModuleProperties(String projectId, String modulePath) {
        getInstance().editModuleProperties(
                new DSPathScope(projectId, "modules/" + modulePath, false, false));
    }

    /**
     * Replaces any earlier edit dialog; on completion it closes the dialog and refreshes the
     * working area.
     */
    public void editModuleProperties(IScope moduleScope) {
        if (editModuleDialog != null) {
            topWin.unRegisterChild(editModuleDialog);
        }
        editModuleDialog = new EditModuleDialog(moduleScope, new IJSCallback() {
            @Override
            public void callBack() {
                editModuleDialog.close();
                workingArea.refresh();
            }
        });
        topWin.registerChild(editModuleDialog);
        editModuleDialog.show();
    }

    /**
     * False when the working area is not built yet or its content is not a page widget; otherwise
     * the page reports whether it shows a login.
     */
    protected boolean isLoginDisplayedInWA() {
        if (workingArea != null) {
            IHTMLJsWidget content = workingArea.getContent();
            if (content instanceof IPageWidget) {
                IPageWidget pageWidget = (IPageWidget) content;
                return pageWidget.isLoginDisplayedInside();
            }
        }
        return false;
    }

    public void createShortcut() {
        workingArea.createShortcut();
    }

    public void refreshWikiPages() {
        Navigator.getInstance().refreshWikiPages();
    }

    public static void convertToDocument(String projectId, String moduleId) {
        IScope scope = new DSPathScope(projectId, "modules/" + moduleId, false, false);
        getInstance().convertToDocument(scope);
    }

    /**
     * The default callback navigates to the created page and refreshes the module list; no derived
     * update and no auto-suspect.
     */
    private void convertToDocument(IScope scope) {
        RPCCallback<JSConversionResult> callback = new RPCCallback<JSConversionResult>() {
            @Override
            public void callback(final JSConversionResult result) {
                NavigationControler.getInstance().navigate(result.getCreatedPage());
                Navigator.getInstance().refreshModules();
            }
        };
        convertToDocument(scope, callback, false, false, null);
    }

    /**
     * Public form used by the derived update flow to pass the update flag, auto-suspect state and
     * revision through to the conversion dialog.
     */
    public void convertToDocument(IScope scope, RPCCallback<JSConversionResult> callback,
            boolean updateDerived, boolean autoSuspect, String updateRevision) {
        if (convertToDocumentDialog != null) {
            topWin.unRegisterChild(convertToDocumentDialog);
        }
        convertToDocumentDialog = new ConvertToDocumentDialog(scope, callback, updateDerived, autoSuspect, updateRevision);
        topWin.registerChild(convertToDocumentDialog);
        convertToDocumentDialog.show();
    }

    /**
     * Goes straight to the top-level window, so it works without `create` having run.
     */
    public static void registerWorkbenchChild(IHTMLJsWidget widget) {
        JWindow.getTopLevelWindow().registerChild(widget);
    }

    private void updateDerivedDocument(IScope scope, String revision,
            final boolean showProgress, boolean autoSuspect,
            final ModulesDataServiceAsync service, final ProgressWindow progress) {
        // On success the progress is stopped and the whole browser page reloads, so the updated
        // module is loaded fresh.
        service.updateDerivedModule(scope, revision, autoSuspect, new RPCRegisteredCallback<Void>() {
            @Override
            public void callback(Void data) {
                if (showProgress) {
                    progress.stopProgress(Localization.getString("definition.updated"));
                }
                Window.Location.reload();
            }

            @Override
            public boolean handleError(Throwable error) {
                if (showProgress) {
                    progress.displayError(error);
                    return true;
                }
                return super.handleError(error);
            }
        });
    }
    
    /**
     * Thin delegate: the Excel export executor receives all arguments unchanged.
     */
    public static void exportTests(@NotNull String projectId, @NotNull String testRunId,
            @NotNull String query, @Nullable String sort, @Nullable String documentSpaceAndName,
            @Nullable String template, @NotNull String fileName) {
        ExcelTestsExecutor.exportTests(projectId, testRunId, query, sort, documentSpaceAndName,
                template, fileName);
    }

    public static void importTestResults(String projectId, String testRunId, String templateDefectId) {
        ExcelTestsExecutor.importTestResults(projectId, testRunId, templateDefectId);
    }

    /**
     * The limits arrive as strings and are passed on unchanged to the importer.
     */
    public static void importAutomatedTestResults(String projectAndtestRunId, String templateDefectId, String templateTestCaseId,
                                                  String maxCreatedDefects, String maxCreatedDefectsPercent) {
        AutomatedTestsImport.startImportAutomatedTestResults(projectAndtestRunId, templateDefectId, templateTestCaseId, maxCreatedDefects, maxCreatedDefectsPercent);
    }

    /**
     * Opens the ReqIF import dialog with the space hint.
     */
    public static void importReqIfDocument(@NotNull String spaceHint) {
        ImportReqIFDocumentDialog dialog = new ImportReqIFDocumentDialog(ClientUiContext.getInstance(), spaceHint);
        dialog.show();
    }

    public static void importReqIfDocumentSelectTarget(@NotNull String spaceHint, @NotNull String reqIfFile) {
        getInstance().importReqIfDocumentSelectTargetImpl(spaceHint, reqIfFile);
    }

    /**
     * Saves the current working area content and shows the import wizard in its place. When the
     * wizard calls back, the saved content is restored.
     */
    public void importReqIfDocumentSelectTargetImpl(@NotNull String spaceHint, @NotNull String reqIfFile) {
        final IHTMLJsWidget oldContent = workingArea.getContent();
        FullscreenWizard wizard = ReqIfFullscreenWizard.importWizard(spaceHint, reqIfFile, new ICallback<FullscreenWizard>() {
            @Override
            public void callback(FullscreenWizard wizard) {
                workingArea.setContent(oldContent);
            }
        });
        setWorkingAreaContent(wizard);
    }

    public static void exportReqIf(@NotNull String space, @NotNull String document, @NotNull String documentTitle) {
        // Whether the dialog offers the RIF 1.1a format comes from init data, so `create` must
        // have run.
        ExportReqIFDialog dialog = new ExportReqIFDialog(
                ClientUiContext.getInstance(), space, document, documentTitle, getInstance().getInitData().canUseRif11a);
        dialog.show(null);
    }

    public static void exportReqIfTo(@NotNull String projectId, @NotNull String space, @NotNull String document,
            @NotNull String documentTitle, @NotNull String packageFile, @NotNull 
            String reqifFile, @Nullable String specificationId) {
        // Packs the package file, ReqIF file and optional specification id into one configuration
        // for the export wizard.
        getInstance().exportReqIfDocument(projectId, space, document, documentTitle, 
            new ReqIfConfigurationData(packageFile, reqifFile, specificationId));
    }

    /**
     * Like the import wizard, it replaces the working area content and restores the saved content
     * when the wizard calls back.
     */
    public void exportReqIfDocument(@NotNull String projectId, @NotNull String space,
            @NotNull String document, @NotNull String documentTitle, @NotNull ReqIfConfigurationData reqifConfiguration) {
        final IHTMLJsWidget oldContent = workingArea.getContent();
        FullscreenWizard wizard = ReqIfFullscreenWizard.exportWizard(
            projectId, space, document, documentTitle, reqifConfiguration, new ICallback<FullscreenWizard>() {
                @Override
                public void callback(FullscreenWizard wizard) {
                    workingArea.setContent(oldContent);
                }
            });
        setWorkingAreaContent(wizard);
    }

    /**
     * Multi-document variant: the map of documents goes to the export wizard; the previous content
     * is restored on callback.
     */
    public void exportReqIfDocument(@NotNull String projectId, @NotNull String space,
            @NotNull Map<String, String> documents) {
        final IHTMLJsWidget oldContent = workingArea.getContent();
        FullscreenWizard wizard = ReqIfFullscreenWizard.exportWizard(
            projectId, space, documents, new ICallback<FullscreenWizard>() {
                @Override
                public void callback(FullscreenWizard wizard) {
                    workingArea.setContent(oldContent);
                }
            });
        setWorkingAreaContent(wizard);
    }

    /**
     * Opens the dialog that converts a plan's wiki content to a rich page; the template flag is
     * passed through.
     */
    public static void switchPlanWikiToRP(@NotNull String planId, @NotNull String projectId, boolean canUseReportFromTemplate) {
        ConvertPlanWikiToRichPageDialog dialog = new ConvertPlanWikiToRichPageDialog(
                ClientUiContext.getInstance(), planId, projectId, canUseReportFromTemplate);
        dialog.show(null);
    }
    
    public static void switchTestRunWikiToRP(@NotNull String testRunId, @NotNull String projectId, boolean canUseReportFromTemplate) {
        ConvertTestRunWikiToRichPageDialog dialog = new ConvertTestRunWikiToRichPageDialog(
                ClientUiContext.getInstance(), testRunId, projectId, canUseReportFromTemplate);
        dialog.show(null);
    }

    /**
     * Converts the current user's home page; the user id comes from the client UI context.
     */
    public static void switchUserHomePageWikiToRP() {
        UiContext context = ClientUiContext.getInstance();
        ConvertUserHomePageWikiToRichPageDialog dialog = new ConvertUserHomePageWikiToRichPageDialog(
                context, ObjectUtils.notNull(context.currentUserId()));
        dialog.show(null);
    }

    /**
     * Opens the conversion dialog for the given space home page.
     */
    public static void switchSpaceHomePageWikiToRP(@NotNull String projectId, @NotNull String spaceId, @NotNull String pageName) {
        ConvertSpaceHomePageWikiToRichPageDialog dialog = new ConvertSpaceHomePageWikiToRichPageDialog(
                ClientUiContext.getInstance(), projectId, spaceId, pageName);
        dialog.show(null);
    }

    /**
     * Shows the signature text for the given user in a dialog.
     */
    public static void openSignatureDisplayDialog(@NotNull String userId, @NotNull String signatureText) {
        SignatureDisplayDialog dialog = new SignatureDisplayDialog(ClientUiContext.getInstance(), userId, signatureText);
        dialog.show();
    }

}
