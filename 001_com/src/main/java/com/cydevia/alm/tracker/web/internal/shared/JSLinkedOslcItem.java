package com.cydevia.alm.tracker.web.internal.shared;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.UiContextFactory;
import com.cydevia.alm.shared.oslc.OslcLink;
import com.cydevia.alm.shared.oslc.OslcPreviewPopup;
import com.cydevia.alm.shared.oslc.UpdateOslcLinksCallback;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.shared.IJSUIValue;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A work item link to an OSLC resource on a friend server. It is an external link whose target is
 * shown by the OSLC link view (loaded from the friend server, with login and preview popup).
 */
public class JSLinkedOslcItem extends JSLinkedWorkItem {

    /**
     * Null only on an instance built by the no-argument constructor.
     */
    private OslcLink oslcLink;

    @Nullable
    private String friendServerName;

    @Nullable
    private ArrayList<String> oslcResourceTypes;

    /**
     * The other links of the same work item, so that a login on one server refreshes the links to
     * that server too. Only kept while rendering, never sent.
     */
    @Nullable
    private transient List<IJSUIValue> siblings;

    public JSLinkedOslcItem() {
    }

    public JSLinkedOslcItem(@NotNull JSLinkRoleOpt role, @NotNull String uri, @Nullable String label,
            @Nullable String friendServerName, @NotNull OslcLink oslcLink, boolean backLink) {
        super(role, uri, label, friendServerName);
        // Kept here as well as passed to the superclass constructor; getFriendServerName and the
        // table row read this field.
        this.friendServerName = friendServerName;
        this.oslcLink = oslcLink;
        // Assigned after the superclass constructor, so this value is the one that remains.
        this.backLink = backLink;
    }

    @NotNull
    public OslcLink getOslcLink() {
        return oslcLink;
    }

    @Nullable
    public String getFriendServerName() {
        return friendServerName;
    }

    @Nullable
    public Collection<String> getOslcResourceTypes() {
        return oslcResourceTypes;
    }

    public void setOslcResourceTypes(@Nullable Collection<String> oslcResourceTypes) {
        // Copies the collection, so later changes to the caller's collection do not reach this
        // item. Null stays null.
        this.oslcResourceTypes = oslcResourceTypes == null ? null : new ArrayList<String>(oslcResourceTypes);
    }

    @Nullable
    public List<IJSUIValue> getSiblings() {
        return siblings;
    }

    /**
     * The cast is unchecked. An element that is not an IJSUIValue fails only when it is read as
     * one.
     */
    @SuppressWarnings("unchecked")
    public void setSiblings(@Nullable List<?> siblings) {
        this.siblings = (List<IJSUIValue>) siblings;
    }

    @Override
    public JSLinkedOslcItem myClone() {
        JSLinkedOslcItem clone = new JSLinkedOslcItem();
        copyLinkValuesTo(clone);
        clone.oslcLink = oslcLink != null ? oslcLink.myClone() : null;
        clone.friendServerName = friendServerName;
        clone.oslcResourceTypes = oslcResourceTypes != null ? new ArrayList<String>(oslcResourceTypes) : null;
        // The clone sees the same sibling list as the original.
        clone.siblings = siblings;
        return clone;
    }

    /**
     * super.myClone() yields the inherited link fields, which are then copied field by field onto
     * the clone. A field added to the superclass must be added here too, or the clone loses it.
     */
    private void copyLinkValuesTo(@NotNull JSLinkedOslcItem clone) {
        JSLinkedWorkItem values = super.myClone();
        copyValuesTo(clone);
        // Assigned after copyValuesTo, so these values win over anything it set for the same
        // fields.
        clone.oldRole = values.oldRole;
        clone.role = values.role;
        clone.workitemURI = values.workitemURI;
        clone.workitem = values.workitem;
        clone.oldSuspect = values.oldSuspect;
        clone.suspect = values.suspect;
        clone.oldRevision = values.oldRevision;
        clone.revision = values.revision;
        clone.backLink = values.backLink;
        clone.canModifyBackLink = values.canModifyBackLink;
        clone.enteredWIID = values.enteredWIID;
        clone.mirrorLink = values.mirrorLink;
        clone.isModuleStructureLink = values.isModuleStructureLink;
        clone.isDerivedFromLink = values.isDerivedFromLink;
        clone.isExternalLink = values.isExternalLink;
        clone.error = values.error;
        clone.loadingInProgress = values.loadingInProgress;
        clone.serverName = values.serverName;
        clone.workItemId = values.workItemId;
    }

    /**
     * Writes a placeholder and, once the written HTML is in the page, puts the OSLC link view into
     * it.
     */
    public void renderOslcLinkPanel(@NotNull IHTMLBuilder builder, @NotNull HTMLJsContainerWidget container,
            @NotNull OslcPreviewPopup popup) {
        // The view is initialized right away, so it exists when the deferred callback asks for its
        // UI proxy with the same context.
        final UiContext context = UiContextFactory.getInstance();
        oslcLink.initializeView(context, new UpdateOslcLinksCallback(context, this), popup);
        // A unique id keeps placeholders apart when several links are rendered into one page.
        final String placeholderId = Document.get().createUniqueId();
        builder.appendElementStart("span", null, null, "id=\"" + placeholderId + "\"");
        builder.appendElementEnd("span");
        // The builder's HTML is not in the document yet when this method returns. A timeout of 0
        // runs the callback after the current script, once it is.
        JSContext.setJSTimeout(new IJSCallback() {
            @Override
            public void callBack() {
                Element placeholder = Document.get().getElementById(placeholderId);
                if (placeholder == null) {
                    return; // the rendered content was replaced in the meantime
                }
                Widget gwtWidget = ((ClientWidget<?>) oslcLink.getUiProxy(context)).getGwtWidget();
                // Adding the widget to RootPanel attaches it so that its events are handled. Its
                // element is then moved from the body into the placeholder.
                RootPanel.get().add(gwtWidget);
                // Clears the placeholder, so a second render into the same span leaves one view,
                // not two.
                placeholder.removeAllChildren();
                placeholder.appendChild(gwtWidget.getElement());
            }
        }, 0);
    }

    /**
     * One row of the linked work items table: suspect, role, the OSLC link, friend server,
     * revision, status and assignee cells (the last two stay empty, the resource is not a work
     * item).
     */
    public void renderTableDataRowOslc(@NotNull IHTMLBuilder buffer, @NotNull HTMLJsContainerWidget container,
            @NotNull OslcPreviewPopup popup) {
        // The appends follow the column order of the table; moving one moves its cell.
        prepareHTML(buffer, false);
        buffer.appendHTML(html0);
        appendSuspect(buffer);
        appendRole(buffer);
        renderOverflowContainerStart(buffer);
        renderOslcLinkPanel(buffer, container, popup);
        renderOverflowContainerEnd(buffer);
        buffer.appendHTML(html1);
        buffer.appendText(friendServerName);
        buffer.appendHTML(html1);
        appendRevision(buffer);
        appendStatus(buffer);
        appendAssignees(buffer);
        // Closes the last cell and the row.
        buffer.appendHTML("</td></tr>");
    }
}
