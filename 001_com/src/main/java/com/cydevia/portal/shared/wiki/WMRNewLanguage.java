/*
 * Renders a button that opens a dialog for creating a new language. On OK, the entered label is
 * handed to portal navigation, which opens the language page in create mode. The button's click
 * runs startUpNewConfig, which builds the dialog page, fills its content pane through
 * createContent and shows the dialog. The labelBox field is shared by createContent, the OK
 * callback and handleOK, so createContent must run before OK can be pressed. Each opening of the
 * dialog replaces that field with a new box.
 */
package com.cydevia.portal.shared.wiki;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.ui.shared.wiki.WikiNewLanguageMacroData;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.js.widgets.dialogs.AbstractDialogPage;
import com.cydevia.reina.web.js.widgets.dialogs.Dialog;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;

public class WMRNewLanguage extends DefaultWikiMacroRenderer {


    private JTextBox labelBox;

    /**
     * Text of the push-button on the page; the dialog title comes from getDialogLabel instead.
     */
    protected String getButtonLabel() {
        return Localization.getString("administration.portal.createNewLanguage");
    }

    protected void handleOK() {
        String label = labelBox.getValue();
        // Example: the label Deutsch navigates to
        // #page:portal/language?label=Deutsch&id=null&create=true.
        NavigationControler.getInstance().navigate(
                "#page:portal/language?label=" + label
                        + "&id=null&create=true");
    }

    protected String getDialogLabel() {
        return Localization.getString("administration.portal.createNewLanguage");
    }

    protected void createContent(WikiNewLanguageMacroData data, HTMLContainer newConfigPane) {

        // The box is registered as a child of the pane. Its markup is then written into the pane's
        // HTML inside a two-column table, whose left cell holds the bold label with a red
        // required-field asterisk.
        labelBox = new JTextBox(null, null, false, false, null);
        newConfigPane.registerChild(labelBox);

        // Data group
        IHTMLJsBuilder builder = new HTMLBuilder();
        builder.appendElementStart("div", null, "padding:4px", null);
        {
            builder.appendTable("2", "2", null, null);
            builder.appendHTML("<tr>");

            builder.appendCellStart(null, null, "right", null, null, "font-weight:bold;");
            builder.appendHTML(Localization.getString("definition.label") + "<span style=\"color:red\">*</span>" + Localization.getString("definition.colon"));
            builder.appendHTML("</td><td>");

            labelBox.render(builder);
            builder.appendHTML("</td></tr></table>");
        }
        builder.appendHTML("</div>");
        // The pane's whole content is the string built above, set once each time the dialog is
        // opened.
        newConfigPane.setHTMLContent(builder.toString());
    }

    public void render(IHTMLBuilder builder, WikiMacro  macro) {

        // The macro's data must be WikiNewLanguageMacroData. Without data, only a plain notice is
        // written and no button is created.
        final WikiNewLanguageMacroData data = (WikiNewLanguageMacroData)macro.data;
        if (data == null) {
            builder.appendHTML("New Config: Data null");
            return;
        }
        // New config push-button

        JButton newConfig = new JButton(getButtonLabel(), "/cydevia/ria/images/actions/edit.gif", null,

                new IJSEventHandler() {
                    public void handleEvent(Event event, Node node) {
                        // The builder's parent widget becomes the owner of the dialog opened by
                        // this click.
                        startUpNewConfig(data, builder.getParentWidget());
                    }
                }, !data.hasModifyPermission, null);
        // The button is registered with the parent widget before its markup is rendered into a
        // 150px wide div.
        builder.getParentWidget().registerChild(newConfig);
        builder.appendElementStart("div", null, "width:150px;", null);
        newConfig.render(builder);
        builder.appendElementEnd("div");
    }

    private void startUpNewConfig(final WikiNewLanguageMacroData data, final IHTMLJsContainerWidget widget) {

        final HTMLContainer newConfigPane = new HTMLContainer();

        AbstractDialogPage page = new AbstractDialogPage() {

            @Override
            protected IHTMLJsWidget getContent() {
                return newConfigPane;
            }

            @Override
            protected IJSCallback getOkCallBack() {
                return new IJSCallback() {
                    public void callBack() {
                        // OK is refused with an alert while the label is empty or only whitespace,
                        // and the dialog stays open.
                        if (JSSharedUtil.isEmptyStringTrimmed(labelBox.getValue())) {
                            JSSharedUtil.alert(Localization.getString("form.fillRequiredFields.message"));
                            return;
                        }
                        handleOK();
                        // closeCallBack comes from AbstractDialogPage and is called only after
                        // handleOK has navigated.
                        closeCallBack.callBack();
                    }
                };
            }

            @Override
            protected String getOKButtonIconURL() {
                return "/cydevia/ria/images/wizards/next.gif";
            }

            @Override
            protected IJSCallback getSaveCallBack() {
                // Returning null gives this page no save callback.
                return null;
            }

            public IJSCallback getCancelCallBack() {
                return new IJSCallback() {
                    public void callBack() {
                        closeCallBack.callBack();
                    }
                };
            }

            @Override
            protected String getOkLabel() {
                return Localization.getString("definition.next");
            }

            @Override
            protected String getTitle() {
                return getDialogLabel();
            }

            @Override
            protected String getTitleImage() {
                return "/cydevia/ria/images/wizards/feedback.gif";
            }

            @Override
            protected boolean showCancelButton() {
                return true;
            }
        };

        // The dialog is sized 480 by 270 and uses the same label that getTitle returns.
        Dialog dialog = new Dialog(page, getDialogLabel(), true);
        dialog.setWidth(480);
        dialog.setHeight(270);

        // Content is built before the dialog is registered and shown, so the label box exists by
        // the time OK can be pressed.
        createContent(data, newConfigPane);

        // The dialog is registered as a child of the widget that owns the button.
        widget.registerChild(dialog);

        dialog.show();
    }

}
