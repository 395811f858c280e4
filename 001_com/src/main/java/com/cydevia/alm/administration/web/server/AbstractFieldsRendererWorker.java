/*
 * Builds the fields section of an HTML notification for a changed object by filling a preview box
 * with one widget per field and then rendering the box into the shared HTML builder. The
 * constructor chooses which object state to show and keeps the before state only for updates. It
 * also collects the per-field diffs of the change. renderFields first adds the fields a subclass
 * lists as defaults, in list order, whether or not they changed. It then adds every remaining
 * changed field. Subclasses shape the layout only through the protected hooks for default,
 * skipped, records and comments fields and the planning test.
 */
package com.cydevia.alm.administration.web.server;

import com.cydevia.alm.tracker.web.internal.server.NotificationRenderer;
import com.cydevia.alm.tracker.web.internal.server.NotificationRendererHelper;
import com.cydevia.alm.tracker.web.internal.shared.JSComment;
import com.cydevia.alm.tracker.web.internal.shared.JSFieldDiff;
import com.cydevia.alm.ui.server.IRenderer;
import com.cydevia.core.util.collection.CollectionsUtil;
import com.cydevia.platform.persistence.diff.IFieldDiff;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.portal.server.HTMLBuilder;
import com.cydevia.portal.server.renderers.PreviewBox;
import com.cydevia.portal.shared.JSUIObject;
import com.cydevia.portal.shared.forms.HeaderBox;
import com.cydevia.psvn.core.internal.notifications.NotificationsHelper;
import com.cydevia.psvn.core.notifications.IPObjectNotificationData;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class AbstractFieldsRendererWorker implements IFieldsRenderer {

    @NotNull
    private final IPObjectNotificationData data;
    @NotNull
    private final IPObject object;
    /**
     * Null unless the notification is an update; only then is a before state passed along when a
     * field diff is rendered.
     */
    private final IPObject objectBefore;
    @NotNull
    private final JSUIObject jsObject;
    private final JSUIObject jsObjectBefore;
    @NotNull
    private final Map<String, IFieldDiff> fieldDiffs;
    @NotNull
    private final PreviewBox box;
    @NotNull
    private final IRenderer renderer;
    @NotNull
    private final HTMLBuilder builder;

    AbstractFieldsRendererWorker(@NotNull IPObjectNotificationData data, @NotNull IRenderer renderer,
            @NotNull HTMLBuilder builder) {
        this.data = data;
        this.renderer = renderer;
        this.builder = builder;
        // A deleted object is shown as it was before the change; created and updated objects are
        // shown as they are after it.
        object = data.isDelete() ? data.getBefore() : data.getAfter();
        jsObject = renderer.transform(object);
        // For created and deleted objects both before fields stay null, and renderFieldDifference
        // then receives null for them.
        if (data.isUpdate()) {
            objectBefore = data.getBefore();
            jsObjectBefore = renderer.transform(objectBefore);
        } else {
            objectBefore = null;
            jsObjectBefore = null;
        }

        fieldDiffs = new NotificationsHelper(data.getChange()).getFieldDiffs();
        box = new PreviewBox(false);
    }

    @NotNull
    protected List<String> getDefaultFields() {
        return Collections.emptyList();
    }

    @NotNull
    protected List<String> getSkippedFields() {
        return Collections.emptyList();
    }

    @Nullable
    protected String getRecordsField() {
        return null;
    }

    @Nullable
    protected String getCommentsField() {
        return null;
    }

    /**
     * When true, the added values are rendered as planned records, even if the added collection is
     * empty or null.
     */
    protected boolean isPlanning(@Nullable IFieldDiff diff) {
        return false;
    }

    @Override
    public void renderFields() {
        // Order matters: default fields get their widgets before the changed fields, and the box
        // renders only after both passes.
        box.showBackground(true);
        addDefaultFields();
        addNonDefaultFields();

        box.render(builder);
    }

    private void addDefaultFields() {
        for (String fieldId : getDefaultFields()) {
            addField(fieldId);
        }
    }

    private void addField(@NotNull final String fieldId) {
        // A changed default field is shown as a diff; an unchanged one is shown only when the
        // object has a value for it, so empty unchanged defaults are left out.
        IFieldDiff fieldDiff = fieldDiffs.get(fieldId);
        if (fieldDiff != null) {
            addFieldDiff(fieldId, fieldDiff);
        } else if (jsObject.getValue(fieldId) != null) {
            box.addWidget(new NotificationRenderer.NotificationHeaderObject(jsObject, fieldId));
        }
    }

    private void addFieldDiff(@NotNull final String fieldId, @NotNull final IFieldDiff fieldDiff){
        box.addWidget(new PreviewBox.ILabelAndValue() {
            @Override
            public void renderLabel(IHTMLBuilder builder) {
                builder.appendText(jsObject.getLabel(fieldId));
            }
            @Override
            public void renderValue(IHTMLBuilder builder) {
                // The diff is rendered through the shared renderer together with the before state,
                // which is null unless the notification is an update.
                renderer.renderFieldDifference(fieldDiff, objectBefore, jsObjectBefore);
            }
        });
    }


    /**
     * Example with defaults project and status and diffs for status, records and title: status is
     * skipped because the first pass showed it, records gets the summary widget, and title gets a
     * generic diff widget.
     */
    private void addNonDefaultFields() {
        boolean hasCommentsChanged = false;
        List<String> defaultFields = getDefaultFields();
        List<String> skippedFields = getSkippedFields();
        final String recordsField = getRecordsField();

        for (Map.Entry<String, IFieldDiff> fieldDiffEntry : fieldDiffs.entrySet()) {
            final String fieldId = fieldDiffEntry.getKey();
            final IFieldDiff diff = fieldDiffEntry.getValue();
            String commentsField = getCommentsField();
            // The comments field only sets a flag, so the panel is added once and after every
            // field widget, wherever the field falls in the map order.
            if (commentsField != null && commentsField.equals(fieldId)) {
                hasCommentsChanged = true;
                continue;
            }

            // Default fields are skipped here because the first pass already added them; without
            // this they would appear twice.
            if (skippedFields.contains(fieldId) || defaultFields.contains(fieldId)) {
                continue;
            }

            if (fieldId.equals(recordsField)) {
                box.addWidget(new PreviewBox.ILabelAndValue() {
                    @Override
                    public void renderLabel(IHTMLBuilder builder) {
                        builder.appendText(jsObject.getLabel(fieldId));
                    }

                    @Override
                    public void renderValue(IHTMLBuilder builder) {
                        renderDiffValue(diff);
                    }
                });
            } else {
                addFieldDiff(fieldId, diff);
            }
        }

        if (hasCommentsChanged) {
            addCommentsDiff();
        }
    }

    private void addCommentsDiff() {
        box.addWidget(new HeaderBox.IBlockWidget() {
            @Override
            public void render(@NotNull IHTMLBuilder builder) {
                // All diffs go to the helper, and the comments are taken from the entry with id
                // "comments"; if there are several, the last one wins, and if there is none the
                // list stays empty.
                List<JSFieldDiff> changedFields = NotificationRendererHelper.getJSFieldsDiff(data,
                        fieldDiffs.values().toArray(new IFieldDiff[fieldDiffs.size()]));
                List<JSComment> comments = new ArrayList<JSComment>();
                for (JSFieldDiff field : changedFields) {
                    if (field != null && "comments".equals(field.getId())) {
                        comments = new ArrayList<JSComment>(field.getAdded());
                    }
                }
                // Only the added comments are shown, under a localized heading.
                NotificationRenderer.getInstance().renderCommentsPanel(builder, comments,
                        Localization.getString("notifications.addedComments"), null);
            }
        });
    }

    /**
     * Added records come first and removed records second, with a line break only when both parts
     * render. Example: two added and one removed gives the added summary, then a break, then the
     * removed summary; none added and one removed, without planning, gives only the removed
     * summary.
     */
    protected void renderDiffValue(@NotNull IFieldDiff diff) {
        boolean rendered = renderAdded(diff);
        Collection removed = diff.getRemoved();
        if (!CollectionsUtil.isEmptyOrNull(removed)) {
            if (rendered) {
                builder.appendHTML("<br/>");
            }
            renderer.renderRemovedRecordsSummary(removed);
        }
    }

    /**
     * Returns whether anything was written, so the caller knows whether a separator is needed;
     * planning always counts as written, even with no added records.
     */
    private boolean renderAdded(@NotNull IFieldDiff diff) {
        Collection added = diff.getAdded();
        if (isPlanning(diff)) {
            renderer.renderPlannedRecordsSummary(added);
            return true;
        } else if (!CollectionsUtil.isEmptyOrNull(added)) {
            renderer.renderAddedRecordsSummary(added);
            return true;
        }
        return false;
    }
}
