/*
 * Opens a work-item picker dialog scoped to the document's project and passes the user's choice to
 * DleInsertExternalWorkItemProcessor. The dialog is built and shown inside the model's focused
 * event context. The picker's result is handled on a later browser timeout, not inside the
 * callback itself. A picked revision is wrapped as a one-element reference list. The ids query,
 * that list and the URL project id then go to handleOk, which runs the processor and closes the
 * dialog.
 */
package com.cydevia.alm.shared.dle.toolbar;

import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.input.RunnableInContext;
import com.cydevia.alm.tracker.web.js.internal.wipicker.IJSPickerDataCallback;
import com.cydevia.portal.internal.shared.navigation.ProjectScope;
import com.cydevia.portal.js.widgets.SelectWorkItemDialog;
import com.cydevia.portal.shared.JSPickerWorkItemData;
import com.cydevia.portal.shared.JSRevisionObjectId;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleInsertExternalWorkItemAction {

    private final DleModel model;

    public DleInsertExternalWorkItemAction(@NotNull DleModel model) {
        this.model = model;
    }

    protected void execute() {
        // Dialog setup runs through the model's focused event context; the context argument itself
        // is not read here.
        this.model.executeInContext().withFocus(new RunnableInContext<DleEventContext>() {

            @Override
            public void run(@NotNull DleEventContext context) {
                final SelectWorkItemDialog dialog = new SelectWorkItemDialog(DleInsertExternalWorkItemAction.this.model.getUiContext().localization().getString("richtext.toolbar.markWI.insertWI"), new ProjectScope(DleInsertExternalWorkItemAction.this.model.getDocumentReference().projectId()));
                dialog.setWorkItemCallback(true, new IJSPickerDataCallback() {

                    @Override
                    public void callback(@Nullable final JSPickerWorkItemData pickerData) {
                        // Picker data is handled on a browser timeout with a delay argument of 1;
                        // a null pickerData does nothing, so the dialog stays open.
                        DleInsertExternalWorkItemAction.this.model.getUiContext().browserProxy().scheduleTimeout(1, new Runnable() {

                            @Override
                            public void run() {
                                if (pickerData != null) {
                                    StrictList<WorkItemReference> wiReferences = null;
                                    if (pickerData.getRevisionObjectId() != null) {
                                        final JSRevisionObjectId revisionObjectId = ObjectUtils.notNull(pickerData.getRevisionObjectId());
                                        // The reference is pinned to the picked project, id and
                                        // revision. The processor uses this list unless the ids
                                        // query parses into project/id pairs, which replace it.
                                        wiReferences = new StrictListImpl<WorkItemReference>(new WorkItemReference(revisionObjectId.getProjectId(), revisionObjectId.getId(), revisionObjectId.getRevision(), null));
                                    }
                                    handleOk(pickerData.getIdsQuery(), wiReferences, dialog, pickerData.getUrlProjectId());
                                }
                            }

                        });
                    }

                });
                dialog.show();
            }
        });
    }

    /**
     * A new processor is built on each call, so the item limit is re-read from config each time.
     * The dialog is closed after processData returns, whatever the processor decided.
     */
    private void handleOk(@Nullable String idsQuery, @Nullable StrictList<WorkItemReference> wiReferences, @NotNull SelectWorkItemDialog dialog, @Nullable String urlProjectId) {
        new DleInsertExternalWorkItemProcessor(model).processData(idsQuery, wiReferences, urlProjectId);
        dialog.close();
    }

}
