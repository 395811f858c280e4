/*
 * Renders a wiki macro as a button that opens a dialog for creating a new configuration. The
 * button label, dialog title and OK handling are left to subclasses. render reads
 * WikiNewFormMacroData from the macro, and a click calls startUpNewConfig. That method builds the
 * dialog page and has createContent fill its pane with a view combo and, when configureType
 * returns true, a type combo. The combos are kept in protected fields so that handleOK, which runs
 * after the dialog closes on OK, can read the chosen values.
 */
package com.cydevia.portal.shared.wiki;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.projects.web.shared.JSHat;
import com.cydevia.alm.ui.shared.wiki.WikiNewFormMacroData;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.dialogs.AbstractDialogPage;
import com.cydevia.reina.web.js.widgets.dialogs.Dialog;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;

public abstract class AbstractWMRNewFormConfig extends DefaultWikiMacroRenderer {

    /**
     * Reassigned by createContent each time the dialog opens, so it always refers to the most
     * recently built combo.
     */
    protected JComboBox<String> viewsCombo;
    /**
     * Set only when configureType returns true; otherwise it keeps whatever it held before.
     */
    protected JComboBox<String> typesCombo;

    protected abstract String getButtonLabel();

    protected abstract void handleOK();

    protected abstract String getDialogLabel();

    @Override
    public void render(final IHTMLBuilder builder, WikiMacro macro) {
        // The cast requires macro.data to be a WikiNewFormMacroData. A null value renders a short
        // text marker instead of the button.
        final WikiNewFormMacroData data = (WikiNewFormMacroData) macro.data;
        if (data == null) {
            builder.appendHTML("New Config: Data null");
            return;
        }

        // The button that opens the new configuration dialog
        JButton newConfig = new JButton(getButtonLabel(),
                "/cydevia/ria/images/actions/edit.gif", null,
                new IJSEventHandler() {
                    @Override
                    public void handleEvent(Event p_event, Node p_sender) {
                        // The builder's parent widget becomes the owner of the dialog when the
                        // button is clicked.
                        startUpNewConfig(data, builder.getParentWidget());
                    }
                }, !data.hasModifyPermission, null);

        // The button is registered with the parent widget before it is rendered into the builder.
        builder.getParentWidget().registerChild(newConfig);

        // Wraps the button in a fixed 150px-wide div.
        builder.appendElementStart("div", null, "width:150px;", null);
        newConfig.render(builder);
        builder.appendElementEnd("div");
    }

    private void startUpNewConfig(final WikiNewFormMacroData data, IHTMLJsContainerWidget widget) {
        // A fresh pane is created each time the dialog opens; the page returns it as its content
        // and createContent fills it.
        final HTMLContainer newConfigPane = new HTMLContainer();

        AbstractDialogPage page = new AbstractDialogPage() {

            @Override
            protected IHTMLJsWidget getContent() {
                return newConfigPane;
            }

            @Override
            protected IJSCallback getOkCallBack() {
                return new IJSCallback() {

                    @Override
                    public void callBack() {
                        // Closes the dialog first, so the subclass's handleOK runs after the
                        // dialog is gone.
                        closeCallBack.callBack();

                        AbstractWMRNewFormConfig.this.handleOK();
                    }
                };
            }

            @Override
            protected String getOKButtonIconURL() {
                return "/cydevia/ria/images/wizards/next.gif";
            }

            @Override
            protected IJSCallback getSaveCallBack() {
                // No save callback is supplied; the dialog offers only OK and cancel.
                return null;
            }

            @Override
            public IJSCallback getCancelCallBack() {
                return new IJSCallback() {
                    @Override
                    public void callBack() {
                        // Cancel only closes the dialog; handleOK is not called.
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
                return AbstractWMRNewFormConfig.this.getDialogLabel();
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

        Dialog dialog = new Dialog(page, getDialogLabel(), true);
        dialog.setWidth(480);
        dialog.setHeight(270);

        // Content is built before the dialog is registered and shown, so the combos exist and the
        // pane already has its HTML when it first appears.
        createContent(data, newConfigPane);

        widget.registerChild(dialog);
        dialog.show();
    }

    /**
     * Builds combo items from data.hats and data.wiTypes and registers the combos with the pane.
     * It then writes a table of bold, right-aligned labels beside the combos and sets that as the
     * pane's HTML.
     */
    protected void createContent(final WikiNewFormMacroData data, HTMLContainer newConfigPane) {
        // Assemble Views
        ArrayList<JComboBox.ComboBoxItem<String>> views = new ArrayList<JComboBox.ComboBoxItem<String>>();
        for (JSHat hat : data.hats) {
            // A hat with a null id is stored under the value "_default", so no view item carries a
            // null value.
            views.add(new JComboBox.ComboBoxItem<String>(hat.getName(),
                    hat.getId() == null ? "_default" : hat.getId(), null, null, null, null));
        }

        // configureType is called here and again below, and both calls must return the same
        // answer: the second call renders typesCombo, which only the first call creates.
        if (configureType()) {
            // Assemble Types
            ArrayList<JComboBox.ComboBoxItem<String>> wiTypes = new ArrayList<JComboBox.ComboBoxItem<String>>();
            // The first type entry is the unspecific choice with a null value, followed by one
            // item per entry in data.wiTypes.
            wiTypes.add(new JComboBox.ComboBoxItem<String>(
                    Localization.getString("definition.unspecific"),
                    null, null,
                    Localization.getString("administration.notifications.tooltip.notMergedWithUnspecific"),
                    null, null, null));
            for (JSEnumOption typeEnum : data.wiTypes) {
                wiTypes.add(new JComboBox.ComboBoxItem<String>(typeEnum.name, typeEnum.id, typeEnum.getIconUrl(), typeEnum.description, null, null));
            }
            typesCombo = new JComboBox<String>("", wiTypes, 150, false, false);
            newConfigPane.registerChild(typesCombo);
        }

        viewsCombo = new JComboBox<String>("", views, 150, false, false);
        newConfigPane.registerChild(viewsCombo);

        // Combine into One panel
        IHTMLJsBuilder builder = new HTMLBuilder();
        builder.appendElementStart("div", null, "padding:4px", null);
        builder.appendTable("2", "2", null, null);

        builder.appendHTML("<tr>");
        builder.appendCellStart(null, null, "right", null, null, "font-weight:bold;");
        builder.appendText(Localization.getString("definition.view") + ":");
        builder.appendHTML("</td><td>");
        // The combo is rendered after the literal HTML that closes the label cell and opens the
        // value cell.
        viewsCombo.render(builder);

        if (configureType()) {
            // Ends the view row and starts a second row for the type selection.
            builder.appendHTML("</td></tr><tr>");
            builder.appendCellStart(null, null, "right", null, null, "font-weight:bold;");
            builder.appendText(Localization.getString("definition.workItemType") + ":");
            builder.appendHTML("</td><td>");
            typesCombo.render(builder);
        }

        // Closes the last cell and row, then the table and div opened at the start.
        builder.appendHTML("</td></tr></table></div>");
        newConfigPane.setHTMLContent(builder.toString());
    }

    /**
     * Subclasses override this to return false when no type selection is wanted; the view combo is
     * built either way.
     */
    protected boolean configureType() {
        return true;
    }

}
