/*
 * Dialog page that loads portal icons grouped by category from the enumeration RPC service and
 * shows them as clickable icons. The content first shows a progress image and starts the load. The
 * callback replaces it with one fieldset per category. Clicking an icon writes its path into the
 * reference icon given to the constructor and runs the page's close callback, through which the
 * caller reads the choice.
 */
package com.cydevia.portal.js.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.ui.client.model.EnumerationDataService;
import com.cydevia.alm.ui.client.model.EnumerationDataServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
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
import com.cydevia.reina.web.js.widgets.dialogs.AbstractDialogPage;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class IconSelectorPage extends AbstractDialogPage {

    protected interface CssBundle extends ClientBundle {
        @Source("IconSelectorPage.css")
        CSS css();
    }

    public interface CSS extends CssResource {
        String Category();
    }

    private static CssBundle CSSB;

    /**
     * Creates the style bundle on the first call and injects its stylesheet once.
     */
    public static final CSS css2() {
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    private HTMLScrollPane container = new HTMLScrollPane();
    /**
     * Receives the clicked icon's path; if it is null, clicks change nothing.
     */
    private JIcon referenceIcon;
    /**
     * Registered as a child in the constructor; only displayError writes to it.
     */
    private HTMLContainer errorCont;
    protected final EnumerationDataServiceAsync service = (EnumerationDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(EnumerationDataService.class));

    public IconSelectorPage(final JIcon reference) {
        this.referenceIcon = reference;
        container.setStyles("padding-left:10px;padding-right:10px");
        errorCont = new HTMLContainer();
        errorCont.setStyles("height:20px");
        registerChild(errorCont);
    }

    @Override
    protected IHTMLJsWidget getContent() {
        // Each call shows the spinner again and starts a new request; the result replaces the
        // spinner when the RPC returns.
        JIcon load = new JIcon("/cydevia/ria/images/progress.gif", true);
        container.setContent(load);
        startLoading();
        return container;
    }

    private void startLoading() {
        service.loadPortalIcons(new RPCRegisteredCallback<LinkedHashMap<String, ArrayList<String>>>() {

            @Override
            public void callback(LinkedHashMap<String, ArrayList<String>> result) {
                dataLoaded(result);
            }
        });
    }

    protected void dataLoaded(final LinkedHashMap<String, ArrayList<String>> list) {
        IHTMLJsBuilder builder = new HTMLBuilder();
        builder.appendHTML("<br/>");
        // Keys come in the map's insertion order, so categories appear in the order the service
        // sent them; each name is added as text, not markup.
        for (String loc : list.keySet()) {
            ArrayList<String> data = list.get(loc);
            builder.appendHTML("<fieldset style='-moz-border-radius: 8px; border-radius: 8px; '>");
            builder.appendHTML("<legend><span style='font-weight:bold'>");
            builder.appendText(loc);
            builder.appendHTML("</legend>");
            builder.appendElementStart("div", null, "padding:4px", null);
            // Icon widgets are registered with the scroll pane and render into the same builder,
            // so their markup lands inside this category's div.
            renderSubLocation(data, container, builder);
            builder.appendElementEnd("div");
            builder.appendHTML("</fieldset>");
            builder.appendHTML("<br/>");
        }
        container.setHTMLContent(builder.toString());
    }

    protected void displayError(final String data) {
        errorCont.setHTMLContent("<span style='color:red'>" + data + "</span>");
    }

    private void renderSubLocation(ArrayList<String> data, final IHTMLJsContainerWidget cont, final IHTMLJsBuilder builder) {
        // A category with a null list gets an empty fieldset.
        if (data == null) {
            return;
        }
        for (final String icon : data) {
            // A null entry ends this category: icons after it are not shown, though later
            // categories still are.
            if (icon == null) {
                return;
            }
            // The name after the last slash is passed, e.g. /images/a/star.png gives star.png; a
            // path with no slash gives the whole string, since lastIndexOf returns -1.
            JIconAction iconBtn = new JIconAction(icon, new IJSEventHandler() {

                @Override
                public void handleEvent(Event event, Node element) {
                    pasteIcon(icon);
                }
            }, null, icon.substring(icon.lastIndexOf("/") + 1), false);
            cont.registerChild(iconBtn);
            iconBtn.render(builder);
        }
    }

    protected void pasteIcon(String src) {
        if (referenceIcon != null) {
            referenceIcon.setSrc(src);
            // A single click does the choosing: the path is set and the close callback runs at
            // once.
            closeCallBack.callBack();
        }
    }

    /**
     * Neither an OK nor a save callback is given, so choosing happens only through pasteIcon.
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
