/*
 * Turns a work-item selection into inserted work-item parts in the document. processData picks the
 * route. An id:(...) query listing project/id pairs is parsed locally, any other query is resolved
 * by the server, and a given reference list is used directly; each route is capped by the
 * configured item limit. processWorkItems fetches insert data over RPC for one item or in bulk,
 * drops items already in the document and reports messages in an HTML dialog. The inner Command
 * creates the parts, adds hidden layouts for types that have none, and routes undo and redo
 * through a mediator command it captures at the end of execute.
 */
package com.cydevia.alm.shared.dle.toolbar;

import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonHybridCommand;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.commands.CommonUndoableCommand;
import com.cydevia.alm.shared.dle.DleBulkWorkitemsForInsert;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.DleExternalWorkItemsSearchByQuery;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.dle.DleWorkItemForInsert;
import com.cydevia.alm.shared.dle.DleWorkItemForInsert.Message;
import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.dle.parts.LayoutContentType;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemPart;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.selection.CommonSelectionWithParts;
import com.cydevia.alm.shared.rt.selection.RichTextSelectionInsidePart;
import com.cydevia.alm.shared.rt.selection.impl.EmptySelection;
import com.cydevia.alm.shared.rt.selection.impl.SelectionOfParts;
import com.cydevia.alm.shared.widget.composite.SharedDialog;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcPopupPanel;
import com.cydevia.alm.shared.widget.input.RunnableInContext;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.shared.tracker.JSModulePageLayouter;
import com.cydevia.alm.ui.shared.tracker.JSModuleRenderingLayout;
import com.cydevia.portal.shared.JSEnumOption;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleInsertExternalWorkItemProcessor {

    private DleModel model;
    private SharedLocalization localization;
    /**
     * Read once from the UI config when the processor is built. A list larger than this is
     * refused; a list of exactly this size is allowed.
     */
    private final int ITEMS_LIMIT;

    public DleInsertExternalWorkItemProcessor(@NotNull DleModel model) {
        this.model = model;
        this.localization = model.getUiContext().localization();
        this.ITEMS_LIMIT = model.getUiContext().config().maxReferencedWorkItemsForInsert();
    }

    public void processData(@Nullable String idsQuery, @Nullable StrictList<WorkItemReference> wiReferences, @Nullable String urlProjectId) {
        // Stays true unless the query parses into project/id pairs. While it is true, a non-null
        // wiReferences argument is still processed below, alongside any server query already
        // started.
        boolean arbitraryQuery = true;
        if (idsQuery != null) {
            String ids = getIds(idsQuery);
            // Example: "id:(WI-1)" yields "WI-1", which has no slash, and "state:open" yields
            // null; both are sent to the server as a query.
            if ((ids == null || !ids.contains("/"))) {
                processArbitraryQuery(idsQuery, urlProjectId);
            } else {
                arbitraryQuery = false;
                ids = ids.replace("\\", ""); // drop backslashes, e.g. proj\/ID becomes proj/ID
                // Example: "id:(a/WI-1 b/WI-2)" becomes two references, and this parsed list
                // replaces any wiReferences passed in.
                wiReferences = createWiReferences(ids);
            }
        }
        if (wiReferences != null) {
            // With a limit of 50, 51 references raise the alert and nothing is fetched. An empty
            // parsed list passes this check and reaches the bulk branch of processWorkItems.
            if (wiReferences.size() > this.ITEMS_LIMIT) {
                alertMaxItemsError();
                return;
            }
            processWorkItems(wiReferences);
        } else {
            if (!arbitraryQuery) {
                model.getUiContext().browserProxy().alert(this.localization.getString("richtext.toolbar.markWI.insertWI.wiQueryNotValid"));
            }
        }
    }

    private void processArbitraryQuery(@NotNull final String idsQuery, @Nullable String urlProjectId) {
        final SharedRpcPopupPanel rpcPopupPanel = model.getUiContext().create().composite().rpcPopupPanel(this.localization.getString("definition.loadingBig"));
        model.getUiContext().service().universalService().initialize(new DleExternalWorkItemsSearchByQuery(idsQuery, urlProjectId), new RPCWidgetCallback<DleExternalWorkItemsSearchByQuery>(null, rpcPopupPanel, false) {

            @Override
            public void callback(DleExternalWorkItemsSearchByQuery result) {
                // The server's limitExceeded flag and the local limit are both checked, so either
                // one stops the insert.
                if (result.limitExceeded || result.wiReferences.size() > DleInsertExternalWorkItemProcessor.this.ITEMS_LIMIT) {
                    alertMaxItemsError();
                    return;
                }
                if (!result.wiReferences.isEmpty()) {
                    processWorkItems(result.wiReferences);
                } else {
                    // A search with no matches shows a query-failed message that includes the
                    // original query text, not the item-limit alert.
                    showAlertDialog(DleInsertExternalWorkItemProcessor.this.localization.getString("richtext.toolbar.markWI.insertWI.error.queryFailed", idsQuery));
                }
            }

        });
    }

    private void alertMaxItemsError() {
        model.getUiContext().browserProxy().alert(this.localization.getString("richtext.toolbar.markWI.insertWI.maxItems", String.valueOf(ITEMS_LIMIT)));
    }

    @NotNull
    private StrictList<WorkItemReference> createWiReferences(@NotNull String ids) {
        StrictList<WorkItemReference> wiReferences = new StrictListImpl<WorkItemReference>();
        // Tokens are split on single spaces. An empty token from doubled spaces, or a token like
        // "a/b/c" that splits into three parts, is skipped without any message.
        final String[] items = ids.split(" ");
        if (items.length >= 1) {
            for (String item : items) {
                final String[] projAndId = item.split("/");
                if (projAndId.length == 2) {
                    wiReferences.add(new WorkItemReference(projAndId[0], projAndId[1]));
                }
            }
        }
        return wiReferences;
    }

    @Nullable
    private String getIds(@NotNull String idsQuery) {
        String ids = null;
        if (isIdQuery(idsQuery)) {
            // Example: "id:(p/1 p/2)" loses its leading "id:(" here and its closing parenthesis on
            // the next line, leaving "p/1 p/2"; "id:()" leaves an empty string.
            ids = idsQuery.replaceFirst("id:\\(", "");
            ids = ids.substring(0, ids.length() - 1);
        }
        return ids;
    }

    @Nullable
    public static CommonRichTextPart getReferencePartForInsert(CommonSelectionWithParts selection) {
        CommonRichTextPart currentPart;
        if (selection instanceof EmptySelection) {
            currentPart = null;
        } else if (selection instanceof SelectionOfParts) {
            currentPart = ((SelectionOfParts) selection).getStartPart();
        } else if (selection instanceof RichTextSelectionInsidePart) {
            currentPart = ((RichTextSelectionInsidePart) selection).getPart();
        } else {
            throw new IllegalStateException("Unexpected type of selection:" + selection);
        }
        return currentPart;
    }

    private void processWorkItems(@NotNull final StrictList<WorkItemReference> wiReferences) {
        final SharedRpcPopupPanel rpcPopupPanel = model.getUiContext().create().composite().rpcPopupPanel(this.localization.getString("definition.loadingBig"));
        // Exactly one reference uses the per-item request, whose error text is shown as is; any
        // other count, including zero, uses the bulk request.
        if (wiReferences.size() == 1) {
            model.getUiContext().service().universalService().initialize(new DleWorkItemForInsert(model.getDocumentReference(), wiReferences.get(0), true), new RPCWidgetCallback<DleWorkItemForInsert>(null, rpcPopupPanel, false) {

                @Override
                public void callback(final DleWorkItemForInsert result) {
                    if (result.hasError()) {
                        showAlertDialog("" + result.getError());
                    } else {
                        model.executeInContext().withFocus(new RunnableInContext<DleEventContext>() {

                            @Override
                            public void run(@NotNull DleEventContext context) {
                                // The duplicate check is made against the document's parts at the
                                // time the reply is handled, inside the focused context.
                                if (documentContainsWIOrExternalWI(context, result.getReference())) {
                                    showAlertDialog(Message.EXISTS_SINGLE.getMessage(localization, result.getReference().id()));
                                    return;
                                }
                                model.getContentModel().setFocusToArea();
                                model.getCommandStack().executeHybridCommand(new Command(new StrictListImpl<DleWorkItemForInsert>(result)));
                            }
                        });
                    }
                }

            });
        } else {
            model.getUiContext().service().universalService().initialize(new DleBulkWorkitemsForInsert(model.getDocumentReference(), wiReferences), new RPCWidgetCallback<DleBulkWorkitemsForInsert>(null, rpcPopupPanel, false) {

                @Override
                public void callback(final DleBulkWorkitemsForInsert result) {
                    // Server messages are copied into a new map so the counts can be adjusted
                    // locally without changing result.errors.
                    final Map<Message, Integer> finalError = new HashMap<Message, Integer>();
                    if (!result.errors.isEmpty()) {
                        finalError.putAll(result.errors);
                    }
                    model.executeInContext().withFocus(new RunnableInContext<DleEventContext>() {

                        @Override
                        public void run(@NotNull DleEventContext context) {
                            // The duplicate scan and the summary run only when the server returned
                            // at least one message; with an empty map, every returned item goes to
                            // the command unchecked.
                            if (!finalError.isEmpty()) {
                                int exists = 0;
                                Integer inserted = finalError.get(Message.INSERTED);
                                for (Iterator<DleWorkItemForInsert> iterator = result.workItemsForInsert.iterator(); iterator.hasNext();) {
                                    DleWorkItemForInsert dleWorkItemForInsert = iterator.next();
                                    if (documentContainsWIOrExternalWI(context, dleWorkItemForInsert.getReference())) {
                                        // Example: the server reports INSERTED=3 and one of the
                                        // three items is already present. EXISTS becomes 1,
                                        // INSERTED becomes 2, and that item is removed before the
                                        // command runs.
                                        finalError.put(Message.EXISTS, ++exists);
                                        if (inserted != null) {
                                            finalError.put(Message.INSERTED, --inserted);
                                        }
                                        iterator.remove();
                                    }
                                }
                                alertErrors(finalError);
                            }
                            model.getContentModel().setFocusToArea();
                            // The command runs even when every item was removed, with an empty
                            // list.
                            model.getCommandStack().executeHybridCommand(new Command(result.workItemsForInsert));
                        }
                    });
                }

            });
        }
    }

    private void alertErrors(@NotNull Map<Message, Integer> finalError) {
        StringBuilder summary = new StringBuilder();
        if (!finalError.isEmpty()) {
            // Lines follow the enum's declaration order, not map order, one line per message that
            // has a count. The <br /> separators work because showAlertDialog renders the text as
            // an HTML label.
            for (Message message : Message.values()) {
                final Integer numberOfErrors = finalError.get(message);
                if (numberOfErrors != null) {
                    summary.append(message.getMessage(this.localization, String.valueOf(numberOfErrors)));
                    summary.append("<br />");
                }
            }
            showAlertDialog(summary.toString());
        }
    }

    private void showAlertDialog(@NotNull String summary) {
        // Shows the summary as HTML in a 600-wide dialog with a single close button.
        final SharedDialog alertDialog = model.getUiContext().create().composite().dialog().setWidth(600);
        final SharedPanel verticalPanel = model.getUiContext().create().composite().verticalPanel().setStyleProperty("width", "100%");
        verticalPanel.add(model.getUiContext().create().simple().htmlLabel(summary));
        alertDialog.title(this.localization.getString("richtext.toolbar.markWI.insertWI.summary.dialog.title"));
        alertDialog.setContent(verticalPanel);
        alertDialog.addButton(this.localization.getString("definition.close"), true);
        alertDialog.show(null);
    }

    private boolean documentContainsWIOrExternalWI(@NotNull DleEventContext context, @NotNull WorkItemReference reference) {
        // A reference counts as present when the parts finder returns a work-item part for it.
        if (context.getParts().find().workItemPart(reference) != null) {
            return true;
        }
        return false;
    }

    public static boolean isIdQuery(@NotNull String value) {
        // Only the outer form is checked: the value must start with "id:(" and end with ")". So
        // "id:(" alone is not an id query.
        return value.startsWith("id:(") && value.endsWith(")");
    }

    /**
     * An undoable insert of a batch of work items. Execute must run before undo or redo, because
     * both use childCommand, which execute assigns last.
     */
    private final class Command implements CommonHybridCommand<CommonEventContextWithParts> {

        @NotNull
        private final StrictList<DleWorkItemForInsert> workitems;
        private CommonUndoableCommand childCommand;
        /**
         * Filled during execute. Undo removes these same instances and redo re-adds them.
         */
        private StrictList<JSModuleRenderingLayout> layouts = new StrictListImpl<JSModuleRenderingLayout>();

        public Command(@NotNull StrictList<DleWorkItemForInsert> workitems) {
            this.workitems = workitems;
        }

        @Override
        public boolean prepare(@NotNull CommonPrepareCommandTransaction transaction) {
            // There is no preparation step; the command always goes on to execute.
            return true;
        }

        @Override
        public void execute(@NotNull CommonCommandTransaction transaction) {
            for (DleWorkItemForInsert workItemForInsert : workitems) {
                // The anchor part is re-read from the selection for each item, after the previous
                // item moved the range to just behind its new part.
                final DlePart currentPart = (DlePart) getReferencePartForInsert(transaction.getEventContext().getSelection());
                final WorkItemPart workItemPart = ((DleEventContext) transaction.getEventContext()).getParts().createBefore(currentPart).referencedWorkItem(workItemForInsert);
                transaction.getEventContext().setHtmlRange(HtmlRange.createAfterNode(workItemPart.getElement()));
                model.getContentModel().showTypeIconAndDecoration(workItemPart);
                transaction.partCreated(workItemPart);
                // The permissions model is told about each added reference, using the reference
                // read back from the created part.
                model.getPermissions().externalWorkItemAdded(workItemPart.getIdHandler().getWorkItemReference());
                // A negative result from the resolver means the type has no layout yet, so a
                // hidden one is built for it.
                if (model.getLayoutsModel().getLayoutResolver().getFirstLayoutForWorkItemType(workItemForInsert.getTypeId(), true) < 0) {
                    createLayout(workItemForInsert);
                }
            }

            // Layouts are registered only after all parts have been created.
            for (JSModuleRenderingLayout layout : this.layouts) {
                model.getLayoutsModel().getLayoutsEditorProvider().addLayout(layout);
            }

            // Captured after all parts and layouts are in place; undo and redo of the parts go
            // through this command.
            this.childCommand = ((DleEventContext) transaction.getEventContext()).getMediator().createUndoableCommand();

        }

        private void createLayout(@NotNull DleWorkItemForInsert item) {
            boolean isTypeInProject = item.isTypeInProject();
            final String typeId = item.getTypeId();
            final String typeLabel = item.getWorkItem().getType().getLabel();
            // For a type not in the project, the option shows the type id and the generic type
            // icon instead of the label and the item's icon.
            JSModuleRenderingLayout layout = new JSModuleRenderingLayout(typeLabel, new JSEnumOption(
                    typeId
                    , isTypeInProject ? typeLabel : typeId
                    , isTypeInProject ? item.getWorkItem().getIconUrl() : "/cydevia/ria/images/enums/type_generic.gif")
                    , LayoutContentType.DESCRIPTION.getId());
            final JSModulePageLayouter layouter = new JSModulePageLayouter();
            layouter.setName(LayoutContentType.DESCRIPTION.getId());
            layout.setLayouter(layouter);
            if (!isTypeInProject) {
                layout.setTypeNotInProject(true);
            }
            // Layouts built here are always hidden.
            layout.setHidden(true);
            layouts.add(layout);
        }

        @Override
        public void undo(@NotNull CommonEventContextWithParts context) {
            // Parts are undone first, then the layouts added by execute are removed; redo restores
            // the parts first, then re-adds the same layouts.
            this.childCommand.undo(context);

            for (JSModuleRenderingLayout layout : this.layouts) {
                model.getLayoutsModel().getLayoutsEditorProvider().removeLayout(layout);
            }
        }

        @Override
        public void redo(@NotNull CommonEventContextWithParts context) {
            this.childCommand.redo(context);

            for (JSModuleRenderingLayout layout : this.layouts) {
                model.getLayoutsModel().getLayoutsEditorProvider().addLayout(layout);
            }
        }
    }

}
