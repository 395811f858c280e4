/*
 * Builds the open-project dialog page: a left column holding a project tree loaded over RPC, and
 * an optional 230px right column with an info section, a create-project action and a list of slave
 * links. Tree data is kept in a static cache shared by every instance, so reopening the page can
 * draw the cached tree right away while the server checks whether its revision is stale. Loading
 * ends in dataLoaded, which fills the tree and passes the slave list to slavesLoaded. The right
 * column can swap its whole content for a scrollable view of every slave and back again.
 */
package com.cydevia.portal.js.internal.navigation;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.ui.client.navigation.PortalDataService;
import com.cydevia.alm.ui.client.navigation.PortalDataServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.portal.internal.shared.navigation.JSSlave;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.portal.js.internal.navigation.classic.ProjectTree;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.ProjectTreeData;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLLinkPanel;
import com.cydevia.reina.web.js.widgets.HTMLRPCAwareContainer;
import com.cydevia.reina.web.js.widgets.HTMLStyledTextWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.js.widgets.JIconAction;
import com.cydevia.reina.web.js.widgets.JSBorderLayout;
import com.cydevia.reina.web.js.widgets.OverflowArea;
import com.cydevia.reina.web.js.widgets.dialogs.AbstractDialogPage;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLWidget;
import com.cydevia.reina.web.shared.layouts.BorderLayout;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;

public class ProjectSelectorPage extends AbstractDialogPage {

    /**
     * Longest slave label shown in full; longer labels are cut to 25 characters plus "...", so the
     * result is exactly 28 characters.
     */
    private static final int SLAVE_LABEL_LIMIT = 28;

    private final HTMLComposite mainComposite;
    protected ProjectTree projectTree;
    private HTMLContainer slavesContainer;
    private OverflowArea moreSlavesContainer;
    private HTMLContainer rightPartContainer;
    private HTMLComposite rightPartComposite;
    private HTMLStyledTextWidget slavesHeading;
    private HTMLRPCAwareContainer rpcContainer;
    /**
     * Static, so it outlives a single dialog and is reused by the next instance; refresh() and a
     * server-side invalidation set it back to null.
     */
    public static ProjectTreeData cachedProjectTree;
    /**
     * When false, no right-column widgets are created, and slavesLoaded returns before touching
     * them.
     */
    private boolean withRightPart;
    private static CssBundle CSSB;

    /**
     * Creates the bundle lazily on first use and injects its stylesheet once; later calls reuse
     * the same bundle.
     */
    public static final CSS css2() {
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    private final PortalDataServiceAsync portalService = (PortalDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(PortalDataService.class));

    public ProjectSelectorPage() {
        this(true);
    }

    /**
     * The right part is built before the left part because createLeftPart starts the load, whose
     * callbacks end in slavesLoaded and need the right-column fields to exist.
     */
    public ProjectSelectorPage(boolean withRightPart) {
        this.withRightPart = withRightPart;
        mainComposite = new HTMLComposite();
        JSBorderLayout mainLayout = new JSBorderLayout(null, null);
        mainComposite.setLayout(mainLayout);
        registerChild(mainComposite);

        if (withRightPart) {
            createRightPart();
        }
        createLeftPart();
    }

    /**
     * The tree sits inside an RPC-aware container so the RPC callback in
     * loadProjectTreeDataForReal can be bound to that container.
     */
    private void createLeftPart() {
        HTMLComposite composite = new HTMLComposite();
        JSBorderLayout middleLayout = new JSBorderLayout(null, null);
        composite.setLayout(middleLayout);
        mainComposite.addChild(composite, new BorderLayout.Data("middle", null, null));
        rpcContainer = new HTMLRPCAwareContainer();
        composite.addChild(rpcContainer, new BorderLayout.Data("middle", null, "padding:10px;"));

        projectTree = new ProjectTree(false, this);
        rpcContainer.setContent(projectTree);
        loadProjectTreeData();
    }

    /**
     * With a cache, two things run at once: the server is asked whether the cached revision is
     * stale, and a 10ms timer draws the cached tree. If the answer is "stale", the cache is
     * dropped and fetched again, so the cached tree may be drawn first and then replaced. If it is
     * current, only the slave list is reloaded.
     */
    private void loadProjectTreeData() {
        if (cachedProjectTree != null) {
            // lets see with server, if cached data is up to date
            portalService.projectsInvalidateNeeded(cachedProjectTree.projectsLastRevision, new RPCRegisteredCallback<Boolean>() {
                @Override
                public void callback(Boolean invalidateNeeded) {
                    if (invalidateNeeded) {
                        cachedProjectTree = null;
                        loadProjectTreeDataForReal();
                        return;
                    }

                    portalService.listSlaves(new RPCRegisteredCallback<ArrayList<JSSlave>>() {
                        @Override
                        public void callback(ArrayList<JSSlave> data) {
                            // The cache may have been cleared by refresh() while this request was
                            // pending; in that case the reload owns the slave list.
                            if (cachedProjectTree != null) {
                                cachedProjectTree.slaves = data;
                                slavesLoaded(data);
                            }
                        }
                    });
                }
            });

            JSContext.setJSTimeout(new IJSCallback() {

                @Override
                public void callBack() {
                    // Skips drawing when the invalidation reply has already cleared the cache
                    // before the timer fired.
                    if (cachedProjectTree != null) {
                        dataLoaded(cachedProjectTree);
                    }
                }
            }, 10);
            return;
        }
        loadProjectTreeDataForReal();
    }

    private void loadProjectTreeDataForReal() {
        portalService.getProjectTree(new RPCWidgetCallback<ProjectTreeData>(null, rpcContainer, false) {
            @Override
            public void callback(ProjectTreeData data) {
                // Drops the result when the page has been detached, for example after the dialog
                // closed, so neither the cache nor the widgets are touched.
                if (!ProjectSelectorPage.this.isRegisteredWithParents()) {
                    return;
                }
                cachedProjectTree = data;
                dataLoaded(data);
            }
        });
    }

    /**
     * sizeChanged runs last so the layout is measured after the tree and slave links have been
     * added.
     */
    protected void dataLoaded(ProjectTreeData data) {
        projectTree.dataLoaded(data);
        slavesLoaded(data.slaves);
        projectTree.focusFilter();
        sizeChanged();
    }

    /**
     * Clearing the cache first makes loadProjectTreeData skip the revision check and fetch a fresh
     * tree.
     */
    public void refresh() {
        cachedProjectTree = null;
        loadProjectTreeData();
    }

    /**
     * The slaves heading and container start hidden and become visible only when slavesLoaded gets
     * a non-empty list. The actions block appears only if the init data allows project creation.
     */
    private void createRightPart() {
        rightPartComposite = new HTMLComposite();
        RowLayout rightLayout = new RowLayout(true, null, null, null);
        rightPartComposite.setLayout(rightLayout);

        rightPartComposite.addChild(createInfoSection(), new RowLayout.Data(css2().HeadingRecently()));
        if (Workbench.getInstance().getInitData().canCreateProject) {
            rightPartComposite.addChild(new HTMLStyledTextWidget(Localization.getString("definition.actions"), css2().Heading()), null);
            rightPartComposite.addChild(getActions(), null);
        }
        slavesHeading = new HTMLStyledTextWidget(Localization.getString("dialog.openproject.switchCydeviaServer"), css2().HeadingSlaves());
        slavesHeading.setVisible(false);
        rightPartComposite.addChild(slavesHeading, null);
        slavesContainer = new HTMLContainer();
        slavesContainer.setVisible(false);
        slavesContainer.setCssClass(css2().Slaves());
        rightPartComposite.addChild(slavesContainer, null);

        rightPartContainer = new HTMLContainer();
        rightPartContainer.setContent(rightPartComposite);
        mainComposite.addChild(rightPartContainer, new BorderLayout.Data("right", null, "width:230px"));

    }

    private IHTMLWidget createInfoSection() {
        GreenInfoSection section = new GreenInfoSection(Localization.getString("dialog.openproject.infoSection", "/cydevia/ria/images/projectlist/project_closed.gif",
                "/cydevia/ria/images/projectlist/project_group_closed.gif", "/cydevia/ria/images/projectlist/repository.gif"));
        section.setCssClass(css2().InfoSection());
        return section;
    }

    /**
     * A null list shows nothing. An empty list keeps the heading hidden but still sets an empty
     * composite. Eight or fewer slaves are listed directly. With more than eight, for example 10,
     * indices 0 to 7 are listed plus a "show more" button, and the overflow view built here lists
     * all 10.
     */
    private void slavesLoaded(List<JSSlave> slaves) {

        if (!withRightPart) {
            return;
        }

        if (slaves != null && slaves.size() > 0) {
            slavesHeading.setVisible(true);
            slavesContainer.setVisible(true);
        }
        if (slaves == null) {
            return;
        }
        HTMLComposite composite = new HTMLComposite();
        RowLayout rslayout = new RowLayout(true, null, null, null);
        composite.setLayout(rslayout);
        // Exactly eight slaves go to the else branch, which lists all of them without a button.
        if (slaves.size() > 8) {
            for (int i = 0; i <= 7; i++) {
                JSSlave slave = slaves.get(i);
                addSlaveToComposite(composite, slave);
            }
            JButton showMore = new JButton(Localization.getString("dialog.openproject.showMoreServers"), null, Localization.getString("dialog.openproject.showMoreServers"),
                    new IJSEventHandler() {

                        @Override
                        public void handleEvent(Event event, Node target) {
                            // Replaces the whole right column (info, actions, slaves) with the
                            // full slave view; the close icon below puts it back.
                            rightPartContainer.setContent(moreSlavesContainer);
                        }
                    }, false, css2().Button());
            composite.addChild(showMore, null);

            // The outer area hides overflow; the inner oSlavesArea below scrolls with "auto", so
            // only the list scrolls while the heading stays in place.
            moreSlavesContainer = new OverflowArea(null, "hidden") {
                // fits the height to the parent, leaving room for the heading
                @Override
                public void sizeChanged() {

                    // Example: a parent 500px high gives a container height of 456px. The height
                    // is set before super.sizeChanged() so children are laid out against the new
                    // height.
                    JSUtil.Dimension dimensions = JSUtil.getDimensions((Element) moreSlavesContainer.getJDOM().getParentNode(), false);
                    moreSlavesContainer.setHeight(dimensions.height - 44);
                    super.sizeChanged();
                }
            };
            moreSlavesContainer.setCssClasses(css2().SlavesContainer());
            HTMLComposite moreSlavesRowComposite = new HTMLComposite();
            moreSlavesRowComposite.setLayout(new RowLayout(true, "5", null, null));

            for (Object element : slaves) {
                JSSlave slave = (JSSlave) element;
                addSlaveToComposite(moreSlavesRowComposite, slave);
            }

            // This local variable shadows the slavesHeading field; the field keeps pointing at the
            // heading in the main right column.
            HTMLComposite slavesHeading = new HTMLComposite();
            slavesHeading.setLayout(new RowLayout(false, "5", null, null));
            slavesHeading.addChild(new HTMLStyledTextWidget(Localization.getString("dialog.openproject.switchCydeviaServer"), css2().HeadingSlaves()), new RowLayout.Data(
                    css2().HeadingSlavesContainer()));

            slavesHeading.addChild(new JIconAction("/cydevia/ria/images/control/closeicon.png", new IJSEventHandler() {
                @Override
                public void handleEvent(Event event, Node target) {
                    // Restores the original right-column composite; it was never detached from its
                    // fields, so its state is kept.
                    rightPartContainer.setContent(rightPartComposite);
                }
            }, css2().CloseIcon(), Localization.getString("definition.close"), false), new RowLayout.Data(css2().CloseIconContainer()));
            // Wraps the full list so it scrolls when it is taller than the space left under the
            // heading.
            OverflowArea oSlavesArea = new OverflowArea(moreSlavesRowComposite, "auto");

            HTMLComposite moreSlavesComposite = new HTMLComposite();
            moreSlavesComposite.setLayout(new JSBorderLayout(null, null));
            moreSlavesComposite.addChild(slavesHeading, new BorderLayout.Data("top"));
            moreSlavesComposite.addChild(oSlavesArea, new BorderLayout.Data("middle"));

            moreSlavesContainer.setContent(moreSlavesComposite);
        } else {
            for (Object element : slaves) {
                JSSlave slave = (JSSlave) element;
                addSlaveToComposite(composite, slave);
            }
        }
        slavesContainer.setContent(composite);

    }

    /**
     * Falls back to a built-in logo when the slave has no icon. Only labels over the limit change
     * the tooltip: a 30-character label shows its first 25 characters plus "...", and the tooltip
     * becomes the full label followed by ": " and the original tooltip, or just the full label
     * when that tooltip is blank. Labels of 28 characters or fewer keep their tooltip unchanged.
     */
    private void addSlaveToComposite(HTMLComposite composite, JSSlave slave) {
        String imageUrl = slave.icon != null ? slave.icon : "/cydevia/ria/images/logo_small_static2.gif";

        String label = slave.label;
        String tooltip = slave.tooltip;

        if (label.length() > SLAVE_LABEL_LIMIT) {
            label = label.substring(0, SLAVE_LABEL_LIMIT - 3) + "...";
            if (!JSSharedUtil.isEmptyStringTrimmed(tooltip)) {
                tooltip = slave.label + ": " + slave.tooltip;
            } else {
                tooltip = slave.label;
            }
        }

        // Each link opens the slave URL in the same window ("_self"), with a 16x16 icon.
        HTMLLinkPanel linkPanel = new HTMLLinkPanel(slave.url, "_self", imageUrl, label);
        linkPanel.setTooltip(tooltip);
        linkPanel.setImgSize(16, 16);
        linkPanel.setCssClass(css2().SlavesLinkPanel());
        composite.addChild(linkPanel, null);
    }

    /**
     * The create button starts project creation through the workbench and then closes this dialog
     * through the inherited close callback.
     */
    private IHTMLWidget getActions() {
        HTMLContainer cont = new HTMLContainer();
        HTMLComposite composite = new HTMLComposite();
        composite.setLayout(new RowLayout(true, null, null, null));
        JButton create = createListButton(Localization.getString("dialog.openproject.createNewProject"), "/cydevia/ria/images/control/new_project.gif", new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                Workbench.getInstance().createProject(false, true, null);
                closeCallBack.callBack();
            }
        });
        composite.addChild(create, null);
        cont.setContent(composite);

        return cont;
    }

    /**
     * Overrides the label cell so it renders as a td with 6px left padding; the label CSS class is
     * added only when the button has a label.
     */
    private JButton createListButton(String label, String iconUrl, IJSEventHandler eventHandler) {
        JButton button = new JButton(label, iconUrl, null, eventHandler, false, null) {

            @Override
            protected String renderLabelContainer(IHTMLJsBuilder builder, String string) {
                // Passes the rendered label string into the cell start element and returns the
                // builder's result as the label container markup.
                return builder.appendElementStart("td", this.label != null ? getLabelClass().toString() : null, "padding-left:6px", string, true, null);
            }

        };
        button.setCssClass(css2().Button());
        return button;
    }

    @Override
    protected IHTMLJsWidget getContent() {
        return mainComposite;
    }

    @Override
    protected IJSCallback getOkCallBack() {
        return null;
    }

    @Override
    protected IJSCallback getSaveCallBack() {
        return null;
    }

    @Override
    protected String getTitle() {
        return Localization.getString("dialog.openproject.openProjectOrGroup");
    }

    @Override
    protected String getTitleImage() {
        return "/cydevia/ria/images/wizards/project.gif";
    }

    @Override
    protected boolean showCancelButton() {
        return true;
    }

    /**
     * Navigates and closes only when the tree has a selected scope; with no selection nothing
     * happens and the dialog stays open. The close callback is null-checked here.
     */
    public void projectSelected() {
        IScope scope = projectTree.getSelectedScope();
        if (scope != null) {
            NavigationControler.getInstance().navigateToScope(scope);
            if (closeCallBack != null) {
                closeCallBack.callBack();
            }
        }
    }

    /**
     * Each method returns a class name defined in ProjectSelectorPage.css, obtained through the
     * bundle built in css2().
     */
    public interface CSS extends CssResource {
        String Button();

        String Heading();

        String CloseIcon();

        String HeadingRecently();

        String CloseIconContainer();

        String InfoSection();

        String RecentlyVisited();

        String Slaves();

        String HeadingSlaves();

        String HeadingSlavesContainer();

        String SlavesContainer();

        String SlavesLinkPanel();
    }

    protected interface CssBundle extends ClientBundle {
        @Source("ProjectSelectorPage.css")
        CSS css();
    }

}
