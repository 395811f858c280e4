package com.cydevia.alm.ui.server.activity;

import com.cydevia.alm.server.ServerUiContext;
import com.cydevia.alm.tracker.importer.docanalysis.rules.InvalidArgumentException;
import com.cydevia.alm.ui.server.activity.TestRunOrPlanActivitySource.Type;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.persistence.diff.IChange;
import com.cydevia.platform.persistence.diff.IFieldDiff;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.portal.server.HTMLBuilder;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.JSUIObject;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base class for rendering a single plan or test run change in web activity
 */
public abstract class TestRunOrPlanChangeRenderer {
    /**
     * Created per renderer instance, so each instance accumulates exactly one rendered change;
     * render() returns its whole content and calling it twice would duplicate the markup.
     */
    @NotNull
    protected final HTMLBuilder builder = (HTMLBuilder) ServerUiContext.getInstance().createHtmlBuilderFor().notifications();

    @NotNull
    protected final Type type;
    /**
     * Null for CREATE or DELETE; getFieldDiffs() turns that into an empty array so callers never
     * check it.
     */
    protected final IChange change;

    /**
     * @param change
     *            change data, may be null for CREATE or DELETE
     * @param type
     *            action type
     */
    public TestRunOrPlanChangeRenderer(@Nullable IChange change, @NotNull Type type) {
        this.change = change;
        this.type = type;
    }

    /**
     * Main rendering method
     * 
     * @param objectBefore
     *            old object state
     * @param objectAfter
     *            new object state
     * @return rendered data, not null
     */
    @NotNull
    protected final Text render(@Nullable IPObject objectBefore, @Nullable IPObject objectAfter) {
        // Object states decide the branch, not the type field. When both states are null nothing
        // is rendered and an empty HTML text is returned.
        if (objectBefore == null && objectAfter != null) {
            renderCreated();
        } else if (objectBefore != null && objectAfter == null) {
            renderDeleted();
        } else if (objectBefore != null && objectAfter != null) {
            renderUpdated();
        }

        return Text.html(builder.toString());
    }

    /**
     * Fields whose value on the client object is null are skipped by renderFieldRow, so the listed
     * field names may include optional ones.
     */
    protected final void renderCreated(@NotNull JSUIObject jsObject, @Nullable JSEnumOption status, @NotNull String... fields) {
        renderContentStart(status);

        for (String field : fields) {
            renderFieldRow(jsObject, field);
        }

        renderContentEnd();
    }

    /**
     * Diffs without a label from getFieldLabel are dropped inside renderDifference, so a subclass
     * hides a field by returning null there.
     */
    protected final void renderUpdated(@Nullable JSEnumOption status, @NotNull IPObject objectBefore, @NotNull JSUIObject jsObjectBefore) {
        renderContentStart(status);

        for (IFieldDiff fieldDiff : getFieldDiffs()) {
            renderDifference(fieldDiff, objectBefore, jsObjectBefore);
        }

        renderContentEnd();
    }

    /**
     * A deletion shows only the title and summary; no field rows are rendered.
     */
    protected final void renderDeleted(@Nullable JSEnumOption status) {
        renderContentStart(status);
        renderContentEnd();
    }

    /**
     * Renders change when test run or plan was created
     */
    protected abstract void renderCreated();

    /**
     * Renders change when test run or plan was updated
     */
    protected abstract void renderUpdated();

    /**
     * Renders change when test run or plan was deleted
     */
    protected abstract void renderDeleted();

    /**
     * Renders change summary - e.g. reviewer name/id
     */
    protected abstract void renderContentSummary();

    /**
     * Renders label for a document or module
     * 
     * @param labelStyle
     *            style to use with span, may be null
     * @param blueStyle
     *            if true will use blue color, otherwise it will be strike-through.
     * @param tableCellWidth
     *            width for table cell, may be null
     */
    protected abstract void renderLabel(@Nullable String labelStyle, boolean blueStyle, @Nullable String tableCellWidth);

    /**
     * Calculates label for field diff
     * 
     * @param fieldDiff
     *            diff, not null
     * @return label to use when rendering the field row, may be null when the field should not be shown
     */
    @Nullable
    protected abstract String getFieldLabel(@NotNull IFieldDiff fieldDiff);

    /**
     * Renders change information about updated field
     * 
     * @param fieldDiff
     *            field that was changed
     * @param objectBefore
     *            object data before change, not null
     * @param jsObjectBefore
     *            client side object data used for rendering
     */
    protected abstract void renderFieldDifference(@NotNull IFieldDiff fieldDiff, @NotNull IPObject objectBefore, @NotNull JSUIObject jsObjectBefore);

    /**
     * Renders change information about changed field
     * 
     * @param fieldDiff
     *            field that was changed
     * @param objectBefore
     *            object data before change, not null
     * @param jsObjectBefore
     *            client side object data used for rendering
     */
    protected final void renderDifference(@NotNull IFieldDiff fieldDiff, @NotNull IPObject objectBefore, @NotNull JSUIObject jsObjectBefore) {
        // A null label means the field is not shown at all, and no wrapper div is emitted for it.
        String fieldLabel = getFieldLabel(fieldDiff);

        if (fieldLabel != null) {
            try {
                String fieldName = fieldDiff.getFieldName();

                // The div is opened before the branch and closed after it; an
                // InvalidArgumentException thrown in between leaves it unclosed in the builder.
                builder.appendElementStart("div", null, null, null);

                // Comment diffs have their own renderer and get no "label:" prefix.
                if ("comments".equals(fieldName)) {
                    new ActivityCommentRenderer().renderComment(builder, fieldDiff);
                } else {
                    renderFieldRowStart(fieldLabel);
                    renderFieldDifference(fieldDiff, objectBefore, jsObjectBefore);
                }

                builder.appendElementEnd("div");
            } catch (InvalidArgumentException e) {
                // Only InvalidArgumentException is caught here, so one bad field is logged and the
                // rest of the change still renders; other exceptions propagate out of render().
                Logger.getLogger(this).error("Error when rendering activity: ", e);
            }
        }
    }

    /**
     * @return collection of changes, not null
     */
    @NotNull
    protected IFieldDiff[] getFieldDiffs() {
        // A fresh empty array keeps iteration in callers null-free.
        return (change != null) ? change.getDiffs() : new IFieldDiff[0];
    }

    /**
     * @return field diff or null if not found
     */
    protected IFieldDiff getFieldDiff(@NotNull String fieldName) {
        // Returns the first diff with a matching name.
        for (IFieldDiff fieldDiff : getFieldDiffs()) {
            if (fieldName.equals(fieldDiff.getFieldName())) {
                return fieldDiff;
            }
        }

        return null;
    }

    /**
     * Renders data before real content
     * 
     * @param status
     *            current status to display, can be null when type field is not status
     */
    protected void renderContentStart(@Nullable JSEnumOption status) {
        // Opens a table that stays open until renderContentEnd; subclasses write their field
        // content into the padded cell left open at the end of this method.
        builder.appendTable("0", "0", null, null);
        renderRowStart();
        renderCellStartMiddle();

        renderTitle(status);

        // Closes only the title cell and row; renderContentSummary is expected to emit complete
        // rows of its own.
        renderCellRowEnd();

        renderContentSummary();

        // Left open on purpose: the field rows go into this cell, and renderContentEnd closes the
        // cell, row and table.
        renderCellStartTopPadded();
    }

    /**
     * Renders table row start, need to close using {@link #renderCellRowEnd()}
     */
    protected void renderRowStart() {
        builder.appendElementStart("tr", null, null, null);
    }

    /**
     * Renders end of cell and row
     */
    protected void renderCellRowEnd() {
        // Raw closing tags pair with renderRowStart plus one of the cell-start methods.
        builder.appendHTML("</td></tr>");
    }

    /**
     * Renders table cell start with 'middle' alignment
     */
    protected void renderCellStartMiddle() {
        builder.appendCellStart(null, null, null, "middle", null, null);
    }

    /**
     * Renders table cell start with 'middle' alignment and horizontal padding
     */
    protected void renderCellStartMiddlePadded() {
        builder.appendCellStart(null, null, null, "middle", null, "padding-left:20px;");
    }

    /**
     * Renders table cell start with 'top' alignment and horizontal padding
     */
    protected void renderCellStartTopPadded() {
        builder.appendCellStart("3", null, null, "top", null, "padding-left:20px;");
    }

    private void renderTitle(@Nullable JSEnumOption status) {
        builder.appendElementStart("span", null, "font-weight:bold;white-space:nowrap;", null);

        String label = type.getLabel();

        // For a status change the label of the new status replaces the generic type label; when
        // status is null the type label stays.
        if (type == Type.STATUS_CHANGED && status != null) {
            label = status.getLabel();
        }

        builder.appendText(label);

        builder.appendHTML("</span>");

        // Every type except DELETE gets the blue label; a deleted object is shown struck through.
        renderLabel("font-weight:bold;color:#2a6ea9;", type != Type.DELETE, "-20%");
    }

    /**
     * Renders data after real content
     */
    protected void renderContentEnd() {
        builder.appendHTML("</td>");
        builder.appendHTML("</tr>");
        builder.appendHTML("</table>");
    }

    /**
     * Renders content row including label and value
     */
    protected void renderFieldRow(@NotNull JSUIObject jsObject, @NotNull String field) {
        // Fields without a value are skipped entirely rather than shown with an empty value.
        if (jsObject.getValue(field) == null) {
            return;
        }

        builder.appendElementStart("div", null, null, null);
        renderFieldRowStart(jsObject.getLabel(field));

        // Boolean flags and the depth of 4 are passed as they stand to the shared client renderer.
        JSRendererFactory.getInstance().render(builder, jsObject.getValue(field), true, true, 4);

        builder.appendHTML("</div>");
    }

    /**
     * Renders label of field row
     */
    protected void renderFieldRowStart(@NotNull String label) {
        builder.appendElementStart("span", null, "color:gray;", null);
        builder.appendText(label);
        builder.appendText(": ");
        builder.appendElementEnd("span");
    }
}
