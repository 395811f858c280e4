package com.cydevia.portal.js.wiki;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.wiki.WikiDataService;
import com.cydevia.alm.ui.client.wiki.WikiDataServiceAsync;
import com.cydevia.alm.ui.shared.wiki.WikiData;
import com.cydevia.java2js.js.client.widgets.JSToolbar;
import com.cydevia.portal.js.navigation.JSPageWidget;
import com.cydevia.portal.js.wiki.editor.WikiEditor;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.portal.shared.wiki.WikiPage;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLScrollPane;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.editors.JSTextAreaEditor;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarButton;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Subclass of JSPageWidget that displays a rendered {@link WikiPage} passed via {@link JSWikiPage#setSource(WikiPage)}.
 * The page content is retrieved remotely.
 * 
 */
public class JSWikiPage extends JSPageWidget {

    /**
     * The service proxy is created once per page widget and routed through CydeviaRPCRB before
     * any call is made on it.
     */
    private final WikiDataServiceAsync service = (WikiDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(WikiDataService.class));

    /**
     * Main container of this page. This container displays custom layout and content.
     */
    private HTMLScrollPane mainContainer;
    /**
     * Composite for the display of the wiki engine.
     */
    private HTMLComposite composite;
    /**
     * Toolbar with the edit and cancel buttons.
     */
    private JSToolbar toolbar;
    /**
     * Container that displays the editor panel.
     */
    private HTMLContainer container;
    /**
     * Button that cancels editing.
     */
    private ToolbarButton buttonUp;
    /**
     * Button that switches to edit mode.
     */
    private ToolbarButton buttonDown;
    /**
     * Panel is displayed as an editor.
     */
    private WikiEditor editor;
    /**
     * Plain editor rendered as a TextArea element.
     */
    private JSTextAreaEditor plainEditor;

    /**
     * Only set by the path constructor; the action-only constructor leaves it null, and that null
     * is what setParameters sends to the service.
     */
    private String topicPath;

    /**
     * Page retrieved remotely.
     */
    private WikiPage actualPage;

    /**
     * Initializes the page widget for the given topic path.
     * 
     * @param path
     *            Path of the wiki topic.
     * @param actionType
     *            Action with which the page should be initialized.
     */
    public JSWikiPage(String path, JSPageWidgetEnum actionType) {
        super(actionType);
        // init() runs before topicPath is assigned, so nothing built during init can rely on the
        // topic path.
        init();
        topicPath = path;
    }

    /**
     * Method that passes the server site page to the client.
     * 
     * @param page
     */
    protected void setSource(WikiPage page) {
        // Kept so checkDiscardChanges can ask the loaded page; stays null until the first remote
        // reply arrives.
        actualPage = page;
        // The builder is bound to this widget, unlike the unbound builders used in init.
        IHTMLJsBuilder builder = new HTMLBuilder(this);
        page.render(builder);
        // Replaces whatever the container showed, including the editor panel if edit mode was on.
        container.setHTMLContent(builder.toString());
        // The rich editor is rebuilt from the loaded page, rendered for edit as buildWikiHTML does,
        // so edit mode shows the same content.
        IHTMLJsBuilder editBuilder = new HTMLBuilder(true, false);
        page.render(editBuilder);
        editor = new WikiEditor(editBuilder.toString(), false);
    }

    /**
     * Initializes the page widget with specified ActionType.
     * 
     * @param actionType
     *            Action with which the page should be initialized.
     */
    public JSWikiPage(JSPageWidgetEnum actionType) {
        super(actionType);
        init();
    }

    /**
     * Initializes all UI elements of custom content rendered on this panel.
     */
    private void init() {

        mainContainer = new HTMLScrollPane();
        registerChild(mainContainer);

        container = new HTMLSimpleContainer();
        mainContainer.registerChild(container);
        container.setStyles("padding-left:10px;padding-right:10px");

        // Sample wiki source for the plain editor
        String wikiSource = "{toc}\n" + "\n" + "*bold* __underlined__\\\\ ~~italic~~ --striked--\n" + "1 bbb\n" + "1.1 ccc\n"
                + "\n" + "1.1.1 ddd\n" + "\n" + "{workitems: query=@all |\n"
                + " top=2 | project=playground | \n"
                + " sortby=~id | display=list | expand=yes}<span id=\"x y\"> *bold* <span id=\"t j\">--strike--</span> __underline__ </span>\n"
                + "\n" + "http://www.wiki-sample.example [http://www.wiki-sample.example] [another page] [alias>another page]\n" + "\n"
                + "* Item 1\n" + "*1. Item 2\n" + "*1*. Item 3\n" + "* Item 4\n" + "\n" + "{table:bold=1}\r\n"
                + "Category | Sales (K?)\r\n" + "Category 1 | 100\r\n" + "Category 2 | 50\r\n" + "Category 3 | 50\r\n"
                + "Total | =sum(B2:B4)\r\n" + "{table}";

        // Starts the view from an empty wiki source; the sample text above only feeds the plain
        // editor.
        String html = WikiEditor.buildWikiHTML("", null, null, null);

        container.setHTMLContent(html);

        toolbar = new JSToolbar();

        buttonDown = new ToolbarButton(Localization.getString("definition.edit"), null, null, new IJSEventHandler() {

            @Override
            public void handleEvent(Event event, Node target) {
                turnEditOn();
            }
        }, false);
        toolbar.addControl(buttonDown);
        buttonUp = new ToolbarButton(Localization.getString("definition.cancel"), null, null, new IJSEventHandler() {

            @Override
            public void handleEvent(Event event, Node target) {
                cancel();
            }
        }, false);
        toolbar.addControl(buttonUp);

        plainEditor = new JSTextAreaEditor();
        // The plain editor is seeded with the sample source, not with the remote page, so up() and
        // down() are what keep the two editors in step.
        plainEditor.createModel(wikiSource, null, null, false, false, false, false);
        plainEditor.setEditOnDemand(false);
        plainEditor.turnAutoresizeOn();

        // The rich editor starts from the same HTML the container shows, so entering edit mode
        // first shows the same content.
        editor = new WikiEditor(html, false);

        // Rendered last, after every child is registered, so the wrapping div with the wiki_style
        // class holds the finished container markup.
        IHTMLJsBuilder builder = new HTMLBuilder();
        builder.appendElementStart("div", "wiki_style", null, null);
        container.render(builder);
        builder.appendElementEnd("div");
        mainContainer.setHTMLContent(builder.toString());
    }

    /**
     * Cancel editor and return to rendered mode again.
     */
    protected void cancel() {
        // Restores the loaded page, discarding the edits made in the editor.
        if (actualPage != null) {
            setSource(actualPage);
            return;
        }
        String html = WikiEditor.buildWikiHTML("", null, null, null);
        editor = new WikiEditor(html, false);
        container.setHTMLContent(html);
    }

    /**
     * Switch on editor mode on the UI.
     */
    protected void turnEditOn() {
        // Clears the raw HTML before setting the editor so the two kinds of content are not shown
        // together.
        container.setHTMLContent("");
        container.setContent(editor);
    }

    @Override
    public void setParameters(PortalSiteContext portalSiteContext, String pid, Map<String, String> parameters) {
        // Prepare parameters
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        // A null map is treated as no parameters; the copy keeps the caller's map out of the
        // request.
        if (parameters != null) {
            params.putAll(parameters);
        }
        // Retrieves the pages
        service.getWikiData(topicPath, portalSiteContext, params, new RPCRegisteredCallback<WikiData>() {
            @Override
            public void callback(WikiData result) {
                // Each reply re-renders the container, so a later reply overwrites an earlier one.
                setSource(result.page);
            }
        });
    }

    /**
     * Method that allow to switch between editors.
     * 
     */
    protected void up() {
        // Copies rich editor text into the plain editor model.
        plainEditor.getModel().setData(editor.getPlainWiki());
    }

    /**
     * Method that allow to switch between editors.
     * 
     */
    protected void down() {
        // Copies plain editor text back into the rich editor; the model data is cast to String.
        editor.setPlainWiki((String) plainEditor.getModel().getData());
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        // Just render the main container, that is the parent of all other elements
        mainContainer.render(builder);
    }

    @Override
    public boolean checkDiscardChanges() {
        // Do the check from the actual remote page
        if (actualPage == null) {
            // With no page loaded yet there is nothing to lose, so discarding is allowed.
            return true;
        }
        return actualPage.checkDiscardChanges();
    }
}
