/*
 * Builds a panel that stacks a toolbar, an optional info bar and optional content in a row layout,
 * and passes the toolbar's create, save, cancel and delete clicks on to a
 * WikiComponentToolbarModel. The constructor builds all the widgets and the layout. connect must
 * receive the model before any button is clicked, because each click handler reads the model
 * field, which stays null until then. connect also shows the repository link only when the model
 * reports an existing configuration, and fills it with a hash link built from the model's project
 * id and XML path. The info bar starts hidden, and startProgress or setInfoMessage shows it.
 */
package com.cydevia.alm.ui.shared.wiki;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.java2js.js.client.widgets.JSToolbar;
import com.cydevia.reina.web.js.html.HandlerReference;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarButton;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

/*
 * Toolbar with create, save, cancel and delete buttons, an info bar and a repository link, wrapped around optional content.
 */
public class WikiComponentToolbarView extends HTMLJsContainerWidget {
    /**
     * HTML that startProgress puts into the info bar, replacing any message already there.
     */
    public static final String PROGRESS_HTML = "<img src='/cydevia/ria/images/progress.gif'/>";
    
    public interface CSS extends CssResource {
        String navigateRepoContainer();
    }
    
    protected interface CssBundle extends ClientBundle {
        @Source("WikiComponentToolbar.css")
        CSS css();
    }
    
    /**
     * Shared by every instance and created lazily by css2, so the style sheet is created and
     * injected only on the first call.
     */
    private static CssBundle CSSB;
    
    public static final CSS css2() {
        // The first call creates the bundle and injects its CSS; later calls return the same CSS
        // resource.
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    private HTMLComposite composite = new HTMLComposite();
    private JSToolbar toolbar;

    protected HTMLContainer infoBar;
    protected HTMLContainer repoLinkContainer;
    
    protected ToolbarButton cancelButton;
    protected ToolbarButton saveButton;
    protected ToolbarButton createButton;
    protected ToolbarButton deleteButton;
    
    /**
     * Null until connect runs; the button handlers and createLinkHTML dereference it.
     */
    private WikiComponentToolbarModel model; // connected model
    
    public WikiComponentToolbarView(IHTMLJsWidget content, boolean renderInfo) {
        initWidgets();

        // The border and padding frame applies only when there is content to wrap; with null
        // content the row layout gets no style.
        String style = content == null ? null : "border:1px solid #BABABA;padding: 1px;";
        this.composite.setLayout(new RowLayout(true, "0", null, style));
        // The same layout data object is reused for every child.
        RowLayout.Data layoutData = new RowLayout.Data();
        this.composite.addChild(this.toolbar, layoutData);
        // When renderInfo is false the info bar is never added to the composite, so startProgress
        // and setInfoMessage change a widget that is not laid out.
        if (renderInfo) {
            this.composite.addChild(this.infoBar, layoutData);
        }

        if (content != null) {
            this.composite.addChild(content, layoutData);
        }
        // Only the composite is registered as a child, and render delegates to it, so the toolbar,
        // info bar and content all render through it.
        this.registerChild(this.composite);
    }
    
    public void connect(WikiComponentToolbarModel model) {
        this.model = model;
        // Both the visibility and the link HTML read the model, so connect needs a non-null model.
        this.repoLinkContainer.setVisible(model.existConfiguration());
        this.repoLinkContainer.setHTMLContent(createLinkHTML());
    }
    
    public JSToolbar getToolbar() {
        return this.toolbar;
    }
    
    private void initWidgets() {
        this.infoBar = new HTMLContainer();
        this.infoBar.setStyles("padding:10px;border-bottom:1px solid #BABABA;font-weight:bold;height:auto;");
        // Hidden until startProgress or setInfoMessage shows it.
        this.infoBar.setVisible(false);
        
        this.toolbar = new JSToolbar();
        
        // Each handler reads the model field at click time rather than when it is created, so it
        // uses whatever model connect later stored.
        this.createButton = new ToolbarButton(Localization.getString("definition.create"), "/cydevia/ria/images/actions/edit.gif", null, new IJSEventHandler() {
            @Override
            public void handleEvent(Event ev, Node node) {
                model.createPressed();
            }
        }, true);
        this.toolbar.addControl(this.createButton);
        
        this.saveButton = new ToolbarButton(Localization.getString("definition.save"), "/cydevia/ria/images/actions/save.gif", Localization.getString("definition.saveConfiguration"), new IJSEventHandler() {
            @Override
            public void handleEvent(Event ev, Node node) {
               model.savePressed();
            }
        }, true);
        this.toolbar.addControl(this.saveButton);
        
        this.cancelButton = new ToolbarButton(Localization.getString("definition.cancel"), "/cydevia/ria/images/actions/cancel.gif", Localization.getString("form.workitem.button.cancel.tooltip"), new IJSEventHandler() {
            @Override
            public void handleEvent(Event ev, Node node) {
                model.cancelPressed();
            }
        }, true);
        this.toolbar.addControl(this.cancelButton);
        
        this.deleteButton = new ToolbarButton(Localization.getString("definition.delete"), "/cydevia/ria/images/actions/delete.gif", Localization.getString("administration.deleteButtonTooltip"), new IJSEventHandler() {
            @Override
            public void handleEvent(Event ev, Node node) {
                model.deletePressed();
            }
        }, true);
        this.toolbar.addControl(this.deleteButton);
        
        // The link container sits inside the toolbar after the four buttons and is styled by the
        // injected CSS class; connect sets its content.
        this.repoLinkContainer = new HTMLContainer();
        this.repoLinkContainer.setCssClass(css2().navigateRepoContainer());
        this.toolbar.addWidget(this.repoLinkContainer);
    }
    
    /**
     * Builds a hash link to the repository browser. For example, project "p1" and path "a/b.xml"
     * give "/cydevia/#/project/p1/repository/browser/a/b.xml?tab=fileContent". A null project id
     * leaves out the project segment.
     */
    private String createLinkHTML() {
        StringBuffer sb = new StringBuffer("<a href='/cydevia/");
        sb.append("#");
        String projectId = this.model.getProjectId();
        if (projectId != null) {
            sb.append("/project/").append(projectId);
        }
        sb.append("/repository/browser/");
        sb.append(this.model.pathToXMLFile);
        sb.append("?").append("tab=").append("fileContent").append("'");
        sb.append(" style='cursor: pointer;'>");
        sb.append(Localization.getString("administration.navigateRepoBrowser"));
        sb.append("</a>");
        return sb.toString();
    }
    
    @Override
    public void render(IHTMLJsBuilder bld) {
        this.composite.render(bld);
    }
    
    protected void startProgress() {
        this.infoBar.setHTMLContent(PROGRESS_HTML);
        this.infoBar.setVisible(true);
    }

    /**
     * Shows the bar first, then inserts the message as HTML rather than plain text.
     */
    public void setInfoMessage(String message) {
        this.infoBar.setVisible(true);
        this.infoBar.setHTMLContent(message);
    }
    
    public void setRepoLinkVisible(boolean visible) {
        this.repoLinkContainer.setVisible(visible);
    }

    /**
     * Delegates to the inherited registerEventHandler so code outside this class can attach
     * handlers to this widget.
     */
    public HandlerReference createEventHandler(String eventType, IJSEventHandler handler, boolean delayed) {
        return this.registerEventHandler(eventType, handler, delayed);
    }
}
