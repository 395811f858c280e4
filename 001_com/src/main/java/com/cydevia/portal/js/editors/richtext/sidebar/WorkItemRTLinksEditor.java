/*
 * Shows a sidebar section listing the links of the current work item, grouped under role headings,
 * with a button that opens a modal popup for editing them. The owning panel calls
 * workItemEditModeStarted when editing begins: this drops any earlier popup, works out whether
 * links may be edited, subscribes to the "linkedWorkItems" field model and renders the list.
 * fillData rebuilds the whole list as HTML whenever that field model or the popup's list model
 * reports a change. workItemEditModeStopped hides and empties the section. A mediator supplies the
 * part editor, the active filter and the document scope that the rendering depends on.
 */
package com.cydevia.portal.js.editors.richtext.sidebar;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.tracker.web.internal.shared.JSLinkedWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.js.internal.editors.JSLinkedWIEditor;
import com.cydevia.alm.tracker.web.js.internal.treeedit.LinkedWIEditPopup;
import com.cydevia.portal.js.editors.richtext.modulehome.ModuleHomeMediatorProxy;
import com.cydevia.portal.shared.JSObjectId;
import com.cydevia.reina.web.js.css.CssFonts;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.js.widgets.JSBorderLayout;
import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;
import com.cydevia.reina.web.js.widgets.editors.JSListEditorModel;
import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLWidget;
import com.cydevia.reina.web.shared.layouts.BorderLayout;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Sidebar widget for work item links; only the composite built in create() is rendered.
 */
public class WorkItemRTLinksEditor extends HTMLJsContainerWidget {

    /**
     * Supplies the current work item and its id, both read when the popup is built and when edit
     * mode starts.
     */
    private final WorkItemRTEditorSideBarPanel workItemPanel;
    private final ModuleHomeMediatorProxy mediator;

    /**
     * Root composite: title, toolbar and list stacked in a row layout; hidden whenever there is
     * nothing to show.
     */
    private HTMLComposite container;

    private HTMLContainer linkedItemsContainer;
    private JButton editLinkButton;
    private LinkedWIEditPopup linkedWIEditPopup;
    /**
     * Set from outside and combined with editable, so the button is enabled only when both allow
     * it.
     */
    private boolean forceDisabled;
    private boolean editable;

    public WorkItemRTLinksEditor(WorkItemRTEditorSideBarPanel workItemPanel, ModuleHomeMediatorProxy mediator) {
        this.workItemPanel = workItemPanel;
        this.mediator = mediator;
        create();
    }

    private void create() {
        container = new HTMLComposite();
        container.setLayout(new RowLayout(true, null, null, null));
        registerChild(container);

        //title
        container.addChild(WorkItemRTEditorSideBarPanel.createSectionTitle(Localization.getString("richtext.sidebar.workItemProperties.links")), null);

        //button bar
        container.addChild(createWiLinkToolbar(), null);

        //linked items area
        container.addChild(createLinkedItemsContainer(), null);

        // Stays hidden until fillData finds a field model to render.
        container.setVisible(false);
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        container.render(builder);
    }

    private IHTMLWidget createWiLinkToolbar() {
        editLinkButton = new JButton(Localization.getString("richtext.sidebar.workItemProperties.editLinks.label"),
                null, Localization.getString("richtext.sidebar.workItemProperties.editLinks.tooltip"), new IJSEventHandler() {

                    @Override
                    public void handleEvent(Event event, Node target) {
                        editLinks();
                    }
                }, false, null);

        // editable is still false here, so the button starts disabled until
        // workItemEditModeStarted recomputes it.
        updateButtonState();

        return editLinkButton;
    }

    public void forceDisabled(boolean forceDisabled) {
        this.forceDisabled = forceDisabled;
        updateButtonState();
    }

    private IHTMLWidget createLinkedItemsContainer() {
        linkedItemsContainer = new HTMLContainer();
        linkedItemsContainer.setStyles(
                "line-height:1.5;"
        );
        return linkedItemsContainer;
    }

    private void editLinks() {
        // Without a current work item there is nothing to link, so the click is ignored.
        if (workItemPanel.getCurrentWorkItemId() == null) {
            return;
        }

        // The popup is built once and reused on later clicks; workItemEditModeStarted discards it
        // so the next click rebuilds it for the new work item.
        if (linkedWIEditPopup == null) {

            JSLinkedWIEditor linkedWIEditor = (JSLinkedWIEditor) mediator.getWorkItemsPartEditor().getEditor("linkedWorkItems");
            //Ensure enabled for backlinks from other projects
            linkedWIEditor.setAllowBacklinksFromOtherProjects(true);
            //Ensure the link is always opened in a new window while in the module
            linkedWIEditor.setOpenLinksInNewWindow(true);

            // Any add, change or removal made in the popup redraws the sidebar list at once,
            // without waiting for the popup to close.
            JSListEditorModel.ListListener listener = new JSListEditorModel.ListListener() {
                @Override
                public void elementAdded(IJSListItem element) {
                    fillData();
                }

                @Override
                public void elementChanged(IJSListItem element) {
                    fillData();
                }

                @Override
                public void elementRemoved(IJSListItem element) {
                    fillData();
                }
            };

            linkedWIEditor.setWorkItem(workItemPanel.getCurrentWorkItem());
            linkedWIEditor.getModel().addListListener(listener);
            linkedWIEditor.getTable().setAutoresize(false);
            linkedWIEditor.getTable().setAllowHeightChange(true);

            HTMLComposite composite = new HTMLComposite();
            composite.setLayout(new JSBorderLayout(null, null));
            composite.addChild(linkedWIEditor, new BorderLayout.Data("middle", null, null));

            //Info bar at the bottom with a help text
            HTMLContainer infoBar = new HTMLContainer();
            infoBar.setStyles("background-color:#f9eac6");
            IHTMLJsBuilder b = new HTMLBuilder();
            b.appendTable("0", "2", null, null);
            b.appendHTML("<tr><td>");
            b.appendImage("/cydevia/ria/images/info_links.gif", null, "height:35px", null);
            b.appendHTML("</td>");
            b.appendCellStart(null, null, null, "middle", CssFonts.css().basic(), null);
            b.appendText(Localization.getString("richtext.sidebar.workItemProperties.editLinksModuleHelp"));
            b.appendHTML("</td></tr></table>");
            infoBar.setHTMLContent(b.toString());
            // The fixed 37px bottom region holds the help image, which is 35px high, under the
            // editor.
            composite.addChild(infoBar, new BorderLayout.Data("bottom", null, "height:37px"));

            // The title is fixed from the work item that is current when the popup is first built.
            linkedWIEditPopup = new LinkedWIEditPopup(Localization.getString("richtext.sidebar.workItemProperties.editLinks.linkedWorkItemsOf", workItemPanel.getCurrentWorkItem().getIdAndTitle()),
                    composite, new IJSCallback() {

                        @Override
                        public void callBack() {
                            // Guards against the field having been cleared by
                            // workItemEditModeStarted before the callback runs.
                            if (linkedWIEditPopup != null) {
                                linkedWIEditPopup.close();
                            }
                        }
                    });

            linkedWIEditPopup.setModal(true);
            registerChild(linkedWIEditPopup);

        }

        linkedWIEditPopup.show();
    }

    public void workItemEditModeStarted() {
        if (linkedWIEditPopup != null) {
            unRegisterChild(linkedWIEditPopup);
            linkedWIEditPopup = null;
        }

        registerListeners();
        // Editing needs both permission from the mediator and a field model that is not read-only;
        // if there is no field model, only the mediator decides.
        editable = mediator.isWIEditable(workItemPanel.getCurrentWorkItemId());
        JSEditorModel fieldModel = mediator.getWorkItemsPartEditor().getFieldModel("linkedWorkItems");
        if (fieldModel != null && fieldModel.isReadOnly()) {
            editable = false;
        }

        updateButtonState();
        fillData();
    }

    private void updateButtonState() {
        // Example: editable true but forceDisabled true gives disabled; only forceDisabled false
        // with editable true enables the button.
        boolean disabled = forceDisabled || !editable;
        if (editLinkButton != null) {
            editLinkButton.setDisabled(disabled);
        }
    }

    public void workItemEditModeStopped() {
        clearContent();
    }

    /**
     * Every field model data change triggers a full re-render of the list; if the field model is
     * missing, no listener is added.
     */
    private void registerListeners() {
        JSEditorModel fieldModel = mediator.getWorkItemsPartEditor().getFieldModel("linkedWorkItems");
        if (fieldModel != null) {
            fieldModel.addListener(new JSEditorModel.DefaultListener() {
                @Override
                public void dataChanged() {
                    fillData();
                }
            });
        }
    }

    private void fillData() {
        JSEditorModel fieldModel = mediator.getWorkItemsPartEditor().getFieldModel("linkedWorkItems");
        // No field model means no link data to show, so the section is hidden instead of drawn
        // empty.
        if (fieldModel == null) {
            clearContent();
            return;
        }

        container.setVisible(true);

        @SuppressWarnings("unchecked")
        List<JSLinkedWorkItem> data = (List<JSLinkedWorkItem>) fieldModel.getData();
        //Sort items by role
        data = sortByRole(data);

        // The HTML is built in one pass and set on the container at the end, replacing the
        // previous content.
        IHTMLJsBuilder builder = (IHTMLJsBuilder) ClientUiContext.getInstance().createHtmlBuilderFor().gwt();
        String roleLabel = null;
        List<JSObjectId> referredWorkItemIds = mediator.getReferredWorkItemIds();
        for (Iterator<JSLinkedWorkItem> iterator = data.iterator(); iterator.hasNext();) {
            JSLinkedWorkItem linkedWI = iterator.next();
            // Entries with no work item or no id are skipped and produce no heading or line.
            if (linkedWI != null && linkedWI.workitem != null && linkedWI.workitem.getId() != null) {

                //Put role information
                String roleL = (linkedWI.role != null ? (linkedWI.backLink ? linkedWI.role.getOpositeLabel() : linkedWI.role.getLabel())
                        : Localization.getString("definition.undefined"));
                // A heading is written for the first item and whenever the role label differs from
                // the previous one. Example: roles X, X, Y give "X" heading, two items, "Y"
                // heading, one item.
                if (roleLabel == null) {
                    roleLabel = roleL;
                    builder.appendHTML("<b>" + roleLabel + "</b>");
                    builder.appendHTML("<br/>");
                } else if (!roleL.equals(roleLabel)) {
                    roleLabel = roleL;
                    builder.appendHTML("<b>" + roleLabel + "</b>");
                    builder.appendHTML("<br/>");
                }

                //Render the linked workitem within a non-wrapping <span> tag
                builder.appendElementStart("span", null, "white-space:nowrap;", null);
                builder.appendHTML("&nbsp;&nbsp;");
                String moduleDSPath = mediator.getScope().getDSPath();
                LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
                // An item counts as filtered out only when a filter is active and the item is not
                // among the document's referred work items.
                boolean isFilteredOut = isWIFilteredOut(referredWorkItemIds, linkedWI.workitem.getObjectId()) ;
                processFilterParameter(linkedWI.workitem, isFilteredOut, params);
                linkedWI.renderWithoutRoleForModule(builder, true, true, moduleDSPath, isFilteredOut, params);
                builder.appendElementEnd("span");
                // Line breaks go between items only, so the last item ends without a trailing
                // break.
                if (iterator.hasNext()) {
                    builder.appendHTML("<br/>");
                }
            }
        }

        // An empty data list yields an empty string here while the section stays visible.
        linkedItemsContainer.setHTMLContent(builder.toString());
    }

    private boolean isWIFilteredOut(List<JSObjectId> referredWorkItemIds,
            JSObjectId workItemId) {
        // With no filter set, nothing is filtered out regardless of the referred ids.
        if (mediator.getFilter() != null && !referredWorkItemIds.contains(workItemId)) {
            return true;
        }
        return false;
    }

    /**
     * Adds a "query" parameter carrying the active filter to the link, but only for an item that
     * is not in an old module, is not filtered out, and lives in the same module as the open
     * document, and only when the filter is non-empty.
     */
    private void processFilterParameter(JSWorkItem wi, boolean isFilteredOut, LinkedHashMap<String, String> params) {
        String filter = null;
        if (!wi.isOldModule && !isFilteredOut) {
            if (mediator != null && (filter = mediator.getFilter()) != null) {
                if (!"".equals(filter)) {
                    String documentDSPath = mediator.getScope().getDSPath();
                    String moduleDSPath = wi.moduleDSPath;
                    if (documentDSPath != null && documentDSPath.equals(moduleDSPath)) {
                        // Only "&" and "?" are escaped, so the filter cannot split the link's
                        // query string: "a&b?c" becomes "a%26b%3Fc".
                        filter = JSSharedUtil.replaceAllSimple(filter, "&", "%26");
                        filter = JSSharedUtil.replaceAllSimple(filter, "?", "%3F");
                        params.put("query", filter);
                    }
                }
            }
        }
    }

    /**
     * Hides the section and drops the rendered HTML; the popup and the listeners are left in
     * place.
     */
    private void clearContent() {
        container.setVisible(false);
        linkedItemsContainer.setHTMLContent("");
    }

    /**
     * Groups items by displayed role label, with the opposite label used for back links. Groups
     * keep the order in which each label first appears, items keep their order within a group, and
     * removed items are dropped. Example: X1, Y2, X3 gives X1, X3, Y2. A null input gives an empty
     * list.
     */
    private List<JSLinkedWorkItem> sortByRole(List<JSLinkedWorkItem> data) {
        if (data == null) {
            return new ArrayList<>();
        }
        List<JSLinkedWorkItem> result = new ArrayList<>();
        // A LinkedHashMap keeps insertion order, which is what gives the first-appearance ordering
        // of role groups.
        LinkedHashMap<String, ArrayList<JSLinkedWorkItem>> temp = new LinkedHashMap<>();
        for (JSLinkedWorkItem linkedWI : data) {
            String role = (linkedWI.role != null ? (linkedWI.backLink ? linkedWI.role.getOpositeLabel() : linkedWI.role.getLabel())
                    : Localization.getString("definition.undefined"));
            if (!temp.containsKey(role)) {
                temp.put(role, new ArrayList<>());
            }
            ArrayList<JSLinkedWorkItem> list = temp.get(role);
            list.add(linkedWI);
        }
        for (String role : temp.keySet()) {
            ArrayList<JSLinkedWorkItem> arrayList = temp.get(role);
            for (JSLinkedWorkItem linkedWorkItem : arrayList) {
                // Removed items are filtered here, after grouping, so a role whose items are all
                // removed gets no heading in fillData.
                if (!linkedWorkItem.isRemoved()) {
                    result.add(linkedWorkItem);
                }
            }
        }
        return result;
    }

}
