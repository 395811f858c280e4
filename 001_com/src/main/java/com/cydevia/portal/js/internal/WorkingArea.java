/*
 * Main portal content area: a border-layout composite holding a split pane. The first part is an
 * overflow area with the current page widget, and the second is a side container that starts
 * hidden. Rendering, DOM access and visibility all go through the composite. After every page
 * display the browser title is rebuilt in three steps. A page-specific base comes first for work
 * item, plan and wiki pages, followed by each named ancestor and then the project, joined with " <
 * ". The class also opens a new-shortcut dialog once permissions arrive asynchronously. Before
 * second-area content is replaced or hidden, the widget already there is asked whether its changes
 * may be discarded.
 */
package com.cydevia.portal.js.internal;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.cydevia.alm.ui.client.navigation.PortalDataService;
import com.cydevia.alm.ui.client.navigation.PortalDataServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.portal.js.internal.navigation.ProjectHeader;
import com.cydevia.portal.js.internal.navigation.WikiTree;
import com.cydevia.portal.js.navigation.IPageWidget;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.js.widgets.ContextHelpIcon;
import com.cydevia.portal.js.widgets.NewShortcutPage;
import com.cydevia.portal.shared.navigation.IFolder;
import com.cydevia.portal.shared.navigation.INode;
import com.cydevia.portal.shared.navigation.IPage;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.JSShortcutPermisions;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.HTMLJsWidget;
import com.cydevia.reina.web.js.widgets.HTMLSplitPane;
import com.cydevia.reina.web.js.widgets.IEditorWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JSBorderLayout;
import com.cydevia.reina.web.js.widgets.OverflowArea;
import com.cydevia.reina.web.js.widgets.dialogs.Dialog;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.layouts.BorderLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.Map;

public class WorkingArea extends HTMLJsContainerWidget {

    /**
     * Created lazily by css() and shared by all instances, so the bundle is created and its styles
     * injected at most once.
     */
    private static CssBundle CSSB;

    private IHTMLJsWidget content;

    private OverflowArea contentArea;

    private HTMLComposite composite;

    private Dialog newShortcutDialog;

    private HTMLContainer secondArea;

    private HTMLSplitPane splitPane;

    /**
     * Injects the stylesheet on first use so the class names returned are backed by styles in the
     * page before any widget uses them.
     */
    public static final CSS css() {
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    public interface CSS extends CssResource {
        String Title();

        String Area();

        String Css();

        String Container();
    }

    protected interface CssBundle extends ClientBundle {
        @Source("WorkingArea.css")
        CSS css();
    }

    /**
     * RPC proxy used only by createShortcut, created through GWT.create and passed through
     * CydeviaRPCRB.setTo.
     */
    private final PortalDataServiceAsync service = (PortalDataServiceAsync) CydeviaRPCRB.setTo(GWT
            .create(PortalDataService.class));

    private ContextHelpIcon contextHelpIcon;

    /**
     * Separator for titles that read from the most specific item outward, e.g. "WI-7 < Tracker <
     * MyProject".
     */
    private static final String LEVEL_UP = " < ";

    public WorkingArea(HTMLJsWidget content) {
        composite = new HTMLComposite();
        composite.setLayout(new JSBorderLayout(css().Container(), "table-layout:fixed;"));
        registerChild(composite);

        contentArea = new OverflowArea(null, "hidden");
        contentArea.setContent(content);
        contentArea.setCssClasses(css().Area());

        secondArea = new HTMLContainer();
        // The second part is hidden until showWidgetInSecondArea is called.
        splitPane = new HTMLSplitPane(contentArea, secondArea, true, null);
        splitPane.updateSecondPartVisibility(false);
        composite.addChild(splitPane, new BorderLayout.Data("middle", css().Css(), null));

        // Titles are recomputed after every page display, including pages reached by in-app
        // navigation.
        NavigationControler.getInstance().addListener(new NavigationControler.IListener() {

            @Override
            public void newPageDisplayed() {
                updateTitles();
            }

        });

    }

    /**
     * Order matters: the page-specific base comes first, then ancestors are appended, then the
     * project is appended last. For a work item page with id "proj/WI-7", the title starts as
     * "WI-7", then gains " < " plus each named ancestor, then " < " plus the project name.
     */
    private void updateTitles() {
        IPage actualPage = NavigationControler.getInstance().getCurrentPage();
        Map<String, String> parameters = actualPage.getParameters();
        String browserTitle = actualPage.getTitleOrName();
        if (actualPage.getID().equals("workitem")) {
            browserTitle = adjustTitleForWI(browserTitle, parameters);
        } else if (actualPage.getID().equals("plan")) {
            browserTitle = adjustTitleForPlan(browserTitle, actualPage, parameters);
        } else if (actualPage.getID().equals("wiki")) {
            browserTitle = adjustTitleForWiki(browserTitle, actualPage, parameters);
        }

        browserTitle = optionallyAddParentToTitle(browserTitle, actualPage);
        browserTitle = optionallyAddProjectToTitle(browserTitle, actualPage);

        com.google.gwt.dom.client.Document.get().setTitle(browserTitle);
    }

    /**
     * Appends the project only when the scope has a project id, using the id itself when
     * ProjectHeader has no current project name.
     */
    private String optionallyAddProjectToTitle(String browserTitle, IPage actualPage) {
        IScope scope = actualPage.getPortalSite().getContext().getScope();
        if (scope != null && scope.getProjectId() != null) {
            String projectName = ProjectHeader.getCurrentProjectName();
            if (projectName == null) {
                projectName = scope.getProjectId();
            }
            browserTitle += LEVEL_UP + projectName;
        }
        return browserTitle;
    }

    /**
     * Walks from the immediate parent up to the root and appends each named ancestor. A folder
     * whose default page has this page's ID is skipped so the same item does not appear twice. If
     * the immediate parent has no title and the page has a space title, the parent node's title is
     * set to it, changing the node for later uses.
     */
    private String optionallyAddParentToTitle(String browserTitle, IPage actualPage) {
        INode parentNode = actualPage.getParent();
        if (parentNode != null && parentNode.getTitle() == null && actualPage.getSpaceTitle() != null) {
            parentNode.setTitle(actualPage.getSpaceTitle());
        }
        while (parentNode != null) {
            if (parentNode instanceof IFolder) {
                IFolder folder = (IFolder) parentNode;
                if (folder.getDefaultPage() != null && folder.getDefaultPage().getID().equals(actualPage.getID())) {
                    parentNode = parentNode.getParent();
                    continue;
                }
            }
            // Nodes without a name add nothing but the walk still continues to their parent.
            if (parentNode.getName() != null) {
                browserTitle += LEVEL_UP + parentNode.getTitleOrName();
            }
            parentNode = parentNode.getParent();
        }
        return browserTitle;
    }

    /**
     * Runs only when the page has a sub path. With a slash after the first character, the part
     * before it is the space, unless a space title overrides it; "_default" means no space. The
     * page part is the "pageTitle" parameter when the page has no own title. For subPath
     * "Design/Spec", no space title and title "Spec", the result is "Spec < Design" plus the
     * localized documents-and-wiki topic.
     */
    private String adjustTitleForWiki(String browserTitle, IPage actualPage, Map<String, String> parameters) {
        if (actualPage.getSubPath() != null) {

            String page = null;
            String space = null;

            String subPath = actualPage.getSubPath();

            JSSharedUtil.removeSlashes(subPath);

            String spaceTitle = actualPage.getSpaceTitle();
            page = subPath;

            int idx = subPath.indexOf("/");
            // A slash at index 0 or no slash at all means no space segment, so only the page title
            // is used.
            if (idx > 0) {
                space = (spaceTitle != null) ? spaceTitle : subPath.substring(0, idx);
                if ("_default".equals(space)) {
                    space = null;
                }
                if (parameters != null && parameters.containsKey("pageTitle") && actualPage.getTitle() == null) {
                    page = parameters.get("pageTitle");
                } else {
                    page = actualPage.getTitleOrName();
                }
            } else {
                page = actualPage.getTitleOrName();
            }

            // the wiki home page is shown with the home page title
            if (WikiTree.isHomePage(subPath)) {
                page = WikiTree.getHomePageTitle();
            }

            browserTitle = page + ((space != null) ? " < " + space : "");

            // Only the home page without a space omits the documents-and-wiki suffix.
            if (!WikiTree.isHomePage(subPath) || space != null) {
                browserTitle = browserTitle + LEVEL_UP + Localization.getString("navigation.topic.documentsAndWiki");
            }
        }
        return browserTitle;
    }

    /**
     * Only a page named "plan" (any case) with an "id" parameter gets the shortened id as its
     * title; other pages keep the given title.
     */
    private String adjustTitleForPlan(String browserTitle, IPage actualPage, Map<String, String> parameters) {
        if (parameters != null) {
            if (actualPage.getName().equalsIgnoreCase("plan")) {
                String wiId = parameters.get("id");
                if (wiId != null) {
                    browserTitle = getTitle(wiId);
                }
            }
        }
        return browserTitle;
    }

    private String adjustTitleForWI(String browserTitle, Map<String, String> parameters) {
        if (parameters != null) {
            String wiId = parameters.get("id");
            if (wiId != null) {
                browserTitle = getTitle(wiId);
            }
        }
        return browserTitle;
    }

    /**
     * Keeps the text after the last slash, unless there is no slash or the slash is the last
     * character, in which case the whole string is returned. "a/b/WI-7" gives "WI-7", and "a/"
     * stays "a/".
     */
    private String getTitle(String wiId) {
        int lastIndex = wiId.lastIndexOf("/");
        if (lastIndex != -1 && lastIndex + 1 < wiId.length()) {
            wiId = wiId.substring(lastIndex + 1);
        }
        return wiId;
    }

    /**
     * The previous dialog is unregistered at once, while the new one is built only when the
     * permission response for the current project arrives.
     */
    public void createShortcut() {

        if (newShortcutDialog != null) {
            unRegisterChild(newShortcutDialog);
        }
        service.getShortcutPermisions(NavigationControler.getInstance().getCurrentContext().getScope().getProjectId(),
                new RPCCallback<JSShortcutPermisions>() {
                    @Override
                    public void callback(JSShortcutPermisions data) {
                        // If this widget is no longer attached to its parents when the response
                        // arrives, no dialog is created.
                        if (!isRegisteredWithParents()) {
                            return;
                        }
                        NewShortcutPage sPage = new NewShortcutPage(data);
                        newShortcutDialog = new Dialog(sPage, Localization.getString("dialog.newShortcut"), true);
                        newShortcutDialog.setWidth(320);
                        newShortcutDialog.setHeight(320);
                        registerChild(newShortcutDialog);
                        newShortcutDialog.show();
                    }
                });

    }

    /**
     * Keeps the field and the overflow area's content in step; getContent returns the field.
     */
    public void setContent(IHTMLJsWidget content) {
        this.content = content;
        contentArea.setContent(content);
    }

    public IHTMLJsWidget getContent() {
        return content;
    }

    public OverflowArea getContentArea() {
        return contentArea;
    }

    @Override
    public void setVisible(boolean visible) {
        composite.setVisible(visible);
    }

    @Override
    public Element getJDOM() {
        return composite.getJDOM();
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        composite.render(builder);
    }

    /**
     * The second part is made visible before the discard check. If the current widget refuses to
     * discard, the pane stays open showing that widget.
     */
    public void showWidgetInSecondArea(HTMLJsWidget widget) {
        splitPane.updateSecondPartVisibility(true);
        if (checkDiscardChanges()) {
            secondArea.setContent(widget);
        }
    }

    /**
     * Returns the answer of the widget currently in the second area when it is a page or editor
     * widget, and true for any other widget or an empty area.
     */
    private boolean checkDiscardChanges() {
        IHTMLJsWidget previousWidget = secondArea.getContentWidget();
        if (previousWidget instanceof IPageWidget) {
            IPageWidget widget = (IPageWidget) previousWidget;
            return widget.checkDiscardChanges();
        } else if (previousWidget instanceof IEditorWidget) {
            IEditorWidget widget = (IEditorWidget) previousWidget;
            return widget.checkDiscardChanges();
        }
        return true;
    }

    /**
     * Clears and hides the second part only if the current widget agrees to discard its changes.
     */
    public void hideSecondArea() {
        if (checkDiscardChanges()) {
            secondArea.setHTMLContent("");
            splitPane.updateSecondPartVisibility(false);
        }
    }

    /**
     * Only page widgets are refreshed; other content is left unchanged.
     */
    public void refresh() {
        if (content instanceof IPageWidget) {
            IPageWidget page = (IPageWidget) content;
            page.refresh();
        }
    }

    public ContextHelpIcon getContextHelpIcon() {
        return contextHelpIcon;
    }
}
