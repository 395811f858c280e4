/*
 * Prepares one work item for insertion into a document. initialize, run in a read-only
 * transaction, finds the document and the work item and then either records an error message or
 * builds an element id and a rendered HTML placeholder. Each error ends initialize at once;
 * callers see it through hasError, getError and showErrorMessage, and for some cases through a
 * Message constant. Subclasses can override changeWiType, getLayoutNumber and getLevel to change
 * the type used for permissions, the layout chosen and the level written into the id. The Message
 * enum maps each insertion outcome to a localized string with one argument.
 */
package com.cydevia.alm.shared.dle;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.document.internal.InternalDocument;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.model.wi.internal.InternalWorkItem;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.dle.document.DocumentRenderer;
import com.cydevia.alm.shared.dle.parts.WorkItemLayout;
import com.cydevia.alm.shared.dle.parts.WorkItemLayoutResolver;
import com.cydevia.alm.shared.rt.parts.impl.DocumentWorkItemElementIdHandler;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleWorkItemForInsert implements CanBeInitializedOnServer
{
    protected WorkItemReference wiReference;
    protected JSWorkItem jsWorkItem;
    protected DocumentReference documentReference;
    private String html;
    private boolean external;
    /**
     * Built by DocumentWorkItemElementIdHandler; stays null when initialize ends with an error.
     */
    private String elementId;
    /**
     * Non-null exactly when hasError returns true.
     */
    private String errorMessage;
    protected String workItemTypeId;
    private WorkItemLayoutResolver layoutResolver;

    /**
     * Each constant picks a localization key and passes numberOfErrors as its only argument. The
     * single-item constants used in this class are given the work item's id or label as that
     * argument.
     */
    public enum Message
    {
        NOT_FOUND
        {
            @Override
            @NotNull
            public String getMessage(@NotNull SharedLocalization localization, @NotNull String numberOfErrors)
            {
                return localization.getString("richtext.toolbar.markWI.insertWI.error.notfound", new String[] { numberOfErrors });
            }
        },
        NOT_FOUND_SINGLE
        {
            @Override
            @NotNull
            public String getMessage(@NotNull SharedLocalization localization, @NotNull String numberOfErrors)
            {
                return localization.getString("dialog.workItemPicker.message.workItemNotFound", new String[] { numberOfErrors });
            }
        },
        MANAGE
        {
            @Override
            @NotNull
            public String getMessage(@NotNull SharedLocalization localization, @NotNull String numberOfErrors)
            {
                return localization.getString("richtext.toolbar.markWI.insertWI.error.manage", new String[] { numberOfErrors });
            }
        },
        MANAGE_SINGLE
        {
            @Override
            @NotNull
            public String getMessage(@NotNull SharedLocalization localization, @NotNull String numberOfErrors)
            {
                return localization.getString("richtext.toolbar.markWI.insertWI.layoutDoesNotExistNoManageDocument.singleItem", new String[] { numberOfErrors });
            }
        },
        HEADING
        {
            @Override
            @NotNull
            public String getMessage(@NotNull SharedLocalization localization, @NotNull String numberOfErrors)
            {
                return localization.getString("richtext.toolbar.markWI.insertWI.error.heading", new String[] { numberOfErrors });
            }
        },
        HEADING_SINGLE
        {
            @Override
            @NotNull
            public String getMessage(@NotNull SharedLocalization localization, @NotNull String numberOfErrors)
            {
                return localization.getString("richtext.toolbar.markWI.insertWI.cannotInsertHeading.SingleItem", new String[] { numberOfErrors });
            }
        },
        EXISTS
        {
            @Override
            @NotNull
            public String getMessage(@NotNull SharedLocalization localization, @NotNull String numberOfErrors)
            {
                return localization.getString("richtext.toolbar.markWI.insertWI.error.exists", new String[] { numberOfErrors });
            }
        },
        EXISTS_SINGLE
        {
            @Override
            @NotNull
            public String getMessage(@NotNull SharedLocalization localization, @NotNull String numberOfErrors)
            {
                return localization.getString("richtext.toolbar.markWI.insertWI.wiAlreadyExists.SingleItem", new String[] { numberOfErrors });
            }
        },
        INSERTED
        {
            @Override
            @NotNull
            public String getMessage(@NotNull SharedLocalization localization, @NotNull String numberOfErrors)
            {
                return localization.getString("richtext.toolbar.markWI.insertWI.inserted", new String[] { numberOfErrors });
            }
        };

        @NotNull
        public abstract String getMessage(@NotNull SharedLocalization localization, @NotNull String numberOfErrors);
    }

    /**
     * Stays -1 until initialize sets it. A negative value means no layout was found for the type,
     * and the id then uses the resolver's layout count as its index.
     */
    protected int layoutNumber = -1;
    protected DlePermissions dlePermissions;
    protected boolean typeChanged;
    /**
     * Defaults to true, so it stays true when initialize returns early.
     */
    private boolean isTypeInProject = true;
    /**
     * Set only for the not-found without revision, heading and manage cases; it stays null
     * otherwise, including for the not-found-at-revision message.
     */
    private Message messageEnum;

    /**
     * Leaves every field unset, so a subclass must provide the references before initialize runs.
     */
    protected DleWorkItemForInsert()
    {
    }

    public DleWorkItemForInsert(@NotNull DocumentReference documentReference, @NotNull WorkItemReference wiReference, boolean external)
    {
        this.documentReference = documentReference;
        this.wiReference = wiReference;
        this.external = external;
    }

    /**
     * The steps run in order: find the document and its resolver, find the work item, start the
     * id, check for a heading, pick a layout, check permissions, then build the id and HTML. Every
     * early return leaves html and elementId null.
     */
    @Override
    @GwtIncompatible
    public void initialize(@NotNull InternalReadOnlyTransaction transaction)
    {
        InternalDocument document = (InternalDocument)documentReference.getCurrent(transaction);
        String documentProjectId = documentReference.projectId();
        layoutResolver = document.getLayoutResolver();

        // The lookup includes the requested revision. A null result records the not-found message
        // and skips all later steps, so workItemTypeId stays null.
        jsWorkItem = transaction.workItems().getWorkItemForInserting(wiReference.id(), wiReference.projectId(), wiReference.requestedRevision());
        if (jsWorkItem == null)
        {
            errorMessage = getNoWIError(documentProjectId, transaction.context().localization());
            return;
        }

        final DocumentWorkItemElementIdHandler idHandler = DocumentWorkItemElementIdHandler.create(documentProjectId);
        idHandler.setId(wiReference.id());
        idHandler.setRevision(wiReference.requestedRevision());
        // The external flag, and the project id when it differs from the document's project, are
        // written into the id only when they apply.
        if (external)
        {
            idHandler.setExternal(true);
        }

        if (!wiReference.projectId().equals(documentProjectId))
        {
            idHandler.setProjectId(wiReference.projectId());
        }

        final InternalWorkItem originalWorkItem = transaction.workItems().getBy().reference(wiReference);
        workItemTypeId = originalWorkItem.getTypeId();

        // Items of the heading type are refused here, and the message is given the work item's id.
        if (isHeadingType(workItemTypeId))
        {
            messageEnum = Message.HEADING_SINGLE;
            errorMessage = Message.HEADING_SINGLE.getMessage(transaction.context().localization(), jsWorkItem.getId());
            return;
        }

        layoutNumber = getLayoutNumber();

        // Permissions are computed for the item that changeWiType returns, which here is the
        // original item.
        InternalWorkItem workItemForPermissionInitialize = changeWiType(originalWorkItem);

        dlePermissions = new DlePermissions();
        dlePermissions.initializeForOneWorkItem(transaction, document, new DleReferencesCollector(), workItemForPermissionInitialize);

        // A missing layout is allowed only for users who can manage the document. For example, if
        // the resolver holds 3 layouts and none fits the type, the id uses layout 3.
        if (layoutNumber < 0 && !dlePermissions.canManageDocument())
        {
            messageEnum = Message.MANAGE_SINGLE;
            errorMessage = Message.MANAGE_SINGLE.getMessage(transaction.context().localization(), jsWorkItem.getId());
            return;
        }

        idHandler.setLayout(layoutNumber < 0 ? layoutResolver.getLayoutCount() : layoutNumber);
        idHandler.setLevel(getLevel());
        elementId = idHandler.toString();

        final DocumentRenderer docRenderer = new DocumentRenderer(document);
        // Renders a placeholder div that carries elementId through the document renderer; html
        // keeps the result.
        html = docRenderer.render("<div id='" + elementId + "'></div>");

        transaction.workItems().removeOverWrittenWorkItem(wiReference);

        // Checked against the document's project, not the work item's project, so an item from
        // another project can report false.
        isTypeInProject = transaction.workItems().types().forProject(documentProjectId).isDefined(originalWorkItem.getTypeId());
    }

    @NotNull
    protected InternalWorkItem changeWiType(@NotNull InternalWorkItem originalWorkItem)
    {
        return originalWorkItem;
    }

    @NotNull
    protected WorkItemLayout getLayout()
    {
        return layoutResolver.getLayout(layoutNumber);
    }

    /**
     * Override point that asks the resolver for the first layout of the current type. It must run
     * after workItemTypeId is set.
     */
    protected int getLayoutNumber()
    {
        return layoutResolver.getFirstLayoutForWorkItemType(workItemTypeId, true);
    }

    /**
     * The level written into the element id; it is 0 unless a subclass overrides this.
     */
    public int getLevel()
    {
        return 0;
    }

    /**
     * The label is the bare id when the item is in the document's project; otherwise it is the
     * reference path. When a revision is requested, a different key takes both the label and the
     * revision, and messageEnum stays null.
     */
    private String getNoWIError(@NotNull String documentProjectId, @NotNull SharedLocalization localization)
    {
        String workItemLabel = wiReference.id();
        if (!documentProjectId.equals(wiReference.projectId()))
        {
            workItemLabel = wiReference.toPath();
        }

        String message;
        if (wiReference.requestedRevision() == null)
        {
            messageEnum = Message.NOT_FOUND_SINGLE;
            message = Message.NOT_FOUND_SINGLE.getMessage(localization, workItemLabel);
        }
        else
        {
            message = localization.getString("dialog.workItemPicker.message.workItemNotFoundAtRevision", new String[] { workItemLabel, wiReference.requestedRevision() });
        }
        return message;
    }

    public JSWorkItem getWorkItem()
    {
        return jsWorkItem;
    }

    public WorkItemReference getReference()
    {
        return wiReference;
    }

    public String getHtml()
    {
        return html;
    }

    public boolean hasError()
    {
        if (errorMessage != null)
        {
            return true;
        }

        return false;
    }

    @Nullable
    public String getError()
    {
        return errorMessage;
    }

    /**
     * Shows a browser alert only when an error was recorded; otherwise it does nothing.
     */
    public void showErrorMessage(@NotNull UiContext context)
    {
        if (hasError())
        {
            context.browserProxy().alert(errorMessage);
        }
    }

    /**
     * Only the exact type id "heading" matches; null does not match.
     */
    private boolean isHeadingType(String typeId)
    {
        return "heading".equals(typeId);
    }

    public String getElementId()
    {
        return elementId;
    }

    @Nullable
    public String getTypeId()
    {
        return workItemTypeId;
    }

    public boolean isTypeInProject()
    {
        return isTypeInProject;
    }

    @Nullable
    public Message getMessageEnum()
    {
        return messageEnum;
    }
}
