/*
 * Builds a popup dialog that lists a LinkCreator's linked work items, revisions and hyperlinks in
 * three preview panels, each row with an Insert action. The constructor reads all three lists
 * once, renders every panel into one shared HTML builder, and puts the resulting scroll pane in
 * the "middle" region of a border layout. show() attaches that layout as the window content.
 * Clicking an Insert anchor passes that row's item back to the creator through the matching append
 * method and closes the dialog.
 */
package com.cydevia.portal.js.editors.richtext;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.tracker.web.internal.shared.JSHyperlink;
import com.cydevia.alm.tracker.web.internal.shared.JSLinkedWorkItem;
import com.cydevia.java2js.js.client.widgets.JSPreviewPanel;
import com.cydevia.portal.shared.JSRevision;
import com.cydevia.reina.web.js.css.CssFonts;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLScrollPane;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.JIcon;
import com.cydevia.reina.web.js.widgets.JSBorderLayout;
import com.cydevia.reina.web.js.widgets.JSFileUpload;
import com.cydevia.reina.web.js.widgets.JSPopupWindow;
import com.cydevia.reina.web.shared.layouts.BorderLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class JSLinkDialog extends JSPopupWindow {
    /**
     * Creates the bundle with GWT.create and injects its stylesheet only on the first call; later
     * calls return the cached resource, so callers may use it from anywhere without injecting
     * twice.
     */
    public static final CSS css2() {
    	if(CSSB==null){
    		CSSB = (CssBundle) GWT.create(CssBundle.class);
    		CSSB.css().ensureInjected();
    	}
        return CSSB.css();
    }

	/**
	 * Static cache shared by all dialogs; it stays null until css2() first runs.
	 */
	private static CssBundle CSSB;
	
    /**
     * Inline style for header cells; the Link header gets "width:100%;" prepended so that column
     * takes the spare width and the Action column stays narrow.
     */
    public static String TABLE_HEADER_STYLE = "white-space:nowrap;font-weight:normal;border-right:1px solid #D2D7DA;border-bottom:1px solid #D2D7DA;height:23px;" +
    "padding-right:4px;padding-left:4px;padding-bottom:2px";
    
    /**
     * Inline style for every body cell; it matches the header borders and height so rows line up
     * under the headers.
     */
    public static String TABLE_CELL_STYLE = "white-space:nowrap;border-right:1px solid #D2D7DA;border-bottom:1px solid #D2D7DA;height:23px;padding-right:4px;padding-left:4px;padding-bottom:2px;padding-top:3px;";

    private HTMLComposite composite;
    private JSFileUpload fileUpload;
    private HTMLScrollPane content;

    private JIcon loader;

    /**
     * Queried for the lists while the panels are built, and again at click time to receive the
     * chosen item.
     */
    private LinkCreator linkCreator;

    /**
     * The order matters: the creator must be stored and the loader icon built before
     * createContent(), because that method renders the loader and reads the creator's lists. The
     * composite is built afterwards, because it wraps the content created there.
     */
    public JSLinkDialog(LinkCreator linkCreator) {
        super(Localization.getString("dialog.insertlink.insertLink")); //$NON-NLS-1$

        this.linkCreator = linkCreator;

        this.loader = new JIcon("/cydevia/ria/images/progress.gif", true); //$NON-NLS-1$
        // Calling css2() here also injects the stylesheet before any markup that uses its classes
        // is rendered.
        this.loader.setCssClass(css2().Loader());

        createContent();

        this.composite = new HTMLComposite();
        registerChild(composite);
        composite.setLayout(new JSBorderLayout(null, null));
        composite.addChild(this.content, new BorderLayout.Data("middle", null, null)); //$NON-NLS-1$
    }

    /**
     * One builder collects the loader markup followed by the panels in a fixed order: linked work
     * items, revisions, hyperlinks. Its string becomes the HTML of a padded container, and that
     * container becomes the scroll pane's content. Each panel is registered as a child of the
     * scroll pane before its markup is rendered.
     */
    private void createContent() {
        this.content = new HTMLScrollPane();

        this.fileUpload = new JSFileUpload();
        this.content.registerChild(fileUpload);

        IHTMLJsBuilder builder = new HTMLBuilder();
        this.loader.render(builder);

        HTMLSimpleContainer co = new HTMLSimpleContainer();
        co.setStyles("padding-left:5px;padding-right:5px"); //$NON-NLS-1$
        co.setCssClass(css2().Container());
        
        JSPreviewPanel panel = getLinkedWorkItemsPanel();
        this.content.registerChild(panel);
        panel.render(builder);

        JSPreviewPanel panelRev = getRevisions();
        this.content.registerChild(panelRev);
        panelRev.render(builder);

        JSPreviewPanel panelHyp = getHyperlinks();
        this.content.registerChild(panelHyp);
        panelHyp.render(builder);

        co.setHTMLContent(builder.toString());
        this.content.setContent(co);
    }

    /**
     * Builds a two-column table (Action, Link) from the filtered linked work items, or the
     * no-items markup if none remain. The table is written as an HTML string, and each row's
     * anchor gets its click handler through registerEventHandler, whose result is passed into
     * appendElementStart. The same pattern is repeated by getHyperlinks and getRevisions.
     */
    private JSPreviewPanel getLinkedWorkItemsPanel() {
        final JSPreviewPanel panel = new JSPreviewPanel(Localization.getString("dialog.insertlink.label.linkedWorkItems"), true); //$NON-NLS-1$

        HTMLContainer panelContent = new HTMLContainer();
        IHTMLJsBuilder panelBuilder = new HTMLBuilder();

        // Filtering happens before the size check, so a list made only of internal links without a
        // work item shows the no-items markup. The for-each inside the filter needs a non-null
        // list from the creator.
        List<JSLinkedWorkItem> linkedWorkItems = this.getValidLinkedWorkItems(this.linkCreator.getLinkedWorkItems());

        if (linkedWorkItems != null && linkedWorkItems.size() > 0) {
            panelBuilder.appendTable("0", "2", null, null); //$NON-NLS-1$ //$NON-NLS-2$
            panelBuilder.appendHTML("<tr>"); //$NON-NLS-1$
            panelBuilder.appendElementStart("th", null, TABLE_HEADER_STYLE, null); //$NON-NLS-1$
            panelBuilder.appendText(Localization.getString("definition.action")); //$NON-NLS-1$
            panelBuilder.appendHTML("</th>"); //$NON-NLS-1$
            panelBuilder.appendElementStart("th", null, "width:100%;"+TABLE_HEADER_STYLE, null); //$NON-NLS-1$ //$NON-NLS-2$
            panelBuilder.appendText(Localization.getString("definition.link")); //$NON-NLS-1$
            panelBuilder.appendHTML("</th>"); //$NON-NLS-1$
            panelBuilder.appendHTML("</tr>"); //$NON-NLS-1$

            // Each anonymous handler captures that row's final loop variable, so a click inserts
            // exactly the item shown in its row.
            for (Iterator<JSLinkedWorkItem> iter = linkedWorkItems.iterator(); iter.hasNext();) {
                final JSLinkedWorkItem link = iter.next();

                // insert action
                panelBuilder.appendHTML("<tr>"); //$NON-NLS-1$
                panelBuilder.appendCellStart("1", "1", null, null, CssFonts.css().basic(), TABLE_CELL_STYLE); //$NON-NLS-1$ //$NON-NLS-2$
                panelBuilder.appendElementStart("a", CssFonts.css().basic(), "cursor:pointer;", null, false, registerEventHandler("click", new IJSEventHandler() { //$NON-NLS-1$ //$NON-NLS-2$
                    public void handleEvent(Event event, Node target) {
                        insertLinkedWI(link);
                        // Stopping propagation keeps the click from reaching enclosing elements,
                        // whose handlers could otherwise also fire.
                        JSUtil.stopEventPropagation(event);
                    }
                }, false), null, null); //$NON-NLS-1$ //$NON-NLS-2$
                this.renderInsert(panelBuilder);
                panelBuilder.appendHTML("</a>"); //$NON-NLS-1$
                panelBuilder.appendHTML("&nbsp;"); //$NON-NLS-1$
                panelBuilder.appendHTML("</td>"); //$NON-NLS-1$

                // description
                panelBuilder.appendCellStart("1", "1", null, null, CssFonts.css().basic(), TABLE_CELL_STYLE); //$NON-NLS-1$ //$NON-NLS-2$
                link.render(panelBuilder, true, true, 0);
                panelBuilder.appendHTML("</td></tr>"); //$NON-NLS-1$
            }

            panelBuilder.appendHTML("</table>"); //$NON-NLS-1$
        } else {
            this.renderNoItems(panelBuilder);
        }

        panelContent.setHTMLContent(panelBuilder.toString());
        panel.setContent(panelContent);

        return panel;
    }

    /**
     * Keeps every external link, and keeps an internal link only when its workitem is set. For
     * example, [external, internal with null workitem, internal with workitem] yields a list of
     * two, in the original order. The result is a new list that is never null.
     */
    private List<JSLinkedWorkItem> getValidLinkedWorkItems(List<JSLinkedWorkItem> linkedWorkItems) {
        List<JSLinkedWorkItem> result = new ArrayList<JSLinkedWorkItem>();

        for (JSLinkedWorkItem iter : linkedWorkItems) {
            JSLinkedWorkItem linkedWorkItem = iter;
            if (linkedWorkItem.isExternalLink) {
                result.add(linkedWorkItem);
            } else {
                if (linkedWorkItem.workitem != null) {
                    result.add(linkedWorkItem);
                }
            }
        }

        return result;
    }

    /**
     * Writes the insert icon, then a leading space and the same localized "insert" text that is
     * used as the image's alt/title argument. Every row's anchor wraps this markup.
     */
    private void renderInsert(IHTMLJsBuilder builder) {
        builder.appendImage("/cydevia/ria/images/actions/insertIcon.gif", null, "vertical-align:middle", Localization.getString("dialog.insertlink.insert"), "border='0'"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        builder.appendText(" " + Localization.getString("dialog.insertlink.insert")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Same table layout as the linked work items panel, but the creator's hyperlinks are used as
     * given, with no filtering; a null or empty list gives the no-items markup.
     */
    private JSPreviewPanel getHyperlinks() {
        final JSPreviewPanel panel = new JSPreviewPanel(Localization.getString("dialog.insertlink.label.hyperlinks"), true); //$NON-NLS-1$

        HTMLContainer panelContent = new HTMLContainer();
        IHTMLJsBuilder panelBuilder = new HTMLBuilder();

        List<JSHyperlink> hyperlinks = this.linkCreator.getHyperlinks();

        if (hyperlinks != null && hyperlinks.size() > 0) {
            panelBuilder.appendTable("0", "2", null, null); //$NON-NLS-1$ //$NON-NLS-2$
            panelBuilder.appendHTML("<tr>"); //$NON-NLS-1$
            panelBuilder.appendElementStart("th", null, TABLE_HEADER_STYLE, null); //$NON-NLS-1$
            panelBuilder.appendText(Localization.getString("definition.action")); //$NON-NLS-1$
            panelBuilder.appendHTML("</th>"); //$NON-NLS-1$
            panelBuilder.appendElementStart("th", null, "width:100%;"+TABLE_HEADER_STYLE, null); //$NON-NLS-1$ //$NON-NLS-2$
            panelBuilder.appendText(Localization.getString("definition.link")); //$NON-NLS-1$
            panelBuilder.appendHTML("</th>"); //$NON-NLS-1$
            panelBuilder.appendHTML("</tr>"); //$NON-NLS-1$

            for (Iterator<JSHyperlink> iter = hyperlinks.iterator(); iter.hasNext();) {
                final JSHyperlink link = iter.next();

                // insert action
                panelBuilder.appendHTML("<tr>"); //$NON-NLS-1$
                panelBuilder.appendCellStart("1", "1", null, null, CssFonts.css().basic(), TABLE_CELL_STYLE); //$NON-NLS-1$ //$NON-NLS-2$
                // Each row's handler routes the click to insertHyperlink with that row's own
                // hyperlink.
                panelBuilder.appendElementStart("a", CssFonts.css().basic(), "cursor:pointer;", null, false, registerEventHandler("click", new IJSEventHandler() { //$NON-NLS-1$ //$NON-NLS-2$
                    public void handleEvent(Event event, Node target) {
                        insertHyperlink(link);
                        JSUtil.stopEventPropagation(event);
                    }
                }, false), null, null); //$NON-NLS-1$ //$NON-NLS-2$
                this.renderInsert(panelBuilder);
                panelBuilder.appendHTML("</a>"); //$NON-NLS-1$
                panelBuilder.appendHTML("&nbsp;"); //$NON-NLS-1$
                panelBuilder.appendHTML("</td>"); //$NON-NLS-1$

                // description
                panelBuilder.appendCellStart("1", "1", null, null, CssFonts.css().basic(), TABLE_CELL_STYLE); //$NON-NLS-1$ //$NON-NLS-2$
                link.render(panelBuilder, true, true, 0);
                panelBuilder.appendHTML("</td></tr>"); //$NON-NLS-1$
            }

            panelBuilder.appendHTML("</table>"); //$NON-NLS-1$
        } else {
            this.renderNoItems(panelBuilder);
        }

        panelContent.setHTMLContent(panelBuilder.toString());
        panel.setContent(panelContent);

        return panel;
    }

    /**
     * Same table layout for the creator's revisions, unfiltered; a null or empty list gives the
     * no-items markup.
     */
    private JSPreviewPanel getRevisions() {
        final JSPreviewPanel panel = new JSPreviewPanel(Localization.getString("definition.revisions"), true); //$NON-NLS-1$

        HTMLContainer panelContent = new HTMLContainer();
        IHTMLJsBuilder panelBuilder = new HTMLBuilder();

        List<JSRevision> revisions = this.linkCreator.getRevisions();

        if (revisions != null && revisions.size() > 0) {
            panelBuilder.appendTable("0", "2", null, null); //$NON-NLS-1$ //$NON-NLS-2$
            panelBuilder.appendHTML("<tr>"); //$NON-NLS-1$
            panelBuilder.appendElementStart("th", null, TABLE_HEADER_STYLE, null); //$NON-NLS-1$
            panelBuilder.appendText(Localization.getString("definition.action")); //$NON-NLS-1$
            panelBuilder.appendHTML("</th>"); //$NON-NLS-1$
            panelBuilder.appendElementStart("th", null, "width:100%;"+TABLE_HEADER_STYLE, null); //$NON-NLS-1$ //$NON-NLS-2$
            panelBuilder.appendText(Localization.getString("definition.link")); //$NON-NLS-1$
            panelBuilder.appendHTML("</th>"); //$NON-NLS-1$
            panelBuilder.appendHTML("</tr>"); //$NON-NLS-1$

            for (Iterator<JSRevision> iter = revisions.iterator(); iter.hasNext();) {
                final JSRevision link = iter.next();

                // insert action
                panelBuilder.appendHTML("<tr>"); //$NON-NLS-1$
                panelBuilder.appendCellStart("1", "1", null, null, CssFonts.css().basic(), TABLE_CELL_STYLE); //$NON-NLS-1$ //$NON-NLS-2$
                // Each row's handler routes the click to insertRevision with that row's own
                // revision.
                panelBuilder.appendElementStart("a", CssFonts.css().basic(), "cursor:pointer;", null, false, registerEventHandler("click", new IJSEventHandler() { //$NON-NLS-1$ //$NON-NLS-2$
                    public void handleEvent(Event event, Node target) {
                        insertRevision(link);
                        JSUtil.stopEventPropagation(event);
                    }
                }, false), null, null); //$NON-NLS-1$ //$NON-NLS-2$
                this.renderInsert(panelBuilder);
                panelBuilder.appendHTML("</a>"); //$NON-NLS-1$
                panelBuilder.appendHTML("&nbsp;"); //$NON-NLS-1$
                panelBuilder.appendHTML("</td>"); //$NON-NLS-1$

                // description
                panelBuilder.appendCellStart("1", "1", null, null, CssFonts.css().basic(), TABLE_CELL_STYLE); //$NON-NLS-1$ //$NON-NLS-2$
                link.render(panelBuilder, true, true, 0);
                panelBuilder.appendHTML("</td></tr>"); //$NON-NLS-1$
            }

            panelBuilder.appendHTML("</table>"); //$NON-NLS-1$
        } else {
            this.renderNoItems(panelBuilder);
        }

        panelContent.setHTMLContent(panelBuilder.toString());
        panel.setContent(panelContent);

        return panel;
    }

    /**
     * Hands the item to whichever creator is current at click time, then closes the dialog, so one
     * click inserts one item.
     */
    protected void insertLinkedWI(JSLinkedWorkItem link) {
        this.linkCreator.appendLinkedWorkItem(link);
        this.close();
    }

    /**
     * Same flow for hyperlinks: append through the current creator, then close.
     */
    protected void insertHyperlink(JSHyperlink link) {
        this.linkCreator.appendHyperlink(link);
        this.close();
    }

    /**
     * Same flow for revisions: append through the current creator, then close.
     */
    protected void insertRevision(JSRevision link) {
        this.linkCreator.appendRevision(link);
        this.close();
    }

    /**
     * The composite is set as the window content on every call, just before the base class
     * displays the window.
     */
    public void show() {
        setContent(composite);
        super.show();
    }

    /**
     * Replaces only the reference. The panels already rendered in the constructor keep the old
     * creator's lists, but later Insert clicks are sent to this creator.
     */
    public void setLinkCreator(LinkCreator linkCreator) {
        this.linkCreator = linkCreator;
    }

    /**
     * Supplies the three lists shown by the dialog and receives the item whose Insert action was
     * clicked. One append method matches each list type.
     */
    public interface LinkCreator {
        public List<JSLinkedWorkItem> getLinkedWorkItems();
        public List<JSRevision> getRevisions();
        public List<JSHyperlink> getHyperlinks();
        public void appendLinkedWorkItem(JSLinkedWorkItem workItem);
        public void appendHyperlink(JSHyperlink hyperlink);
        public void appendRevision(JSRevision revision);
    }

    /**
     * Class names generated from the bundled stylesheet. Loader and Container are applied to the
     * progress icon and the content container.
     */
    public interface CSS extends CssResource {
        String LoaderVisible();
        String Loader();
        String Container();
    }
    
    protected interface CssBundle extends ClientBundle {
        @Source("JSLinkDialog.css")
        CSS css();
    }
}
