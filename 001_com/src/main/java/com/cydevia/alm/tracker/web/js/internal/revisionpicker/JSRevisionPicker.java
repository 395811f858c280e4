/*
 * Lets the user pick a revision from a popup opened by clicking an icon. show builds a new window,
 * query panel, revision table and detail frame each time, then runs a search. In linked-work-item
 * mode, the revision names for wiUri are fetched by RPC and OR-joined into the table query, and
 * the query panel is left out. Otherwise the panel builds the query. Selecting a row loads its
 * details into the named frame. Clicking a revision notifies every listener and closes the window,
 * and listeners are also told when the window is closed.
 */
package com.cydevia.alm.tracker.web.js.internal.revisionpicker;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.tracker.web.js.internal.querypanel.QPRevisionPicker;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.tracker.WorkItemDataService;
import com.cydevia.alm.ui.client.tracker.WorkItemDataServiceAsync;
import com.cydevia.portal.internal.shared.navigation.ProjectScope;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.JSRevision;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.HTMLSplitPane;
import com.cydevia.reina.web.js.widgets.JFrame;
import com.cydevia.reina.web.js.widgets.JIconAction;
import com.cydevia.reina.web.js.widgets.JSBorderLayout;
import com.cydevia.reina.web.js.widgets.JSPopupWindow;
import com.cydevia.reina.web.js.widgets.tree.JTreeModel;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.layouts.BorderLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class JSRevisionPicker extends HTMLJsContainerWidget {
    // ------ CSS BUNDLE -----------------------
    public interface CSS extends CssResource {
        String Icon();
    }

    protected interface CssBundle extends ClientBundle {
        @Source("JSRevisionPicker.css")
        CSS css();
    }

    /**
     * Created lazily by css(), which also injects the stylesheet on the first call.
     */
    private static CssBundle CSSB;

    public static final CSS css() {
        if (CSSB == null) {
            CSSB = (CssBundle) GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    public static interface Listener {
        void revisionClicked(JSRevision revision);

        void dialogClosed();
    }

    /**
     * Used both as the frame's name and as the target of openInWindow, so revision details load
     * inside the picker rather than in a new window.
     */
    private static final String FRAME_NAME = "revision_details";

    private List<Listener> listeners = new ArrayList<Listener>();

    /**
     * Replaced by each createWindow and set to null by close.
     */
    private JSPopupWindow window;

    private String projectId;
    private JFrame frame;
    private QPRevisionPicker panel;
    private RevisionsTable table;
    private JIconAction icon;
    private String wiUri;
    // true when the picker lists the revisions of a linked work item given by wiUri
    private boolean forLinkedWI;
    public String repoName;
    private final WorkItemDataServiceAsync service = (WorkItemDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(WorkItemDataService.class));
    private String repoId;

    /**
     * Passed to each new QPRevisionPicker.
     */
    private boolean all;

    public JSRevisionPicker(boolean forLinkedWI, boolean all, boolean withIcon) {
        this.forLinkedWI = forLinkedWI;
        this.all = all;
        if (withIcon) {
            icon = new JIconAction("/cydevia/ria/images/actions/select_revision.gif", new IJSEventHandler() {

                public void handleEvent(Event event, Node target) {
                    JSRevisionPicker.this.show();
                }
            }, css().Icon(), Localization.getString("form.revisionPicker.tooltip"), true);
            registerChild(icon);
        }
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        icon.render(builder);
    }

    /**
     * Also updates an open panel, so the new scope applies without reopening the dialog.
     */
    public void setProjectId(String projectId) {
        this.projectId = projectId;
        if (panel != null) {
            panel.setScope(new ProjectScope(projectId));
        }
    }

    /**
     * In linked mode a missing work item URI stops here with an alert, before any window is built.
     * The panel is still created in linked mode, because handleSearch may read it.
     */
    public void show() {
        if (wiUri == null && forLinkedWI) {
            JSSharedUtil.alert(Localization.getString("form.message.fillLinkedWIId"));
            return;
        }
        createWindow();
        createPanel();
        createTable();
        frame = new JFrame(FRAME_NAME);
        HTMLSplitPane splitPane = new HTMLSplitPane(table, frame, true, new HTMLSplitPane.Data(50, true, null, -1));
        if (forLinkedWI) {

            window.setContent(splitPane);
        } else {
            HTMLComposite composite = new HTMLComposite();
            composite.setLayout(new JSBorderLayout(null, null));
            composite.addChild(panel, new BorderLayout.Data("top"));
            composite.addChild(splitPane, new BorderLayout.Data("middle"));
            window.setContent(composite);

        }
        window.show();
        handleSearch();
    }

    /**
     * A new panel is built on every show, copying repoId, the scope and the current user; its
     * search callback runs handleSearch again.
     */
    protected void createPanel() {
        panel = new QPRevisionPicker(all);
        panel.setRepoId(repoId);
        if (projectId != null) {
            panel.setScope(new ProjectScope(projectId));
        }
        panel.setUserId(NavigationControler.getInstance().getCurrentUser().getId());
        panel.setSearchCallback(new IJSCallback() {

            public void callBack() {
                handleSearch();
            }
        });
    }

    protected void createTable() {
        table = new RevisionsTable();
        table.addListener(new RevisionsTable.Listener() {
            public void revisionSelected(JSRevision revision) {
                fireRevisionClicked(revision);
            }
        });
        // Only the first node yielded by the selection set is shown in the frame.
        table.getModel().addModelListener(new JTreeModel.DefaultTreeModelListener<JSRevision>() {

            @SuppressWarnings("unchecked")
            @Override
            public void nodesSelected(Set<JTreeModelNode<JSRevision>> nodes) {
                showRevisionInfoToFrame(nodes.iterator().next().getData());
            }
        });
    }

    /**
     * The previous window is unregistered first, so only the current popup remains a child.
     */
    protected void createWindow() {
        if (window != null) {
            unRegisterChild(window);
        }
        window = new JSPopupWindow(Localization.getString("dialog.revisionPicker"));
        window.setWidth(645);
        registerChild(window);
        window.addListener(new JSPopupWindow.Listener() {
            public void windowClosed(JSPopupWindow window) {
                fireDialogClosed();
            }
        });
    }

    /**
     * Linked mode with a URI is the only case that goes to the server; every other case uses the
     * panel's query.
     */
    private void handleSearch() {
        if (wiUri == null || !forLinkedWI) {
            table.updateTable(panel.constructQuery());
        } else {
            service.getRevisionListByWI(wiUri, new RPCCallback<ArrayList<String>>() {

                @Override
                public void callback(ArrayList<String> data) {

                    // The reply is dropped if the picker has been detached in the meantime.
                    if (!isRegisteredWithParents()) {
                        return;
                    }

                    table.updateTable(parseRevisionQuery(data));
                    executeParentCallback(data);
                }
            });
        }
    }

    /**
     * Joins the elements with " OR ", for example ["12", "15", "20"] becomes "12 OR 15 OR 20", and
     * an empty list gives "". Every element must be a String, or the assignment from next throws
     * ClassCastException.
     */
    protected String parseRevisionQuery(@SuppressWarnings("rawtypes") List l ) {
        String query = "";
        boolean first = true;
        @SuppressWarnings("unchecked")
        Iterator<String> iter =  l.iterator();
        while(iter.hasNext()){
            String s = iter.next();
            if(!first){
                query += " OR ";
            }
            else{
                first = false;
            }
            query += s;

        }
        return query;
    }

    /**
     * External revisions open their own viewURL; the others open the built-in details page, with
     * the revision name as the rev parameter.
     */
    protected void showRevisionInfoToFrame(JSRevision data) {
        if (data.isExternal()) {
            JSUtil.openInWindow(data.viewURL, FRAME_NAME, null);
        } else {
            JSUtil.openInWindow("/cydevia/svnwebclient/revisionDetails.jsp?url=&rev=" + data.getName(), FRAME_NAME, null);
        }
    }

    /**
     * After the first call window is null, so later calls do nothing.
     */
    public void close() {
        if (window != null) {
            window.close();
            unRegisterChild(window);
            window = null;
        }
    }

    @Override
    public Element getJDOM() {
        return icon.getJDOM();
    }

    public void setWIUriForSearch(String uri) {
        wiUri = uri;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    private void fireRevisionClicked(JSRevision revision) {
        for (Listener listener : listeners) {
            listener.revisionClicked(revision);
        }
        // Picking a revision ends the dialog only after every listener has been notified.
        close();
    }

    private void fireDialogClosed() {
        for (Listener listener : listeners) {
            listener.dialogClosed();
        }
    }

    /**
     * Only takes effect the next time a panel is built, that is, on the next show.
     */
    public void setRepoId(String repoId) {
        this.repoId = repoId;
    }

}
