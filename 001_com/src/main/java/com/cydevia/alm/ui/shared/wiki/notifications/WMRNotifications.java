/*
 * Renders a wiki macro that edits notification rules: the macro data fills a NotificationsEditor,
 * which sits in a preview panel below a WikiComponentToolbar. The toolbar's save, revert and
 * remove actions call the wiki data service. Save and revert replies replace the shared data
 * field, reload the editor model and refresh the toolbar. Edits travel the other way, through a
 * model listener that reports the editor's modified state to the toolbar. The editor model exists
 * only after render creates it, and checkDiscardChanges depends on the toolbar that render builds.
 */
package com.cydevia.alm.ui.shared.wiki.notifications;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.wiki.WikiDataService;
import com.cydevia.alm.ui.client.wiki.WikiDataServiceAsync;
import com.cydevia.alm.ui.shared.wiki.WikiComponentToolbar;
import com.cydevia.java2js.js.client.widgets.JSPreviewPanel;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.wiki.DefaultWikiMacroRenderer;
import com.cydevia.portal.shared.wiki.WikiMacro;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarButton;
import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.Iterator;
import java.util.List;

public class WMRNotifications extends DefaultWikiMacroRenderer {

    /**
     * Asynchronous RPC proxy made by GWT deferred binding and passed through CydeviaRPCRB.setTo;
     * the save, revert and remove actions all go through it.
     */
    WikiDataServiceAsync service = (WikiDataServiceAsync) CydeviaRPCRB.setTo(GWT
            .create(WikiDataService.class));

    WikiComponentToolbar toolbar;

    /**
     * Created once with the renderer and reused by every render call, which builds a new model in
     * it each time.
     */
    NotificationsEditor editor = new NotificationsEditor(this);

    /**
     * Last macro data seen: render sets it, and the save and revert replies replace it.
     */
    NotificationsMacroData data;
    /**
     * Starts false, so the advanced column stays hidden until the toolbar's show/hide button flips
     * it.
     */
    boolean advancedColumnVisible;

    public WMRNotifications() {
        setupEditor();
    }

    /**
     * Pushes the initial advanced-column flag, false at construction, into the editor.
     */
    private void setupEditor() {
        editor.setAdvancedColumnVisible(advancedColumnVisible);
    }

    @Override
    public void render(IHTMLBuilder h, WikiMacro macro) {
        // A null payload renders a short text and returns before the toolbar is built, so toolbar
        // stays null and checkDiscardChanges returns true.
        data = (NotificationsMacroData) macro.data;

        if (data == null) {
            h.appendHTML("Notifications: Data null");
            return;
        }

        // Allowed targets and events are given to the editor before createModel runs further down.
        editor.setAllowedValues(data.allowedTargets, data.allowedEvents);

        toolbar = new WikiComponentToolbar(data.existConfiguration, false, data.hasModifyPermission) {

            ToolbarButton showHideButton;

            @Override
            protected void handleRevert(final ToolbarActionCallback callback) {
                // Revert sends null in place of serialized XML. A non-null reply replaces data and
                // the editor rows; a null reply just ends the action with no message.
                service.saveNotifications(NavigationControler.getInstance().getCurrentContext().getScope()
                        .getProjectId(), null, new RPCRegisteredCallback<NotificationsMacroData>() {
                    @Override
                    public void callback(NotificationsMacroData result) {
                        if (result == null) {
                            callback.done(null);
                            return;
                        }
                        data = result;
                        editor.getModel().setData(result.elements);
                        toolbar.updateToolbarConfig(data.existConfiguration, false);

                        callback.done(null);
                    }
                });
            }

            @Override
            protected void handleSave(final ToolbarActionCallback callback) {
                // Save sends the editor contents as XML for the current project's id, and the
                // reply decides which localized message the toolbar gets.
                service.saveNotifications(NavigationControler.getInstance().getCurrentContext().getScope()
                        .getProjectId(), editor.serializeToXML(), new RPCRegisteredCallback<NotificationsMacroData>() {
                    @Override
                    public void callback(NotificationsMacroData result) {
                        if (result == null) {
                            callback.done(Localization.getString("administration.configWasntSaved"));
                        } else {
                            data = result;
                            toolbar.updateToolbarConfig(data.existConfiguration, false);
                            editor.getModel().setData(result.elements);

                            callback.done(Localization.getString("administration.configSaved"));
                        }
                    }
                });
            }

            @Override
            protected boolean isEditorEmpty() {
                // True when no model exists yet, which holds until render reaches createModel.
                if (editor.getModel() == null) {
                    return true;
                }

                boolean empty = true;
                // This local list shadows the macro data field of the same name.
                List<IJSListItem> data = editor.getModel().getData();

                // Each row except the last counts as content if it is added, modified or not
                // removed; the last row counts only if modified. Example: rows [removed, untouched
                // last] give true, while [not removed, untouched last] give false.
                for (Iterator<IJSListItem> it = data.iterator(); it.hasNext();) {
                    JSNotificationElement item = (JSNotificationElement) it.next();

                    if (it.hasNext()) {
                        if (item.isAdded() || item.isModified() || !item.isRemoved()) {
                            empty = false;
                        }
                    } else {
                        if (item.isModified()) {
                            empty = false;
                        }
                    }
                }

                return empty;
            }

            @Override
            protected String validateEditor() {
                return editor.validate();
            }

            @Override
            protected void enableAllInputs(boolean enabled) {
                // The null check matters because createModel runs only after toolbar.render inside
                // render.
                editor.setReadOnly(!enabled);

                if (editor.getModel() != null) {
                    editor.getModel().setCanAdd(enabled);
                    editor.getModel().setCanRemove(enabled);
                }
            }

            @Override
            protected void handleRemoveProjectConfiguration(final ToolbarActionCallback callback) {
                // Asks the service to remove the notification targets configuration location for
                // this project id, then hands the returned string to the toolbar as its message.
                service.removeConfigLocation("com.cydevia.psvn.event.notification.targets", null, getProjectId(),
                        new RPCRegisteredCallback<String>() {
                            @Override
                            public void callback(String result) {
                                callback.done(result);
                            }
                        });
            }

            @Override
            protected JButton getOptionalControl() {
                // The button is kept in showHideButton so its own handler can read its disabled
                // state and change its label.
                showHideButton = new ToolbarButton(Localization
                        .getString("administration.notifications.showAdvancedSettings"), null, Localization
                        .getString("administration.notifications.showHideAdvancedSettings.tooltip"),
                        new IJSEventHandler() {

                            @Override
                            public void handleEvent(Event event, Node element) {
                                // Clicks on a disabled button are ignored. Otherwise the flag
                                // toggles, the editor is resized, and the label switches to the
                                // opposite action, so after the column is shown the button offers
                                // to hide it.
                                if (!showHideButton.isDisabled()) {
                                    advancedColumnVisible = !advancedColumnVisible;

                                    editor.setAdvancedColumnVisible(advancedColumnVisible);
                                    editor.sizeChanged();

                                    if (advancedColumnVisible) {
                                        showHideButton
                                                .setLabel(Localization
                                                        .getString("administration.notifications.hideAdvancedSettings"));
                                    } else {
                                        showHideButton
                                                .setLabel(Localization
                                                        .getString("administration.notifications.showAdvancedSettings"));
                                    }
                                }
                            }
                        }, false);
                return showHideButton;
            }
        };

        // The create/delete button appears only when getProjectId() returns non-null.
        toolbar.setCreateDeleteButtonVisible(getProjectId() != null);
        toolbar.setPathToXMLFile(".cydevia/notifications/notifications.xml");

        // This bordered outer div wraps both the toolbar and the panel, and the last
        // appendElementEnd closes it.
        h.appendElementStart("div", null, "border:1px solid #BABABA;padding:1px;", null);
        h.getParentWidget().registerChild(toolbar);
        toolbar.render(h);

        editor.setReadOnly(!data.hasModifyPermission);
        // Rows can be added or removed only when the toolbar is editable and the user has modify
        // permission.
        editor.createModel(data.elements, Localization.getString("administration.notifications.label.elements"), null,
                false, toolbar.isEditable() && data.hasModifyPermission, toolbar.isEditable()
                        && data.hasModifyPermission, false);

        // Only dataChanged does anything: it passes editor.isModified() to the toolbar. The other
        // callbacks are empty.
        editor.getModel().addListener(new JSEditorModel.Listener() {
            @Override
            public void readOnlyChanged() {
            }

            @Override
            public void requiredChanged() {
            }

            @Override
            public void oldDataChanged() {
            }

            @Override
            public void dataChanged() {
                toolbar.dataChanged(editor.isModified());
            }

            @Override
            public void canRemoveChanged() {
            }

            @Override
            public void canAddChanged() {
            }

            @Override
            public void allowedValuesChanged() {
            }
        });
        editor.setEditOnDemand(false);

        h.appendElementStart("div", null, "padding-left:10px;padding-right:10px;padding-bottom:10px;", null);
        JSPreviewPanel actionsPanel = new JSPreviewPanel(Localization
                .getString("administration.notifications.eventsAndTargets"), true) {

            @Override
            public void sizeChanged() {
            }
        };

        actionsPanel.setFullSize(true);
        actionsPanel.setContent(editor);
        h.getParentWidget().registerChild(actionsPanel);
        actionsPanel.render(h);
        // Closes the inner padding div first, then the outer bordered div.
        h.appendElementEnd("div");
        h.appendElementEnd("div");
    }

    @Override
    public boolean checkDiscardChanges() {
        // With no toolbar, or a saved one, changes may be discarded without asking; otherwise the
        // user is asked to confirm.
        return toolbar == null || toolbar.isSaved() ? true : askForConfirmation();
    }

}
