/*
 * Renders workflow statuses as a square matrix: a header row and a header column of status icons
 * and labels, and in each inner cell a combo box choosing the action for the transition from the
 * row status to the column status. Choosing in a combo creates a WFTransitionInfo, changes its
 * action or flags it removed in the shared transitions list, then notifies the registered
 * listeners. The public action and status methods are called when those lists change; they repoint
 * or unlink transitions that refer to the changed item and rebuild the table inside the container
 * div. serializeToXML writes the prototype, initial status and action, transitions and actions as
 * workflow XML.
 */
package com.cydevia.portal.js.editors.workflowdesigner;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.TableCellElement;
import com.google.gwt.dom.client.TableElement;
import com.google.gwt.dom.client.TableRowElement;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.cydevia.portal.shared.statusdesigner.EnumerationInfo;
import com.cydevia.portal.shared.workflowdesigner.WFActionInfo;
import com.cydevia.portal.shared.workflowdesigner.WFPrototype;
import com.cydevia.portal.shared.workflowdesigner.WFStatusInfo;
import com.cydevia.portal.shared.workflowdesigner.WFTransitionInfo;
import com.cydevia.portal.shared.xmlbuilder.CollectionElementBuilder;
import com.cydevia.portal.shared.xmlbuilder.XMLBuilder;
import com.cydevia.reina.web.js.css.CssFonts;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings({ "synthetic-access", "nls" })
public class WFTransitionMatrix extends HTMLJsContainerWidget {
    // Created and injected lazily on the first css() call, then shared by all instances.
    private static CssBundle cssBundle;

    public static final CSS css() {
        if (cssBundle == null) {
            cssBundle = GWT.create(CssBundle.class);
            // Injects the stylesheet into the page; without it the returned class names would
            // match no rules.
            cssBundle.css().ensureInjected();
        }
        return cssBundle.css();
    }

    private List<Listener> listeners = new ArrayList<Listener>();
    private @NotNull
    WFPrototype prototype;
    private List<WFStatusInfo> statuses;
    private List<WFActionInfo> actions;
    private List<WFTransitionInfo> transitions;
    private TableElement table;
    private DivElement container;
    private String containerId;
    // Keyed by column status id, then row status id, as 'to/from'; combos are reused across
    // rebuilds, so each is created, given its listener and registered as a child only once.
    private Map<String, JComboBox<WFActionInfo>> transitionCombos = new HashMap<String, JComboBox<WFActionInfo>>();
    // True only while setItems runs, so selection events raised by refilling a combo are not taken
    // as user choices.
    boolean ignoreSelectionChanged;
    private boolean readOnly;
    
    public WFTransitionMatrix(@NotNull WFPrototype prototype, List<? extends EnumerationInfo> statuses, List<WFActionInfo> actions,
            List<WFTransitionInfo> transitions, boolean readOnly) {
        this.prototype = prototype;
        this.statuses = (List<WFStatusInfo>) statuses;
        this.actions = actions;
        this.transitions = transitions;
        this.readOnly = readOnly;
    }

    // Emits one cell per status that passes isValidStatus, in the order and with the filter the
    // header row uses, so each cell lines up under its column header.
    private void renderRow(WFStatusInfo rowStatus, IHTMLJsBuilder builder) {
        builder.appendHTML("<tr>");
        renderHeader(rowStatus, builder, true);
        for (WFStatusInfo status : statuses) {
            if (isValidStatus(status) && !status.isRemoved()) {
                builder.appendElementStart("td", css().MatrixTableTd(), null, null);
                // Looked up by status ids rather than object identity, so the cell finds its
                // transition even after the status objects were replaced by others with the same
                // ids.
                WFTransitionInfo transition = findTransition(rowStatus, status);
                renderSelect(transition, builder, status, rowStatus);
                builder.appendElementEnd("td");
            }
        }
        builder.appendElementEnd("tr");
    }

    // A status without an id or label, or flagged removed, gets no header, no row and no column.
    private boolean isValidStatus(WFStatusInfo status) {
        if (status.id == null || status.label == null || status.isRemoved()) {
            return false;
        }
        return true;
    }

    // Writes a nested one-row table of icon and label; isRow picks the row-header style, otherwise
    // the vertical column-header style is used.
    private void renderHeader(WFStatusInfo rowStatus, IHTMLJsBuilder builder, boolean isRow) {
        builder.appendElementStart("th", isRow ? css().MatrixTableTh() : css().MatrixTableThVertical(), null, null);
        builder.appendTable("0", "1", null, null);
        builder.appendHTML("<tr><td>");
        // A status with no icon URL shows the generic status image.
        if (rowStatus.iconURL == null || rowStatus.iconURL == "") {
            builder.appendImage("/cydevia/ria/images/enums/status_generic.gif", null, null, null); 
        } else {
            builder.appendImage(rowStatus.getIconUrl(), null, null, rowStatus.description);
        }
        builder.appendHTML("</td>");
        builder.appendElementStart("td", CssFonts.css().basic(), null, null);
        builder.appendText(rowStatus.label);
        builder.appendHTML("</td></tr></table>");
    }

    // Linear scan returning the first transition whose from and to ids match, including
    // transitions flagged removed; entries with a null transition or null endpoint are skipped,
    // and null is returned when nothing matches.
    WFTransitionInfo findTransition(WFStatusInfo from, WFStatusInfo to) {
        String fromId = from.id, toId = to.id;
        for (WFTransitionInfo transition : transitions) {
            if (transition != null && transition.fromStatus != null && transition.fromStatus.id.equals(fromId) && transition.toStatus != null
                    && transition.toStatus.id.equals(toId)) {
                return transition;
            }
        }
        return null;
    }

    private void renderSelect(WFTransitionInfo transition, IHTMLJsBuilder builder, final WFStatusInfo status, final WFStatusInfo rowStatus) {
        List<JComboBox.ComboBoxItem<WFActionInfo>> items = new ArrayList<JComboBox.ComboBoxItem<WFActionInfo>>();
        // Column status first, then row status, so the same pair in the other direction gets its
        // own combo.
        String id = status.id + "/" + rowStatus.id;
        JComboBox<WFActionInfo> combo = transitionCombos.get(id);
        if (combo == null) {
            combo = new JComboBox<WFActionInfo>(null, new ArrayList<JComboBox.ComboBoxItem<WFActionInfo>>(), 100, false, false);
            combo.setDisabled(readOnly);
            // The listener needs a final reference to the combo it is attached to.
            final JComboBox<WFActionInfo> temp = combo;
            transitionCombos.put(id, combo);
            registerChild(combo);
            combo.addListener(new JComboBox.Listener() {
                @Override
                public void selectionChanged() {
                    if (!ignoreSelectionChanged) {
                        // The transition is looked up again when the event fires instead of being
                        // captured at render time, because an earlier choice in this cell may have
                        // created it since.
                        handleSelectChange(temp, findTransition(rowStatus, status));
                    }
                }

                @Override
                public void openChanged() {
                }
            });
        }
        // The first item carries no data; choosing it means no transition, which makes
        // handleSelectChange flag an existing one removed.
        items.add(new JComboBox.ComboBoxItem<WFActionInfo>("", null, null, null, null, null));
        for (WFActionInfo action : actions) {
            if (action.id != null && action.label != null && !action.isRemoved()) {
                items.add(new JComboBox.ComboBoxItem<WFActionInfo>(action.label, action.id, null, null, action, null));
            }
        }
        // The flag is raised around the refill so that a rebuild never creates or removes
        // transitions; finally clears it even if setItems throws.
        ignoreSelectionChanged = true;
        try {
            combo.setItems(items);
        } finally {
            ignoreSelectionChanged = false;
        }
        // Only a live transition with an action selects its action; removed transitions and those
        // whose action was cleared get no selection call here.
        if (transition != null && transition.action != null && !transition.isRemoved()) {
            combo.selectByValue(transition.action.id);
        }
        combo.render(builder);
    }

    // Maps the combo's current item onto the transition and returns the result: the empty item
    // flags an existing transition removed, an action with no transition creates one positioned
    // from the combo's cell, the same action revives the transition, and any other action replaces
    // it. Returns null when the empty item is chosen with no transition, or when no cell can be
    // found.
    WFTransitionInfo handleSelectChange(JComboBox<?> combo, WFTransitionInfo transition) {
        WFActionInfo selectedAction = (WFActionInfo) combo.getSelectedItem().getData();
        if (selectedAction == null) {
            if (transition != null) {
                transition.setRemoved(true);
                transition.setAdded(false);
                fireTransitionRemoved(transition);
            }
        } else if (transition == null) {
            transition = new WFTransitionInfo();
            transition.setAdded(true);
            transition.setRemoved(false);
            transition.action = selectedAction;
            // Without a rendered element the cell, and so its statuses, cannot be found; the new
            // transition is then dropped without being added or announced.
            if (combo.getJDOM() == null) {
                return null;
            }
            // The combo's element sits directly inside its td, so its parent gives the cell index
            // and the cell's parent the row index.
            TableCellElement td = (TableCellElement) combo.getJDOM().getParentNode();
            TableRowElement tr = (TableRowElement) td.getParentNode();

            // Subtracts 1 to skip the header row and header column. For example, row index 2 maps
            // to the second rendered status; invalid or removed statuses are not counted.
            transition.fromStatus = getStatusId(tr.getRowIndex() - 1);
            // The row gives the source status and the column the target, the same orientation
            // findTransition(rowStatus, status) uses when rendering.
            transition.toStatus = getStatusId(td.getCellIndex() - 1);
            // Appended to the shared list, so later lookups and serializeToXML see it.
            transitions.add(transition);
            fireTransitionAdded(transition);
        } else if (transition.action != null && transition.action.id == selectedAction.id) {
            // Listeners hear transitionAdded only when the transition was not already flagged
            // added; reviving a flagged-added one stays silent.
            boolean wasAdded = transition.isAdded();
            transition.setAdded(true);
            transition.setRemoved(false);
            if (!wasAdded) {
                fireTransitionAdded(transition);
            }
        } else {
            // Reached for a different action and also for a transition whose action was cleared;
            // both are reported as an action change.
            transition.action = selectedAction;
            transition.setAdded(true);
            transition.setRemoved(false);
            fireTransitionActionChanged(transition);
        }
        return transition;
    }

    // Returns the index-th status that passes isValidStatus, counting from 0, or null when no such
    // status exists. With statuses [A, removed B, C], index 1 gives C: the decrement runs only for
    // valid statuses because of the short-circuit, so B uses up no index.
    private WFStatusInfo getStatusId(int index) {
        for (WFStatusInfo status : statuses) {
            if (isValidStatus(status) && index-- == 0) {
                return status;
            }
        }
        return null;
    }

    // Receives the changes made through the combos; each event carries the affected
    // WFTransitionInfo.
    public static interface Listener {
        public void transitionAdded(WFTransitionInfo transition);

        public void transitionActionChanged(WFTransitionInfo transition);

        public void transitionRemoved(WFTransitionInfo transition);
    }

    public static interface CSS extends CssResource {
        String MatrixTable();

        String MatrixTableTh();

        String MatrixTableTd();

        String MatrixTableThCorner();

        String MatrixTableThVertical();

        String NoTransition();
    }

    protected static interface CssBundle extends ClientBundle {
        @ClientBundle.Source("WFTransitionMatrix.css")
        CSS css();
    }

    @Override
    public Element getJDOM() {
        return table;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    private static interface ListenerAction {
        void fire(Listener listener);
    }

    // Calls the listeners in registration order.
    private void fireListeners(ListenerAction listenerAction) {
        for (Listener listener : listeners) {
            listenerAction.fire(listener);
        }
    }

    private void fireTransitionAdded(final WFTransitionInfo transition) {
        fireListeners(new ListenerAction() {
            @Override
            public void fire(Listener listener) {
                listener.transitionAdded(transition);
            }
        });
    }

    private void fireTransitionActionChanged(final WFTransitionInfo transition) {
        fireListeners(new ListenerAction() {
            @Override
            public void fire(Listener listener) {
                listener.transitionActionChanged(transition);
            }
        });
    }

    private void fireTransitionRemoved(final WFTransitionInfo transition) {
        fireListeners(new ListenerAction() {
            @Override
            public void fire(Listener listener) {
                listener.transitionRemoved(transition);
            }
        });
    }

    public void actionAdded() {
        handleActionsCountChange();
    }

    // Only a removed action unlinks anything: every transition using its id loses its action. The
    // table is rebuilt in every case, so label changes also show.
    public void actionChanged(WFActionInfo action) {
        if (action.id != null) {
            if (action.isRemoved()) {
                for (WFTransitionInfo tr : transitions) {
                    if (tr.action != null && tr.action.id != null && tr.action.id.equals(action.id)) {
                        tr.action = null;
                    }
                }
            }
        }
        recreateTableContent();
    }

    // Unlinks transitions by id whether or not the action is flagged removed, then rebuilds.
    public void actionRemoved(WFActionInfo action) {
        if (action.id != null) {
            for (WFTransitionInfo tr : transitions) {
                if (tr.action != null && tr.action.id != null && tr.action.id.equals(action.id)) {
                    tr.action = null;
                }
            }
        }
        handleActionsCountChange();
    }

    private void handleActionsCountChange() {
        recreateTableContent();
    }

    public void statusAdded() {
        recreateTableContent();
    }

    // For a removed status, transitions that point to it by id are repointed to this very object
    // so they see its removed flag. The rebuild runs in a 10 ms timeout, so it happens after the
    // current event handling returns.
    public void statusChanged(WFStatusInfo status) {
        if (status.isRemoved() && status.id != null) {
            for (WFTransitionInfo tr : transitions) {
                if (tr.fromStatus != null && tr.fromStatus.id != null && tr.fromStatus.id.equals(status.id)) {
                    tr.fromStatus = status;
                }
                if (tr.toStatus != null && tr.toStatus.id != null && tr.toStatus.id.equals(status.id)) {
                    tr.toStatus = status;
                }
            }
        }

        JSContext.setJSTimeout(new IJSCallback() {
            @Override
            public void callBack() {
                recreateTableContent();
            }
        }, 10);
    }

    // Repoints matching transitions to the given object without checking its removed flag, then
    // rebuilds at once.
    public void statusRemoved(WFStatusInfo status) {
        for (WFTransitionInfo tr : transitions) {
            if (tr.fromStatus != null && tr.fromStatus.id != null && tr.fromStatus.id.equals(status.id)) {
                tr.fromStatus = status;
            }
            if (tr.toStatus != null && tr.toStatus.id != null && tr.toStatus.id.equals(status.id)) {
                tr.toStatus = status;
            }
        }
        recreateTableContent();
    }

    // Rebuilds only the table markup inside the container div as an HTML string; it does nothing
    // while the container cannot be found in the document. Existing combos are reused from
    // transitionCombos and rendered again.
    void recreateTableContent() {
        if (getContainer() != null) {
            IHTMLJsBuilder builder = new HTMLBuilder();
            renderTableContent(builder);
            container.setInnerHTML(builder.toString());
        }
    }
    
    // The root carries the prototype, the first status flagged isInitial whether removed or not,
    // and the first initial action not flagged removed. The full transitions and actions lists are
    // handed to addCollection, each element writing itself with buildXML; upToRoot between them
    // makes actions a sibling of transitions.
    public String serializeToXML() {
        final XMLBuilder builder = new XMLBuilder("workflow");
        builder.addAttribute("prototype", prototype.getPrototype());
        for (WFStatusInfo status : statuses) {
            if (status.isInitial) {
                builder.addAttribute("initial-status", status.id);
                break;
            }
        }
        for (WFActionInfo action : actions) {
            if (action.isInitial && !action.isRemoved()) {
                builder.addAttribute("initial-action", action.id);
                break;
            }
        }
        builder.addBelow("transitions");
        builder.addCollection(transitions, new CollectionElementBuilder() {
            public void buildElement(Object element) {
                WFTransitionInfo info = (WFTransitionInfo) element;
                info.buildXML(builder);
            }
        });
        builder.upToRoot();
        builder.addBelow("actions");
        builder.addCollection(actions, new CollectionElementBuilder() {
            public void buildElement(Object element) {
                WFActionInfo info = (WFActionInfo) element;
                info.buildXML(builder);
            }
        });

        return builder.toString();
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        // The cached container is cleared because the div gets a new id from the builder on each
        // render; getContainer looks it up again by that id.
        container = null;
        containerId = builder.appendElementStart("div", null, "padding-top:10px; overflow: auto;", null, true, null);
        renderTableContent(builder);
        builder.appendElementEnd("div");
    }

    // A corner cell, then one column header per valid status, then one row per valid status;
    // applying the same filter on both axes keeps the matrix square and matches the index
    // arithmetic in handleSelectChange and getStatusId.
    private void renderTableContent(IHTMLJsBuilder builder) {
        table = null;
        builder.appendTable("0", "0", css().MatrixTable(), null, true, null);
        builder.appendElementStart("tr", null, null, null);
        builder.appendElementStart("th", css().MatrixTableThCorner(), null, null);
        builder.appendElementEnd("th");
        if (statuses != null) {
            for (WFStatusInfo status : statuses) {
                if (isValidStatus(status)) {
                    renderHeader(status, builder, false);
                }
            }
        }
        builder.appendElementEnd("tr");
        if (statuses != null) {
            for (WFStatusInfo status : statuses) {
                if (!status.isRemoved() && isValidStatus(status)) {
                    renderRow(status, builder);
                }
            }
        }
        builder.appendElementEnd("table");
    }

    // Resolved lazily by id because render only writes markup; the lookup finds nothing until that
    // markup is in the document, and is retried on each call until it succeeds.
    private Element getContainer() {
        if (container == null) {
            container = (DivElement) Document.get().getElementById(containerId);
        }
        return container;
    }
}
