/*
 * Shows one RpeWidgetParametersEditor at a time in a sidebar and handles switching, going back and
 * closing. Showing a new editor applies and undecorates the previous one unless the switch comes
 * from undo or redo, remembers which sidebar was shown before, and places the editor's panel in
 * the content area. Back and close go through handleUnAppliedChanges, which asks through a
 * confirmation dialog whether to apply or discard pending edits before going on. The header menu
 * applies pending edits before copying the widget or its source, and opens a details dialog built
 * from the widgets model.
 */
package com.cydevia.alm.shared.rpe.sidebar.widgets;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.rpe.RpeEventContext;
import com.cydevia.alm.shared.rpe.parts.impl.CopyWidgetSourceAction;
import com.cydevia.alm.shared.rpe.parts.impl.RpeWidgetBookmark;
import com.cydevia.alm.shared.rpe.parts.impl.RpeWidgetElementDelegate;
import com.cydevia.alm.shared.rpe.sidebar.AbstractRpeSidebar;
import com.cydevia.alm.shared.rpe.sidebar.RpeSidebar;
import com.cydevia.alm.shared.rpe.sidebar.RpeSidebarModel;
import com.cydevia.alm.shared.rpe.sidebar.pp.RpePageParametersCloseConfirmationDialog;
import com.cydevia.alm.shared.rt.WidgetDetailsDialog;
import com.cydevia.alm.shared.widget.button.SharedMenuItem;
import com.cydevia.alm.shared.widget.input.RunnableInContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RpeWidgetParametersSidebar extends AbstractRpeSidebar {

    public static final String ID = "widgetParameters";

    /**
     * The editor on display; null before the first show and after close, which most methods check
     * for.
     */
    private transient RpeWidgetParametersEditor shownParametersEditor;
    /**
     * Sidebar to return to on close; updated only when this sidebar replaces a different one.
     */
    private transient RpeSidebar previousSidebar;
    /**
     * Text put into the localized title; empty until setTitle is called.
     */
    private String title = "";

    @SuppressWarnings("unused")
    private RpeWidgetParametersSidebar() {
    }

    public RpeWidgetParametersSidebar(@NotNull RpeSidebarModel sidebarModel) {
        super(sidebarModel);
    }

    @Override
    @NotNull
    public String getId() {
        return ID;
    }

    @Override
    @NotNull
    protected String getMenuIcon() {
        return "/cydevia/ria/images/topicIconsSmall/Tools_157-wrench.png";
    }

    @Override
    @NotNull
    protected String getMenuLabel(@NotNull UiContext context) {
        // The menu label uses an empty title, so it does not depend on which widget is shown.
        return getSidebarTitle(context, "");
    }

    @Override
    @NotNull
    public String getSidebarTitle() {
        return getSidebarTitle(context, title);
    }

    @NotNull
    private String getSidebarTitle(@NotNull UiContext context, @NotNull String title) {
        // The title is the single argument of the localized message.
        return context.localization().getString("richtext.sidebar.panel.widgetParameters", new String[] {title});
    }

    @Override
    @Nullable
    protected String getSidebarIcon() {
        return null;
    }

    @Override
    @Nullable
    protected Runnable getBackButtonCallback() {
        return new Runnable() {

            public void run() {
                back();
            }
        };
    }

    @Override
    public void show(@NotNull UiContext context) {
        // Main widgets are created only on the first show, when container is still null; that is
        // also when the UI context is stored.
        if (container == null) {
            this.context = context;
            createMainWidgets();
        }

        showSidebar();
    }

    public void showParametersEditor(@NotNull RpeWidgetParametersEditor parametersEditor, boolean undoRedo) {
        // On undo or redo the previous editor is neither applied nor undecorated; otherwise its
        // pending edits are applied with a refresh before it is replaced.
        if (shownParametersEditor != null && !undoRedo) {
            shownParametersEditor.changes.applyChanges(true);
            shownParametersEditor.changes.clearDecorations();
        }

        shownParametersEditor = parametersEditor;
        shownParametersEditor.changes.decorateAsSelected();

        RpeSidebar shownSidebar = sidebarModel.getShownSidebar();
        // If this sidebar is already shown, previousSidebar keeps its value; for example, moving
        // from one widget to another here still returns to the sidebar shown before the first one.
        if (shownSidebar != this) {
            previousSidebar = shownSidebar;
            show(sidebarModel.getRpeModel().getUiContext());
        }

        rpcPanel.setContent(shownParametersEditor.mainPanel);
        // Dependency handling runs after the panel has been placed in the content area.
        shownParametersEditor.afterShow();
    }

    public void setTitle(@NotNull String title) {
        this.title = title;
        // The header is updated at once with the new localized title.
        header.setTitle(getSidebarTitle());
    }

    private void back() {
        // Back closes only after pending edits are resolved; close then calls applyChanges again,
        // which does nothing once the state has been applied or cleared.
        handleUnAppliedChanges(new Runnable() {

            public void run() {
                close();
            }
        });
    }

    @Override
    protected void handleClose() {
        // Unlike back, closing clears the decorations and closes the whole sidebar model instead
        // of returning to the previous sidebar.
        handleUnAppliedChanges(new Runnable() {

            public void run() {
                clearDecorations();
                sidebarModel.close();
            }
        });
    }

    /**
     * Returns false when no editor is shown; otherwise it reports the editor's changed flag.
     */
    public boolean areThereUnsavedChanges() {
        if (shownParametersEditor == null) {
            return false;
        }

        if (shownParametersEditor.changes.areThereChanges()) {
            return true;
        }

        return false;
    }

    private void handleUnAppliedChanges(@NotNull final Runnable callback) {
        if (areThereUnsavedChanges()) {
            // Parameters are validated before the dialog asks whether to apply or discard.
            shownParametersEditor.validate();

            new RpePageParametersCloseConfirmationDialog(context) {

                @Override
                protected void applyChanges() {
                    RpeWidgetParametersSidebar.this.applyChanges(true);
                    callback.run();
                }

                @Override
                protected void cancelChanges() {
                    // Discarding only clears the flag and the collected page parameters; the
                    // callback then goes on.
                    if (shownParametersEditor != null) {
                        shownParametersEditor.changes.clearChangedState();
                    }
                    callback.run();
                }
            }.show(container);
        } else {
            callback.run();
        }
    }

    public void close() {
        // Does nothing when this sidebar is not shown.
        if (!isShown()) {
            return;
        }

        // Pending edits are applied here without asking; the confirmation dialog is shown only on
        // the back and header close paths.
        applyChanges(true);
        clearDecorations();
        shownParametersEditor = null;

        // Returns to the remembered sidebar, or to the widgets sidebar if none was recorded.
        if (previousSidebar != null) {
            previousSidebar.show(context);
        } else {
            sidebarModel.getWidgetsSidebar().show(context);
        }
    }

    public void clearDecorations() {
        if (shownParametersEditor != null) {
            shownParametersEditor.changes.clearDecorations();
        }
    }

    public void applyChanges(boolean refreshWidgets) {
        if (shownParametersEditor != null) {
            shownParametersEditor.changes.applyChanges(refreshWidgets);
        }
    }

    public void clearChangedState(boolean closeSidebar) {
        if (shownParametersEditor != null) {
            shownParametersEditor.changes.clearChangedState();
        }

        // When asked to close, close still calls applyChanges, which sends nothing because the
        // state was just cleared.
        if (closeSidebar) {
            close();
        }
    }

    @Nullable
    public RpeWidgetBookmark getDelegateBookmark() {
        return shownParametersEditor != null ? shownParametersEditor.delegateBookmark : null;
    }

    @Override
    @Nullable
    protected StrictList<SharedMenuItem> getHeaderMenuItems() {
        // Three items: copy the widget, copy its source, and show its details.
        StrictList<SharedMenuItem> items = new StrictListImpl<>();

        items.add(context.create().button()
                .menuItem(context.localization().getString("richpages.widgetMenu.copyWidget"))
                .setSelectionHandler(new Runnable() {

                    public void run() {
                        copyWidget();
                    }
                }));

        items.add(context.create().button()
                .menuItem(context.localization().getString("richpages.widgetMenu.copyWidgetSource"))
                .setSelectionHandler(new Runnable() {

                    public void run() {
                        copyWidgetSource();
                    }
                }));

        items.add(context.create().button()
                .menuItem(context.localization().getString("richpages.widgetMenu.aboutWidget"))
                .setIcon("/cydevia/ria/images/actions/help.png")
                .setSelectionHandler(new Runnable() {

                    public void run() {
                        openDetailsDialog();
                    }
                }));

        return items;
    }

    private void openDetailsDialog() {
        getRpeModel().executeInContext().normal(new RunnableInContext<RpeEventContext>() {

            public void run(@NotNull RpeEventContext context) {
                RpeWidgetElementDelegate delegate = getDelegateBookmark().get(context);
                RpeWidgetsModel widgetsModel = sidebarModel.getWidgetsSidebar().getWidgetsModel();

                // The dialog opens only when both the widget and its entry in the widgets model
                // resolve; it uses this sidebar's title.
                if (delegate == null || widgetsModel == null) {
                    return;
                }

                RpeWidgetModel widgetModel = widgetsModel.getWidgetModelFor(delegate);
                if (widgetModel == null) {
                    return;
                }

                String icon = widgetModel.getIcon();
                String details = widgetModel.getDetails();
                String description = widgetModel.getExtendedDetails();
                UiContext uiContext = context.getUiContext();

                new WidgetDetailsDialog(uiContext, title, icon, details, description).show(getRpeModel().getUiProxy(uiContext));
            }
        });

    }

    private void copyWidget() {
        RpeWidgetBookmark bookmark = getDelegateBookmark();
        if (bookmark == null) {
            return;
        }

        // Pending edits are applied before the copy is taken, so the copy reflects them.
        applyChanges(true);
        getRpeModel().getContentModel().handleCutOrCopyWidget(false, bookmark);
    }

    private void copyWidgetSource() {
        RpeWidgetBookmark bookmark = getDelegateBookmark();
        if (bookmark == null) {
            return;
        }

        // As with copying the widget, pending edits are applied before the source is copied.
        applyChanges(true);
        CopyWidgetSourceAction.execute(getRpeModel(), bookmark);
    }

}
