/*
 * Builds a dialog page that lets the user pick an icon for a text box or upload a new one.
 * getContent shows a progress image and requests the icon catalogue over RPC. dataLoaded turns the
 * reply, a map of location to category to icon paths, into one HTML string with an info row, an
 * upload form and a fieldset per location, then replaces the scroll pane's content with it.
 * Clicking an icon writes its path into the referenced text box and fires closeCallBack. An upload
 * first sends the file, then registers it through the service, shows any returned message and
 * reloads the whole catalogue.
 */
package com.cydevia.portal.js.editors.enumdesigner;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.ui.client.model.EnumerationDataService;
import com.cydevia.alm.ui.client.model.EnumerationDataServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.reina.web.js.css.CssFonts;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLScrollPane;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JIcon;
import com.cydevia.reina.web.js.widgets.JIconAction;
import com.cydevia.reina.web.js.widgets.JSFileUpload;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.js.widgets.dialogs.AbstractDialogPage;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarButton;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IconPickerPage extends AbstractDialogPage {

    /**
     * Creates the CSS bundle on first use and injects its stylesheet once; later calls reuse the
     * static CSSB.
     */
    public static final IconPickerPage.CSS css2() {
        if (CSSB == null) {
            CSSB = GWT.create(IconPickerPage.CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    public interface CSS extends CssResource {
        String Category();
    }

    protected interface CssBundle extends ClientBundle {
        @Source("IconPickerPage.css")
        IconPickerPage.CSS css();
    }

    /**
     * Shared by all instances; null until css2 is first called.
     */
    private static IconPickerPage.CssBundle CSSB;

    private HTMLScrollPane container;

    /**
     * Receives the picked icon path; may be null, in which case clicking an icon does nothing.
     */
    private JTextBox referenceBox;
    /**
     * Message area registered once in the constructor and rendered again inside the upload section
     * each time the content is rebuilt.
     */
    private HTMLContainer errorCont;

    protected final EnumerationDataServiceAsync service = (EnumerationDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(EnumerationDataService.class));

    public IconPickerPage(JTextBox referenceBox) {
        container = new HTMLScrollPane();
        this.referenceBox = referenceBox;
        container.setStyles("padding-left:10px;padding-right:10px");
        errorCont = new HTMLContainer();
        errorCont.setStyles("height:20px");
        registerChild(errorCont);
    }

    @Override
    protected IHTMLJsWidget getContent() {
        // The spinner stays until dataLoaded replaces the pane's content with the rendered
        // catalogue.
        JIcon load = new JIcon("/cydevia/ria/images/progress.gif", true);
        container.setContent(load);
        startLoading();
        return container;
    }

    /**
     * Also called after every upload, so a new icon appears by fetching and redrawing the full
     * catalogue rather than by patching the view.
     */
    private void startLoading() {
        service.loadIcons(NavigationControler.getInstance().getCurrentContext(),
                new RPCRegisteredCallback<LinkedHashMap<String, LinkedHashMap<String, ArrayList<String>>>>() {

                    public void callback(LinkedHashMap<String, LinkedHashMap<String, ArrayList<String>>> result) {
                        dataLoaded(result);
                    }
                });
    }

    @SuppressWarnings("unchecked")
    protected void dataLoaded(Map list) {
        IHTMLJsBuilder builder = new HTMLBuilder();
        builder.appendHTML("<br/>");
        renderInfo(builder);
        builder.appendHTML("<br/>");
        // Needs a non-empty map. The first key, in the insertion order of the LinkedHashMap from
        // startLoading, names the location that the upload form targets; an empty map throws
        // NoSuchElementException here.
        renderUpload(builder, (String) list.keySet().iterator().next(), container);
        builder.appendHTML("<br/>");
        // One fieldset per location. For example, a reply with keys A and B yields the upload form
        // for A, followed by fieldsets for A and B.
        for (Iterator iterator = list.keySet().iterator(); iterator.hasNext();) {
            String location = (String) iterator.next();
            Map icons = (Map) list.get(location);
            builder.appendHTML("<fieldset style='-moz-border-radius: 8px; border-radius: px; '><legend><span style='font-weight:bold'>");
            builder.appendText(location + " " + Localization.getString("administration.testing.iconSet"));
            builder.appendHTML("</legend>");
            builder.appendElementStart("div", null, "padding:4px", null);
            renderSubLocation(icons, container, builder);
            builder.appendElementEnd("div");
            builder.appendHTML("</fieldset>");
            builder.appendHTML("<br/>");
        }

        // The icon actions, upload field and button registered on container above were all
        // rendered into this string, which also replaces the spinner.
        container.setHTMLContent(builder.toString());
    }

    private void renderInfo(IHTMLJsBuilder builder) {
        builder.appendTable("2", "0", null, null);
        builder.appendHTML("<tr>");
        builder.appendElementStart("td", null, null, null);
        builder.appendImage("/cydevia/ria/images/info_links.gif", null, null, null);
        builder.appendHTML("</td>");
        builder.appendCellStart(null, null, null, null, CssFonts.css().basic(), null);
        builder.appendText(Localization.getString("administration.testing.newIconText"));
        builder.appendHTML("</td></tr></table>");
    }

    private void renderUpload(IHTMLJsBuilder builder, String location, IHTMLJsContainerWidget container) {

        // Created on every rebuild and registered on the pane, so each reload gets a fresh file
        // input and button.
        final JSFileUpload iconUpload = new JSFileUpload();
        final ToolbarButton uploadButton = new ToolbarButton(
                Localization.getString("administration.testing.uploadIcon", location), null, null, new IJSEventHandler() {
                    @Override
                    public void handleEvent(Event event, Node target) {
                        uploadFile(iconUpload);
                    }
                }, false);

        container.registerChild(iconUpload);
        container.registerChild(uploadButton);
        builder.appendElementStart("div", CssFonts.css().basic(), "background:#f3f3f3;", null);
        builder.appendElementStart("div", CssFonts.css().basic(), "padding:5px", null);
        builder.appendText(Localization.getString("administration.testing.newIconDescription"));
        builder.appendHTML("</div>");
        builder.appendTable("2", "4", null, null);
        builder.appendHTML("<tr>");
        builder.appendElementStart("td", CssFonts.css().basic(), "font-weight:bold;color:black;white-space:nowrap;", null);
        builder.appendText(Localization.getString("administration.testing.newIcon", location));
        builder.appendHTML("</td><td>");
        builder.appendElementStart("div", null, "height:20px", null);
        iconUpload.render(builder);
        builder.appendHTML("</div>");
        builder.appendHTML("</td></tr><tr><td>");
        builder.appendHTML("</td>");
        builder.appendCellStart(null, null, "right", null, null, null);
        uploadButton.render(builder);
        builder.appendHTML("</td></tr></table>");
        errorCont.render(builder);
        builder.appendHTML("</div>");

    }

    protected void uploadFile(final JSFileUpload iconUpload) {
        final String fileName = iconUpload.getInputValue();
        // An empty or missing file name means nothing was chosen, so the click is ignored without
        // contacting the server.
        if (fileName == null || fileName.length() == 0) {
            return;
        }
        iconUpload.upload(new JSFileUpload.ICallback() {

            @Override
            public void fileUploaded(String serverPath) {
                // Second step of the upload: the file transfer yields a server path, which
                // uploadFile2 passes with the original file name to the icon service.
                uploadFile2(serverPath, fileName);
            }

            @Override
            public boolean fileUploadFailed(Throwable caught) {
                return false;
            }
        });

    }

    protected void uploadFile2(String serverPath, String fileName) {
        service.uploadIcon(NavigationControler.getInstance().getCurrentContext(), serverPath, fileName, new RPCRegisteredCallback<String>() {

            @Override
            public void callback(String data) {
                // A non-null reply is shown as error text, and null clears the area by writing an
                // empty span. Either way the catalogue is reloaded afterwards.
                if (data != null) {
                    displayError(data);
                } else {
                    displayError("");
                }
                startLoading();
            }
        });
    }

    protected void displayError(String data) {
        // Replaces rather than appends, so only the latest message is shown.
        errorCont.setHTMLContent("<span style='color:red'>" + data + "</span>");

    }

    /**
     * Renders one location: for each category key, a heading such as "Bugs:" followed by one
     * clickable icon for each path in its list.
     */
    private void renderSubLocation(Map list, IHTMLJsContainerWidget container, IHTMLJsBuilder builder) {
        Iterator iter = list.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            List images = (List) list.get(key);
            builder.appendElementStart("div", css2().Category(), null, null);
            builder.appendText(key + ":");
            builder.appendElementEnd("div");
            Iterator iter2 = images.iterator();
            while (iter2.hasNext()) {
                // Declared final so each anonymous handler captures its own path.
                final String icon = (String) iter2.next();
                JIconAction iconAction = new JIconAction(icon, new IJSEventHandler() {
                    @Override
                    public void handleEvent(Event event, Node target) {
                        pasteIcon(icon);
                    }
                }, null, icon.substring(icon.lastIndexOf("/") + 1), false);
                container.registerChild(iconAction);
                iconAction.render(builder);
            }
        }
    }

    protected void pasteIcon(String icon) {
        // Without a reference box the click is ignored and closeCallBack is not fired.
        if (referenceBox != null) {
            referenceBox.setValue(icon);
            closeCallBack.callBack();
        }
    }

    /**
     * Both this and getSaveCallBack return null; the page's own exit is pasteIcon, which fires
     * closeCallBack.
     */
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
        return Localization.getString("administration.testing.selectIcon");
    }

    @Override
    protected String getTitleImage() {
        return "/cydevia/ria/images/wizards/select_icon.png";
    }

    @Override
    protected boolean showCancelButton() {
        return true;
    }

}
