/*
 * Renders an XML editor for a macro: a toolbar above a text area, both inside a bordered div. The
 * data, toolbar and textarea fields are shared between render and the toolbar callbacks, and
 * render must run first since it sets data and builds the toolbar. Saving sends the text through
 * WikiDataService and, on success, replaces data with the server's copy; reverting puts data.xml
 * back in the text area.
 */
package com.cydevia.alm.ui.shared.wiki;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.wiki.WikiDataService;
import com.cydevia.alm.ui.client.wiki.WikiDataServiceAsync;
import com.cydevia.portal.shared.wiki.DefaultWikiMacroRenderer;
import com.cydevia.portal.shared.wiki.WikiMacro;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.JTextArea;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;

public class WMRXMLEditor extends DefaultWikiMacroRenderer {

    private WikiComponentToolbar toolbar;
    private JTextArea textarea;

    private WikiXMLEditorMacroData data;

    private WikiDataServiceAsync service = (WikiDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(WikiDataService.class));

    public WMRXMLEditor() {
        // The text area is built once and reused across renders, while the toolbar is rebuilt on
        // each render that has data.
        textarea = new JTextArea(null, null, 20, 20, JTextArea.css().CssMonoType());
        textarea.setHandler("keyup", new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node node) {
                // Each key release marks the toolbar's data as changed; the toolbar exists by then
                // because the area is only shown after render builds it.
                toolbar.dataChanged(true);
            }
        }, false);
        textarea.setStyles("width:100%;border:0px;margin:0px;height:400px;");
    }

    @Override
    public void render(IHTMLBuilder builder, WikiMacro macro) {

        data = (WikiXMLEditorMacroData) macro.data;

        // Returning here leaves toolbar unassigned on a first render.
        if (data == null) {
            builder.appendHTML("XML Editor: " + "Data null");
            return;
        }

        // The first two arguments are existConfiguration and its negation, the same pair that
        // revert and save later pass to updateToolbarConfig.
        toolbar = new WikiComponentToolbar(data.existConfiguration, !data.existConfiguration, data.hasModifyPermission) {
            @Override
            protected void handleRevert(ToolbarActionCallback callback) {
                textarea.setValue(data.xml);
                toolbar.updateToolbarConfig(data.existConfiguration, !data.existConfiguration);
                callback.done(null);
            }

            @Override
            protected void handleSave(final ToolbarActionCallback callback) {
                // The edited text is written into data before the call so the server receives it
                // inside data.
                data.xml = textarea.getValue();
                service.saveXML(data, new RPCRegisteredCallback<WikiResultData>() {
                    @Override
                    public void callback(WikiResultData result) {
                        // Success is judged only by the message not containing "Error";
                        // callback.done receives the message in either case.
                        if (!result.message.contains("Error")) {
                            data = (WikiXMLEditorMacroData) result.resultData;
                            textarea.setValue(((WikiXMLEditorMacroData) result.resultData).xml);
                            toolbar.updateToolbarConfig(data.existConfiguration, !data.existConfiguration);
                        }
                        callback.done(result.message);
                    }
                });
            }

            @Override
            protected String validateEditor() {
                return null;
            }

            @Override
            protected boolean isEditorEmpty() {
                return JSSharedUtil.isEmptyString(textarea.getValue());
            }
        };

        toolbar.setCreateDeleteButtonVisible(false);
        toolbar.setRepoLinkVisible(data.existConfiguration);
        // Must follow the toolbar's creation because createPathToXMLInRepo passes its result to
        // the toolbar.
        createPathToXMLInRepo(data.pathToRepo);

        textarea.setValue(data.xml);
        textarea.setReadOnly(!data.hasModifyPermission);

        builder.appendElementStart("div", null, "border:1px solid #BABABA;padding:1px;", null);

        // Each widget is registered with the parent before it renders into the builder.
        builder.getParentWidget().registerChild(toolbar);
        toolbar.render(builder);
        builder.getParentWidget().registerChild(textarea);
        textarea.render(builder);

        builder.appendElementEnd("div");
    }

    private void createPathToXMLInRepo(String path) {
        StringBuffer sb = new StringBuffer();
        // Without a stored path, one is built from the params. For example, view "v", type "t" and
        // data.type "x" give .cydevia/hats/v/tracker/t-x.xml. View "v" with no type and data.type
        // "topics" gives .cydevia/hats/v/portal/topics.xml.
        if (path == null) {
            // A missing "view" key puts the word "null" into the path, since StringBuffer appends
            // a null String that way.
            String hatId = data.params.get("view");
            String wiType = data.params.get("type");
            sb.append(".cydevia/hats/").append(hatId).append("topics".equals(data.type) ? "/portal/" : "/tracker/");
            if (wiType != null) {
                sb.append(wiType).append("-");
            }
            sb.append(data.type).append(".xml");
        } else {
            sb.append(path);
        }
        toolbar.setPathToXMLFile(sb.toString());
    }

    @Override
    public boolean checkDiscardChanges() {
        // The user is asked only when the toolbar reports unsaved changes; without data no toolbar was built.
        return toolbar == null || toolbar.isSaved() ? true : askForConfirmation();
    }
}
