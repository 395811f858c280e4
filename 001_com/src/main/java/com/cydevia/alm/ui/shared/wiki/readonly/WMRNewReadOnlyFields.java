/*
 * Renders a wiki button that opens a dialog for choosing a view and a work item type for a new
 * read-only field configuration. On OK the dialog closes and the app navigates to the read-only
 * fields page, with both choices' names and ids in the query string. The two combo fields are
 * replaced each time the dialog opens and are read later by the OK callback, so they always
 * reflect the most recently opened dialog.
 */
package com.cydevia.alm.ui.shared.wiki.readonly;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.projects.web.shared.JSHat;
import com.cydevia.alm.ui.shared.wiki.WikiNewFormMacroData;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.wiki.DefaultWikiMacroRenderer;
import com.cydevia.portal.shared.wiki.WikiMacro;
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
import java.util.Iterator;

/**
 * Wiki renderer for creating new Read-Only Fields.
 */
public class WMRNewReadOnlyFields extends DefaultWikiMacroRenderer {

    /**
     * Rebuilt in startUpNewConfig and read in the dialog's OK callback.
     */
    private JComboBox<JComboBox.ComboBoxItem<String>> viewsCombo;
    private JComboBox<JComboBox.ComboBoxItem<String>> typesCombo;

    @Override
    public void render(final IHTMLBuilder builder, WikiMacro macro) {
        final WikiNewFormMacroData data = (WikiNewFormMacroData) macro.data;
        if (data == null) {
            // With no macro data, a plain marker text is shown instead of the button.
            builder.appendHTML("New Read-only Fields: Data null");
        } else {
            // The button receives the negated modify permission, so its state follows whether the
            // user may change configurations. Its click handler opens the dialog under the
            // builder's parent widget.
            JButton newConfig = new JButton(Localization.getString("administration.workItems.createNewReadOnlyFields"),
                    "/cydevia/ria/images/actions/edit.gif", null, new IJSEventHandler() {
                        public void handleEvent(Event event, Node target) {
                            startUpNewConfig(data, builder.getParentWidget());
                        }

                    }, !data.hasModifyPermission, null);
            // Registered before rendering so the button's click handler is connected.
            builder.getParentWidget().registerChild(newConfig);
            builder.appendElementStart("div", null, "width:150px;", null);
            newConfig.render(builder);
            builder.appendElementEnd("div");
        }
    }

    private void startUpNewConfig(final WikiNewFormMacroData data, final IHTMLJsContainerWidget widget) {
        // Left empty at this point and filled with HTML further down. The page returns it from
        // getContent, so the dialog shows the filled pane.
        final HTMLContainer newConfigPane = new HTMLContainer();
        AbstractDialogPage page = new AbstractDialogPage() {

            @Override
            protected IJSCallback getSaveCallBack() {
                // No save callback is provided. The dialog is driven by OK and cancel.
                return null;
            }

            @Override
            public IJSCallback getCancelCallBack() {
                return new IJSCallback() {
                    @SuppressWarnings("synthetic-access")
                    public void callBack() {
                        // Cancel only closes the dialog.
                        closeCallBack.callBack();
                    }
                };
            }

            @Override
            protected IJSCallback getOkCallBack() {
                return new IJSCallback() {
                    @SuppressWarnings("synthetic-access")
                    public void callBack() {
                        // Closes the dialog first, then navigates. For example, type "Task"/"task"
                        // and view "H"/"h" give
                        // "#page:workitems/readonlyfields?typeName=Task&typeId=task&hatId=h&hatName=H".
                        closeCallBack.callBack();
                        NavigationControler
                                .getInstance()
                                .navigate(
                                        "#page:workitems/readonlyfields" + "?typeName="
                                                + typesCombo.getSelectedItem().getText() + "&typeId="
                                                + typesCombo.getSelectedItem().getValue() + "&hatId="
                                                + viewsCombo.getSelectedItem().getValue() + "&hatName="
                                                + viewsCombo.getSelectedItem().getText());
                    }
                };
            }

            @Override
            protected String getOKButtonIconURL() {
                return "/cydevia/ria/images/wizards/next.gif";
            }

            @Override
            protected String getTitle() {
                return Localization.getString("administration.workItems.createNewReadOnlyFields");
            }

            @Override
            protected String getTitleImage() {
                return "/cydevia/ria/images/wizards/feedback.gif";
            }

            @Override
            protected IHTMLJsWidget getContent() {
                return newConfigPane;
            }

            @Override
            protected boolean showCancelButton() {
                return true;
            }

            @Override
            protected String getOkLabel() {
                return Localization.getString("definition.next");
            }
        };
        Dialog<?> dialog = new Dialog(page, Localization.getString("administration.workItems.createNewReadOnlyFields"),
                true);
        dialog.setWidth(450);
        dialog.setHeight(270);

        ArrayList views = new ArrayList();
        // Each view becomes a combo item with the name as its label and the id as its value. A
        // view with a null id gets the value "_default".
        for (Iterator iterator = data.hats.iterator(); iterator.hasNext();) {
            JSHat hat = (JSHat) iterator.next();
            views.add(new JComboBox.ComboBoxItem(hat.getName(), hat.getId() == null ? "_default" : hat.getId(), null,
                    null, null, null));
        }
        ArrayList wiTypes = new ArrayList();
        // The "unspecific" entry is added first with a null value, ahead of the real types, so it
        // is the first option.
        wiTypes.add(new JComboBox.ComboBoxItem(Localization.getString("definition.unspecific"), null, null, Localization.getString("administration.notifications.tooltip.notMergedWithUnspecific"), null, null, null));
        for (Iterator iterator = data.wiTypes.iterator(); iterator.hasNext();) {
            JSEnumOption typeEnum = (JSEnumOption) iterator.next();
            wiTypes.add(new JComboBox.ComboBoxItem(typeEnum.name, typeEnum.id, typeEnum.getIconUrl(),
                    typeEnum.description, null, null));
        }

        // Both combos are registered on the pane before its HTML is set, so their event handlers
        // are connected when the markup appears.
        viewsCombo = new JComboBox<JComboBox.ComboBoxItem<String>>("", views, 150, false, false);
        newConfigPane.registerChild(viewsCombo);
        typesCombo = new JComboBox<JComboBox.ComboBoxItem<String>>("", wiTypes, 150, false, false);
        newConfigPane.registerChild(typesCombo);

        // Builds a two-row table with bold, right-aligned labels: view with its combo, then work
        // item type with its combo.
        IHTMLJsBuilder builder = new HTMLBuilder();
        builder.appendElementStart("div", null, "padding:4px", null);
        builder.appendTable("2", "2", null, null);
        builder.appendHTML("<tr>");
        builder.appendCellStart(null, null, "right", null, null, "font-weight:bold;");
        builder.appendText(Localization.getString("definition.view") + ":");
        builder.appendHTML("</td><td>");
        viewsCombo.render(builder);
        builder.appendHTML("</td></tr><tr>");
        builder.appendCellStart(null, null, "right", null, null, "font-weight:bold;");
        builder.appendText(Localization.getString("definition.workItemType") + ":");
        builder.appendHTML("</td><td>");
        typesCombo.render(builder);
        builder.appendHTML("</td></tr></table></div>");
        newConfigPane.setHTMLContent(builder.toString());

        // Registered under the widget that hosts the button before being shown.
        widget.registerChild(dialog);
        dialog.show();
    }

}
