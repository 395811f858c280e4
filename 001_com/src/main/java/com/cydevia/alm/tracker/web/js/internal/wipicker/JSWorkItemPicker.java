/*
 * Icon widget that opens a popup for searching work items and reports the chosen item to
 * registered listeners. Clicking the icon calls show, which builds a new popup with a
 * QPWorkItemPicker query panel above a PickerTable. The panel's search callback passes its query
 * and selected scope into the table. Selecting a row turns the item into an id string and a
 * JSWorkItem, fires both listener methods and closes the popup. Allowed types and id only reach a
 * panel created by a later show, while setScope also updates a panel that already exists.
 */
package com.cydevia.alm.tracker.web.js.internal.wipicker;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.js.internal.querypanel.QPWorkItemPicker;
import com.cydevia.alm.tracker.web.js.internal.treetable.RowData;
import com.cydevia.portal.internal.shared.navigation.ProjectGroupScope;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JIconAction;
import com.cydevia.reina.web.js.widgets.JSBorderLayout;
import com.cydevia.reina.web.js.widgets.JSPopupWindow;
import com.cydevia.reina.web.js.widgets.tree.JTreeModel;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.shared.layouts.BorderLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings({ "ucd", "unchecked" })
public class JSWorkItemPicker extends HTMLJsContainerWidget {
    // Created by the first css() call and shared by all instances; the stylesheet is injected only
    // at that creation.
    private static CssBundle CSSB;

    private JSPopupWindow window;
    private QPWorkItemPicker panel;
    private JIconAction icon;
    private PickerTable table;

    public static interface CSS extends CssResource {
        String Icon();
    }

    protected static interface CssBundle extends ClientBundle {
        @Source("JSWorkItemPicker.css")
        CSS css();
    }

    public static final CSS css() {
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    // Both fire methods notify listeners in the order they were added, and a listener added twice
    // is notified twice.
    private List<Listener> listeners = new ArrayList<Listener>();
    // Optional; when null, show searches from the root project group scope and every item that has
    // a project gets a project prefix in its id.
    private IScope scope;
    private Set<String> allowedTypes;
    private String id;

    public JSWorkItemPicker() {
        icon = new JIconAction("/cydevia/ria/images/control/select_wi.gif", new IJSEventHandler() {
            public void handleEvent(Event event, Node target) {
                show();
            }
        }, css().Icon(), Localization.getString("form.workItemPicker.tooltip"), true);
        registerChild(icon);
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        icon.render(builder);
    }

    // Toggles the icon as well as this container, because getJDOM exposes the icon's element as
    // this widget's element.
    @Override
    public void setVisible(boolean visible) {
        icon.setVisible(visible);
        super.setVisible(visible);
    }

    // Stores the scope for later shows and forwards it to a panel created by an earlier show.
    public void setScope(IScope scope) {
        this.scope = scope;
        if (panel != null) {
            panel.setScope(scope);
        }
    }

    // Each call drops the previous window's child registration and builds a new window, panel and
    // table, so no earlier search results carry over.
    public void show() {
        if (window != null) {
            unRegisterChild(window);
        }
        window = new JSPopupWindow(Localization.getString("form.workItemPicker"));
        registerChild(window);
        window.setWidth(900);
        window.setHeight(500);

        panel = new QPWorkItemPicker();
        panel.setUserId(NavigationControler.getInstance().getCurrentUser().getId());
        if (scope != null)
            panel.setScope(scope);
        else
            panel.setScope(new ProjectGroupScope("/"));
        panel.setPickerParams(allowedTypes, id);
        table = new PickerTable(false);
        // On each search the table is rescoped to the scope chosen in the panel before the panel's
        // query is run, so results follow the user's choice rather than the initial scope.
        panel.setSearchCallback(new IJSCallback() {
            public void callBack() {
                table.setScope(panel.getSelectedScope());
                table.updateTable(panel.constructQuery());
            }
        });
        table.getModel().addModelListener(new JTreeModel.DefaultTreeModelListener<RowData>() {
            @Override
            public void nodesSelected(Set<JTreeModelNode<RowData>> nodes) {
                List<String> ids = new ArrayList<String>();
                List<JSWorkItem> wis = new ArrayList<JSWorkItem>();
                // Ids are relative to the picker's scope: with scope project A, item 12 of project
                // A gives "12" and item 7 of project B gives "B/7".
                for (JTreeModelNode<RowData> node : nodes) {
                    // Assumes every row object in this table is a JSWorkItem.
                    JSWorkItem wi = (JSWorkItem) node.getData().object;
                    String projectPart = "";
                    String projectId = null;
                    if (scope != null) {
                        projectId = scope.getProjectId();
                    }
                    if (wi.projectId != null && !wi.projectId.equals(projectId)) {
                        projectPart = wi.projectId + "/";
                    }
                    ids.add(projectPart + wi.id);
                    wis.add(wi);
                }
                // String ids are fired before the work item objects, and the popup closes only
                // after both, so listeners run while it is still open.
                fireWiClicked(ids);
                fireWiClicked2(wis);
                close();
            }
        });
        // Sets the table's scope before any search; without a picker scope the table keeps its own
        // until the first search callback.
        if (scope != null) {
            table.setScope(scope);
        }
        HTMLComposite composite = new HTMLComposite();
        composite.setLayout(new JSBorderLayout(null, null));
        composite.addChild(panel, new BorderLayout.Data("top"));
        composite.addChild(table, new BorderLayout.Data("middle"));
        window.setContent(composite);
        window.show();
    }

    // Needs a window created by show; afterwards window is null until the next show.
    public void close() {
        unRegisterChild(window);
        window.close();
        window = null;
    }

    @Override
    public Element getJDOM() {
        return icon.getJDOM();
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    // Passes the same list object to every listener.
    public void fireWiClicked(List<String> workItemIds) {
        for (Listener listener : listeners) {
            listener.wisClicked(workItemIds);
        }
    }

    public void fireWiClicked2(List<JSWorkItem> workItems) {
        for (Listener listener : listeners) {
            listener.wisClicked2(workItems);
        }
    }

    public interface Listener {
        public void wisClicked(List<String> workItemIds);

        public void wisClicked2(List<JSWorkItem> workItems);
    }

    public void setAllowedTypes(Set<String> allowedTypes) {
        this.allowedTypes = allowedTypes;
    }

    public void setId(String id) {
        this.id = id;
    }

    // Restores the default tooltip, which setDisabled replaces with the reason text.
    public void setEnabled() {
        icon.setDisabled(false);
        icon.setTitle(Localization.getString("form.workItemPicker.tooltip"));
    }

    public void setDisabled(@NotNull String reason) {
        icon.setDisabled(true);
        icon.setTitle(reason);
    }

}
