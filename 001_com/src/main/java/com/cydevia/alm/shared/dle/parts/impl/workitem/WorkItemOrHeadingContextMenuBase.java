/*
 * Base for context menus on work items and headings. It builds menu items for copying the ID,
 * copying a link and showing properties. Each item's handler hides the menu first and then acts on
 * the part's work item reference. createCopyItem makes the parent copy entry and lets the subclass
 * fill it through buildCopyMenu, which can call createCopyIdItem and createCopyLinkItem. The id
 * handler is taken from the part once, at construction, and all handlers share it.
 */
package com.cydevia.alm.shared.dle.parts.impl.workitem;

import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.parts.WorkItemOrHeadingPart;
import com.cydevia.alm.shared.dle.parts.impl.ContextMenuBase;
import com.cydevia.alm.shared.dle.parts.impl.ContextMenuBuilder;
import com.cydevia.alm.shared.rt.parts.impl.DocumentWorkItemElementIdHandler;
import com.cydevia.alm.shared.widget.button.SharedMenuItem;
import com.cydevia.alm.shared.widget.input.RunnableInContext;
import com.cydevia.reina.web.js.util.ClipboardTool;

import org.jetbrains.annotations.NotNull;

public abstract class WorkItemOrHeadingContextMenuBase<T extends WorkItemOrHeadingPartBase> extends ContextMenuBase<T> {

    /**
     * Captured once from the part. Handlers ask it for the work item reference only when the item
     * is clicked, so they see the reference current at that time.
     */
    protected final DocumentWorkItemElementIdHandler idHandler;

    public WorkItemOrHeadingContextMenuBase(ContextMenuBuilder factory, T part) {
        super(factory, part);
        idHandler = part.getIdHandler();
    }

    /**
     * The new entry is added as a child of the given copy entry, not as a top-level item.
     */
    protected void createCopyIdItem(@NotNull SharedMenuItem copyItem) {
        copyItem.addMenuItem(this.factory.menuItem(context.localization().getString("richtext.typeicon.copyId")) //$NON-NLS-1$
                .setTooltip(context.localization().getString("richtext.typeicon.copyId.tooltip")) //$NON-NLS-1$
                .setSelectionHandler(new Runnable() {
                    @Override
                    public void run() {
                        handleCopyId();
                    }
                }));

    }

    /**
     * Copies only the ID text of the reference, not a link.
     */
    private void handleCopyId() {
        hideMenu();
        WorkItemReference workItemReference = this.idHandler.getWorkItemReference();
        ClipboardTool.copyTextToClipBoard(workItemReference.id());
    }

    @NotNull
    protected SharedMenuItem createCopyItem() {
        SharedMenuItem copyItem = this.factory.menuItem(context.localization().getString("richtext.typeicon.copy")); //$NON-NLS-1$
        buildCopyMenu(copyItem);
        return copyItem;
    }

    protected abstract void buildCopyMenu(@NotNull SharedMenuItem copyItem);

    protected void createCopyLinkItem(@NotNull SharedMenuItem copyItem) {
        copyItem.addMenuItem(this.factory.menuItem(context.localization().getString("richtext.typeicon.copyLink")).setTooltip(context.localization().getString("richtext.typeicon.copyLink.tooltip")) //$NON-NLS-1$ //$NON-NLS-2$
                .setSelectionHandler(new Runnable() {
                    @Override
                    public void run() {
                        handleCopyLink();
                    }
                }));

    }

    /**
     * Takes the encoded absolute link and replaces every "/#/" with "/redirect/". For example,
     * ".../#/project/x" becomes ".../redirect/project/x", which moves the route out of the hash
     * into the path.
     */
    private void handleCopyLink() {
        hideMenu();
        WorkItemReference workItemReference = this.idHandler.getWorkItemReference();
        String url = workItemReference.createLink(context).toEncodedAbsoluteUrl();
        url = url.replace("/#/", "/redirect/");
        ClipboardTool.copyTextToClipBoard(url);
    }

    @NotNull
    protected SharedMenuItem createPropertiesItem() {

        return this.factory.menuItem(context.localization().getString("richtext.typeicon.showProperties")) //$NON-NLS-1$
                .setTooltip(context.localization().getString("richtext.typeicon.showProperties")) //$NON-NLS-1$
                .setSelectionHandler(new Runnable() {
                    @Override
                    public void run() {
                        handleShowProperties();
                    }
                });
    }

    /**
     * Runs inside a focused event context. There it moves the cursor to the start of the part
     * resolved for that context, and then opens the work item properties sidebar.
     */
    private void handleShowProperties() {
        hideMenu();
        model.executeInContext().withFocus(new RunnableInContext<DleEventContext>() {
            @Override
            public void run(@NotNull DleEventContext context) {
                ((WorkItemOrHeadingPart) getPart(context)).getSelectionHelper().moveCursor(context).toStart();

                model.getDleModel().getSidebarModel().getWorkItemPropertiesSidebar().show(context.getUiContext());
            }
        });
    }

}
