/*
 * Holds the catalogue of page widgets offered in the rich page editor sidebar, and turns a click
 * on one of them into an insert command. The client creates it with only a reference and sends it
 * to the server. There initialize fills the widget map, the sorted tag list and the untagged flag,
 * and the filled object comes back to the client. setSidebar must then link it to the editor
 * model, because the insert and parameter methods dereference that model. The view is built lazily
 * from the same widgets and tags and calls back into insertInlineWidget or insertBlockWidget. Each
 * of these picks a position from the current selection and runs a hybrid command on the model's
 * command stack.
 */
package com.cydevia.alm.shared.rpe.sidebar.widgets;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.server.api.model.rp.widget.impl.RichPageWidgetContextImpl;
import com.cydevia.alm.server.api.model.rp.widget.impl.RichPageWidgetRendererImpl;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.RichPageParameterInternal;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidget;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetRegistry;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.html.selection.HtmlRangePoint;
import com.cydevia.alm.shared.rpe.RpeEventContext;
import com.cydevia.alm.shared.rpe.RpeModel;
import com.cydevia.alm.shared.rpe.parts.RpePart;
import com.cydevia.alm.shared.rpe.parts.impl.RpeWidgetElementDelegate;
import com.cydevia.alm.shared.rpe.parts.impl.RpeWidgetPart;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.parts.EditablePart;
import com.cydevia.alm.shared.rt.parts.PartVisitor;
import com.cydevia.alm.shared.rt.selection.CommonSelectionWithParts;
import com.cydevia.alm.shared.rt.selection.RichTextSelectionInsidePart;
import com.cydevia.alm.shared.rt.selection.SelectionInsideEditablePart;
import com.cydevia.alm.shared.rt.selection.impl.SelectionOfParts;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedWidget;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RpeWidgetsModel implements CanBeInitializedOnServer {
    /**
     * Widget models keyed by widget id. Only initialize fills it; the view lists its entries, and
     * getWidgetModelFor and getParametersDefinition look up in it.
     */
    @NotNull
    StrictMap<String, RpeWidgetModel> widgets = new StrictMapImpl<String, RpeWidgetModel>();
    /**
     * Union of the tags of every loaded widget, sorted. processTags replaces the list as a whole
     * rather than appending to it.
     */
    @NotNull
    ImmutableStrictList<String> tags = ImmutableStrictList.EMPTY;
    /**
     * True once at least one loaded widget has an empty tag list; the view then adds an untagged
     * button.
     */
    boolean someUntagged;

    private ModelObjectReference reference;
    /**
     * Transient, so it is not carried with the object; it is null until setSidebar links it.
     */
    transient RpeModel model;

    /**
     * Visits parts and returns true to keep going until it meets a widget part with the page
     * parameters form id, then records the match and returns false.
     */
    private static class PageParametersFormFinder implements PartVisitor<RpePart> {

        boolean wasFound = false;

        @Override
        public boolean visit(@NotNull RpePart part) {
            if (part instanceof RpeWidgetPart) {
                if ("com.cydevia.pageParametersForm".equals(((RpeWidgetPart) part).getDelegate().getWidgetId())) {
                    wasFound = true;
                    return false;
                }
            }
            return true;
        }

        public boolean wasFound() {
            return wasFound;
        }
    }

    public RpeWidgetsModel(@NotNull ModelObjectReference reference) {
        this.reference = reference;
    }

    private RpeWidgetsModel() {
    }

    @GwtIncompatible
    @Override
    public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
        // Each available id is fetched at the reference's requested revision; ids for which the
        // registry returns null are skipped and leave no entry.
        RichPageWidgetRegistry registry = transaction.richPages().widgetRegistry();
        String projectId = reference.scope().projectId();
        StrictHashSet<String> ids = registry.getAvailableWidgetIds(projectId);
        StrictHashSet<String> allTags = new StrictHashSet<String>();
        for (String id : ids) {
            RichPageWidget widget = registry.getWidget().projectId(projectId).revision(reference.requestedRevision()).id(id);
            if (widget != null) {
                // With no editor model linked, as on an instance just received for initialization,
                // the reference's own scope is used.
                Scope displayedScope = model == null ? reference.scope() : model.getDisplayedScope();
                RichPageWidgetContextImpl widgetContext = new RichPageWidgetContextImpl(transaction, displayedScope, RichPageWidgetRendererImpl.createResourceBuilder(id, widget));
                RpeWidgetModel widgetModel = new RpeWidgetModel(widget, widgetContext, reference, displayedScope);
                widgets.put(id, widgetModel);
                allTags.addAll(widgetModel.tags);
                // Accumulates across the loop, so a single untagged widget is enough to keep the
                // flag true.
                someUntagged = someUntagged || widgetModel.tags.isEmpty();
            }
        }
        processTags(allTags);
    }

    /**
     * Copies the set into a list, sorts it by natural String order and freezes it; for example
     * {"text", "Charts", "data"} becomes ["Charts", "data", "text"], since upper case sorts first.
     */
    private void processTags(@NotNull StrictHashSet<String> allTags) {
        StrictListImpl<String> list = new StrictListImpl<String>(allTags);
        Collections.sort(list.asList());
        this.tags = list.toImmutable();
    }

    /**
     * Must run before any insert or parameter call, since those reach the editor model through
     * this field.
     */
    public void setSidebar(@NotNull RpeWidgetsSidebar sidebar) {
        this.model = sidebar.getRpeModel();
    }

    private transient RpeWidgetsView view;

    @NotNull
    public SharedWidget<?> getUiProxy(@NotNull UiContext context) {
        // The view is created once; later calls return the same scroll panel even if a different
        // context is passed.
        if (view == null) {
            view = new RpeWidgetsView(this, context);
        }
        return view.scrollPanel;
    }

    /**
     * Inside an editable part, the insert goes at the start of the range after the cursor moves
     * past the current word, so a click inside a word does not split it. Otherwise the search
     * walks back from the last layout part to the nearest editable part and uses its fixed cursor
     * end. If there is none, no command runs.
     */
    void insertInlineWidget(@NotNull String widgetId, @NotNull RpeEventContext context, @NotNull CommonSelectionWithParts selection) {
        HtmlRangePoint insertionPoint = null;
        if (selection instanceof SelectionInsideEditablePart) {
            SelectionInsideEditablePart selectionInPart = (SelectionInsideEditablePart) selection;
            insertionPoint = selectionInPart.getRange().moveCursorAfterCurrentWord().getStart();
        } else {
            CommonRichTextPart part = context.getLayout().getLastPart();
            while (part != null && !(part instanceof EditablePart)) {
                part = part.getPreviousPart();
            }
            if (part instanceof EditablePart) {
                EditablePart editablePart = (EditablePart) part;
                insertionPoint = editablePart.getSelectionHelper().fixCursor().atEnd();
            }
        }
        if (insertionPoint != null) {
            model.getCommandStack().executeHybridCommand(new RpeInsertInlineWidgetCommand(insertionPoint, widgetId, model));
        }
    }

    /**
     * The reference part is the part holding the selection, the end part of a selection across
     * parts, or the last layout part when neither applies.
     */
    void insertBlockWidget(@NotNull String widgetId, @NotNull RpeEventContext context, @NotNull CommonSelectionWithParts selection) {
        RpePart referencePart;
        if (selection instanceof RichTextSelectionInsidePart) {
            referencePart = (RpePart) ((RichTextSelectionInsidePart) selection).getPart();
        } else if (selection instanceof SelectionOfParts) {
            referencePart = (RpePart) ((SelectionOfParts) selection).getEndPart();
        } else {
            referencePart = context.getLayout().getLastPart();
        }
        // A second page parameters form is refused with a localized alert instead of being
        // inserted.
        if (tryToAddSecondParametersForm(context, widgetId)) {
            context.getUiContext().browserProxy().alert(context.getUiContext().localization().getString("richpages.widget.pageParametersForm.formExist"));
        } else {
            model.getCommandStack().executeHybridCommand(new RpeInsertBlockWidgetCommand(referencePart, widgetId, model));
        }
    }

    /**
     * True only when the requested id is the page parameters form and a part with that id already
     * exists; any other id returns false without visiting.
     */
    private boolean tryToAddSecondParametersForm(@NotNull RpeEventContext context, @NotNull String widgetId) {
        if (!"com.cydevia.pageParametersForm".equals(widgetId)) {
            return false;
        }
        PageParametersFormFinder visitor = new PageParametersFormFinder();
        context.getParts().visitParts(null, null, visitor);
        return visitor.wasFound();
    }

    /**
     * Returns null, after logging, when the delegate has no widget id or the id has no loaded
     * model.
     */
    @Nullable
    public RpeWidgetModel getWidgetModelFor(@NotNull RpeWidgetElementDelegate delegate) {
        String widgetId = delegate.getWidgetId();
        if (widgetId == null) {
            GWT.log("widgetId is null.");
            return null;
        }
        RpeWidgetModel widgetModel = widgets.get(ObjectUtils.notNull(widgetId));
        if (widgetModel == null) {
            GWT.log("widget model is null. for widgetId=" + widgetId);
        }
        return widgetModel;
    }

    public void showWidgetParameters(@NotNull RpeWidgetElementDelegate delegate, boolean undoRedo) {
        RpeWidgetModel widgetModel = getWidgetModelFor(delegate);
        if (widgetModel == null) {
            return;
        }

        RpeWidgetParametersSidebar widgetParametersSidebar = model.getSidebarModel().getWidgetParametersSidebar();
        // A repeated request for the widget already on show does nothing, but an undo or redo
        // always rebuilds the editor.
        if (!undoRedo && widgetParametersSidebar.isShown()
                && delegate.getBookmark().equals(widgetParametersSidebar.getDelegateBookmark())) {
            //Same widget is already shown. Do nothing.
            return;
        }

        RpeWidgetParametersEditor parametersEditor = widgetModel.createParametersEditorFor(delegate, model);
        widgetParametersSidebar.showParametersEditor(parametersEditor, undoRedo);
        widgetParametersSidebar.setTitle(widgetModel.getLabel());
    }

    /**
     * Null for a null id or for an id with no loaded model.
     */
    @Nullable
    public ReadOnlyStrictMap<String, RichPageParameterInternal> getParametersDefinition(@Nullable String widgetId) {
        if (widgetId == null) {
            return null;
        }
        RpeWidgetModel widgetModel = widgets.get(widgetId);
        return widgetModel != null ? widgetModel.getParametersDefinition() : null;
    }
}
