/*
 * Writes HTML for one persistent object into an IHTMLBuilder, using the object's JSUIObject form
 * for its label, icon and display values. renderLabel writes the icon followed by the label,
 * optionally wrapped in a link. renderFieldDifference compares one field with an earlier version
 * of the object. It then picks a text diff, a removed/added collection view, or a scalar
 * before-and-after view.
 */
package com.cydevia.alm.ui.server;

import com.cydevia.alm.tracker.importer.docanalysis.rules.InvalidArgumentException;
import com.cydevia.alm.tracker.web.internal.shared.JSFieldDiff;
import com.cydevia.alm.ui.shared.EasyURL;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.platform.persistence.diff.IFieldDiff;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.portal.server.IJSObjectTransformer;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.server.renderers.HistoryRenderer;
import com.cydevia.portal.shared.JSUIObject;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PObjectRenderer {
    @NotNull
    private final IPObject object;
    @NotNull
    private final JSUIObject jsObject;
    @NotNull
    private final IHTMLBuilder builder;

    public PObjectRenderer(@NotNull IPObject object, @NotNull JSUIObject jsObject, @NotNull IHTMLBuilder builder) {
        this.object = object;
        this.jsObject = jsObject;
        this.builder = builder;
    }

    public void renderLabel(@Nullable String style, @Nullable EasyURL url, @Nullable String verticalAlign) {
        renderLabel(style, url, verticalAlign, jsObject.getLabel());
    }

    /**
     * This overload lets callers show text other than the object's own label.
     */
    public void renderLabel(@Nullable String style, @Nullable EasyURL url, @Nullable String verticalAlign, @NotNull String label) {
        renderIcon(verticalAlign);
        renderLinkToObject(style, url, label);
    }

    public void renderIcon(@Nullable String verticalAlign) {
        // A null alignment falls back to "middle".
        String vAlign = verticalAlign != null ? verticalAlign : "middle";
        builder.appendImage(jsObject.getIconUrl(), null, "vertical-align:" + vAlign + ";border:0px;margin-right:3px;margin-left:3px;", null);
    }

    public void renderLinkToObject(@Nullable String style, @Nullable EasyURL url, @NotNull String label) {
        builder.appendElementStart("span", null, style, null);
        if (url != null) {
            // Links open with target _blank. The anchor is closed only when it was opened, which
            // keeps the tags balanced.
            builder.appendHyperlinkStart(url, "_blank", null, null, null);
        }
        builder.appendText(label);
        if (url != null) {
            builder.appendElementEnd("a");
        }
        builder.appendHTML("</span>");
    }

    public void renderFieldDifference(@NotNull IFieldDiff fieldDiff, @NotNull IPObject objectBefore, @NotNull JSUIObject jsObjectBefore) {
        try {

            String field = fieldDiff.getFieldName();
            Object before = objectBefore.getValue(field);
            Object after = object.getValue(field);

            // Each version supplies its own transformer through adapt, so old and new values are
            // converted separately.
            IJSObjectTransformer transformerBefore = (IJSObjectTransformer) objectBefore.adapt(IJSObjectTransformer.class);
            IJSObjectTransformer transformerAfter = (IJSObjectTransformer) object.adapt(IJSObjectTransformer.class);

            JSFieldDiff jsDiff = PObjectDataProvider.transformDiffToJS(fieldDiff, transformerBefore, transformerAfter);

            // The text diff is tried first. The collection view needs a non-null diff marked as a
            // collection; anything else falls back to the scalar view.
            if (HistoryRenderer.canUseTextDiff(jsDiff)) {
                HistoryRenderer.appendTextDiffCellContent(builder, jsDiff, false);
            } else if (jsDiff != null && jsDiff.isCollection()) {
                renderCollectionDiff((Collection) before, jsDiff);
            } else {
                rendedScalarDiff(jsObjectBefore, field, before, after);
            }

        } catch (InvalidArgumentException e) {
            // Only InvalidArgumentException is caught. It is logged, and the output keeps whatever
            // was already written.
            Logger.getLogger(this).error("Error when rendering activity: ", e);
        }
    }

    private void renderCollectionDiff(@Nullable Collection before, @NotNull JSFieldDiff jsDiff) {
        Collection removedItems = jsDiff.getRemoved();
        Collection addedItems = jsDiff.getAdded();

        // An empty but non-null previous collection means the field gained its first items, so
        // added items then get no green background.
        boolean wasEmptyAndNotNull = before != null && before.isEmpty();
        // A null or empty list writes nothing for that side.
        boolean someRemoved = !isNullOrEmpty(removedItems);
        if (someRemoved) {
            builder.appendElementStart("span", null, "background-color:#FDC6C6;text-decoration:line-through;", null);
            JSRendererFactory.getInstance().render(builder, removedItems, true, true, 4);
            builder.appendElementEnd("span");
        }
        if (addedItems != null && !addedItems.isEmpty()) {
            // Example: before [] with added [A] gives a span with no style. Before [X] with
            // removed [X] and added [A] gives a struck-through red span, then a green one with a
            // 5px left margin.
            builder.appendElementStart("span", null, (wasEmptyAndNotNull ? "" : "background-color:#CCFFCC;") + (someRemoved ? "margin-left:5px;" : ""), null);
            JSRendererFactory.getInstance().render(builder, addedItems, true, true, 4);
            builder.appendElementEnd("span");
        }
    }

    private void rendedScalarDiff(@NotNull JSUIObject jsObjectBefore, @NotNull String field, @Nullable Object before, @Nullable Object after) {
        // before - after value
        if (isNullOrEmpty(before) && !isNullOrEmpty(after)) {
            JSRendererFactory.getInstance().render(builder, jsObject.getValue(field), true, true, 4);
        } else if (!isNullOrEmpty(before) && !isNullOrEmpty(after)) {
            if (after instanceof Boolean) {
                // A Boolean shows only the localized yes or no of the new value, with no arrow.
                builder.appendText(((boolean) after) ? Localization.getString("definition.yes") : Localization.getString("definition.no"));
            } else {
                JSRendererFactory.getInstance().render(builder, jsObjectBefore.getValue(field), true, true, 4);
                builder.appendImage("/cydevia/ria/images/changedTo.png", null, "vertical-align:middle;margin-left:3px;margin-right:3px;", null);
                JSRendererFactory.getInstance().render(builder, jsObject.getValue(field), true, true, 4);
            }
        } else {
            builder.appendElementStart("span", null, "text-decoration:line-through;", null);
            JSRendererFactory.getInstance().render(builder, jsObjectBefore.getValue(field), true, true, 4);
            builder.appendElementEnd("span");
        }
    }

    private static boolean isNullOrEmpty(@Nullable Object object) {
        // Only null and empty collections count as empty; an empty string or any other value
        // counts as set.
        if (object instanceof Collection) {
            return ((Collection) object).isEmpty();
        }
        if (object == null) {
            return true;
        }
        return false;
    }

}
