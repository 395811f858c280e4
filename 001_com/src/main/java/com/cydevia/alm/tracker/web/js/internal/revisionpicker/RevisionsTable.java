/*
 * Lists revisions in a query table with message, author and created columns, plus a name column
 * whose cells can be clicked. A click on a cell's icon or name passes that row's revision to every
 * registered listener, in the order they were added. The base table drives loading and rendering;
 * this class supplies the column set, the ID column renderer, the prototype name, the placeholder
 * node and the sorting string.
 */
package com.cydevia.alm.tracker.web.js.internal.revisionpicker;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.portal.js.viewers.treetable.JSUIOQueryTable;
import com.cydevia.portal.shared.JSRevision;
import com.cydevia.reina.web.js.html.HandlerReference;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnModel;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RevisionsTable extends JSUIOQueryTable<JSRevision> {

    /**
     * Static, so it is built once and shared by every table; the LinkedHashMap keeps the column
     * order as message, author, created.
     */
    private static Map<String, JSUIOQueryTable.ColumnInfo> defaultColumns;
    /**
     * A listener added twice is kept twice and is therefore notified twice.
     */
    private List<Listener> listeners = new ArrayList<Listener>();

    public interface Listener {
        public void revisionSelected(JSRevision revision);
    }

    public RevisionsTable() {
        createDefaultTable();
        init();
    }

    @Override
    protected Map<String, ColumnInfo> getDefaultColumns() {
        // Built lazily on the first request, so the localized headers are resolved only then.
        if (defaultColumns == null) {
            defaultColumns = new LinkedHashMap<String, ColumnInfo>();
            defaultColumns.put("message", new ColumnInfo("message", Localization.getString("definition.message"), true, true, 200, "left")); //$NON-NLS-1$ //$NON-NLS-2$
            defaultColumns.put("author", new ColumnInfo("author", Localization.getString("definition.author"), true, true, 90, "left"));
            defaultColumns.put("created", new ColumnInfo("created", Localization.getString("definition.created"), true, true, 90, "left")); //$NON-NLS-1$
        }
        return defaultColumns;
    }

    @Override
    protected JSTableColumnModel<JSRevision> createIDColumnModel() {
        // The ID column has the key "name", and each of its cells shows a select icon followed by
        // the underlined revision name.
        return new JSTableColumnModel<JSRevision>(columnsModel, true, true, true, 100, true, "left") { //$NON-NLS-1$

            @Override
            public String getId() {
                return "name"; //$NON-NLS-1$
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("definition.name")); //$NON-NLS-1$
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, final JSRevision data, IHTMLJsContainerWidget container) {
                // The click handler is attached to the wrapping div, so a click on either the icon
                // or the name fires it. data is final so that the handler captures this row's
                // revision.
                List<HandlerReference> list = new ArrayList<HandlerReference>();
                list.add(registerEventHandler("click", new IJSEventHandler() { //$NON-NLS-1$
                    @Override
                    public void handleEvent(Event event, Node target) {
                        fireRevisionClicked(data);
                    }

                }, false));
                builder.appendElementStart("div", null, null, null, false, list);
                builder.appendImage("/cydevia/ria/images/actions/select_revision.gif", null, "height:16px;width:16px;vertical-align:middle;margin-right:2px", Localization.getString("definition.select"));
                builder.appendElementStart("span", null, "text-decoration:underline;", null); //$NON-NLS-1$ //$NON-NLS-2$
                builder.appendText(data.getName());
                builder.appendElementEnd("span");
                builder.appendElementEnd("div");
            }

        };
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * Removes only the first occurrence, so a listener added twice stays registered once.
     */
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Listeners must not add or remove listeners while being notified, because the ArrayList
     * iterator would then throw ConcurrentModificationException.
     */
    public void fireRevisionClicked(JSRevision revision) {
        for (Listener listener : listeners) {
            listener.revisionSelected(revision);
        }
    }

    @Override
    protected String getPrototypeName() {
        return "Revision"; //$NON-NLS-1$
    }

    @Override
    protected JTreeModelNode<JSRevision> createNodeForRemaining(String uri) {
        // Creates a placeholder node that carries only the URI and leaves the other text fields as
        // empty strings.
        return new JTreeModelNode<JSRevision>(uri, "", "", true, null, true, null, null);
    }

    @Override
    public String getSortingString() {
        // Returned unchanged to the base query table, which applies it as the row order.
        return "~created.2";
    }
}
