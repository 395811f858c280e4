/*
 * Builds the row of action controls shown under one sidebar comment: reply, resolve, reopen and
 * remove. Each slot holds either a real button wired to an abstract handler or an empty label that
 * keeps the slot occupied. A subclass must assign the panel and set the three permission flags
 * before calling the protected create methods, and it supplies the four handlers and any refresh
 * logic. Resolve and reopen both depend on canResolve and are shown in opposite states, so a
 * refresh can swap them without rebuilding the row.
 */
package com.cydevia.alm.shared.dle.sidebar.comments;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractCommentActionsPanel {
    @NotNull
    protected final UiContext context;

    /**
     * Not assigned by this class. Until a subclass sets it, getWidget returns null, and any create
     * method throws NullPointerException on panel.add.
     */
    protected SharedPanel panel;

    /**
     * These flags are set by the subclass. They decide which slots get real buttons and, through
     * areSomeActionsAllowed, whether anything is built at all.
     */
    protected boolean canReply;
    protected boolean canRemove;
    protected boolean canResolve;
    
    /**
     * Kept as fields, unlike the reply and remove widgets, so that refresh can toggle their
     * visibility later. When canResolve is false, both hold empty labels.
     */
    protected SharedWidget resolveButton;
    protected SharedWidget reopenButton;
    
    public AbstractCommentActionsPanel(final UiContext context) {
        this.context = context;
    }
    
    public SharedWidget<?> getWidget() {
        return panel;
    }
    
    /**
     * True as soon as any one of the three flags is set. For example, remove-only still counts.
     */
    public boolean areSomeActionsAllowed() {
        return canRemove || canReply || canResolve;
    }
    
    protected void createReplyButton(boolean visible) {
        // An empty label stands in for a hidden button, so the slots that follow keep their
        // positions in the row.
        final SharedWidget widget = visible ? createReplyButton() : context.create().simple().label("");
        panel.add(widget);
        // Only the reply slot is sized to 100%, so it takes up the spare width of the row.
        panel.setSize(widget, "100%");
    }
    
    protected void createRemoveButton(boolean visible) {
        final SharedWidget widget = visible ? createRemoveButton() : context.create().simple().label("");
        panel.add(widget);
    }

    protected void createResolveButton(boolean resolved) {
        // Whether a real button is built depends on canResolve, not on the argument. The resolved
        // argument only drives visibility, so the resolve slot is visible exactly when the comment
        // is unresolved.
        resolveButton = canResolve ? createResolveButton() : context.create().simple().label("");
        resolveButton.setVisible(!resolved);
        panel.add(resolveButton);
    }

    protected void createReopenButton(boolean resolved) {
        // This mirrors the resolve slot: it becomes visible when resolved is true. With canResolve
        // set, exactly one of the two buttons is visible at a time.
        reopenButton = canResolve ? createReopenButton() : context.create().simple().label("");
        reopenButton.setVisible(resolved);
        panel.add(reopenButton);
    }

    @NotNull
    private SharedButton createReplyButton() {
        return context.create().button().plain()
                .setIcon("/cydevia/ria/images/actions/add_comment.gif")
                .setLabel(context.localization().getString("richtext.sidebar.comments.button.reply"))
                .setStylePrimaryName("cydevia-dle-SidebarComment-CommentButton")
                .addClickHandler(new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable final SharedEvent event) {
                        handleReply();
                        // The event may be null. When it is present, stopping propagation keeps
                        // the click from also reaching the enclosing widgets.
                        if (event != null) {
                            event.stopPropagation();
                        }
                    }
                });
    }
    
    @NotNull
    private SharedButton createRemoveButton() {
        return context.create().button().plain()
                .setIcon("/cydevia/ria/images/actions/sidebar_comment_delete.gif")
                .setTitle(context.localization().getString("richtext.sidebar.deleteComment"))
                .setStylePrimaryName("cydevia-dle-SidebarComment-CommentButton")
                .addClickHandler(new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable final SharedEvent event) {
                        handleRemove();
                        if (event != null) {
                            event.stopPropagation();
                        }
                    }
                });
    }

    @NotNull
    private SharedButton createResolveButton() {
        return context.create().button().plain()
                .setIcon("/cydevia/ria/images/actions/tick.png")
                .setLabel(context.localization().getString("richtext.sidebar.comments.button.resolve"))
                .setStylePrimaryName("cydevia-dle-SidebarComment-CommentButton")
                .addClickHandler(new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable final SharedEvent event) {
                        // Unlike reply and remove, this handler does not stop propagation, so the
                        // click also reaches the containing widgets.
                        handleResolve();
                    }
                });
    }
    
    @NotNull
    private SharedButton createReopenButton() {
        return context.create().button().plain()
                .setIcon("/cydevia/ria/images/actions/arrow_reopen.png")
                .setLabel(context.localization().getString("richtext.sidebar.comments.button.reopen"))
                .setStylePrimaryName("cydevia-dle-SidebarComment-CommentButton")
                .addClickHandler(new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable final SharedEvent event) {
                        // Like resolve, reopen lets the click continue to the enclosing widgets.
                        handleReopen();
                    }
                });
    }

    protected abstract void handleReply();
    
    protected abstract void handleRemove();

    protected abstract void handleResolve();

    protected abstract void handleReopen();

    /**
     * Does nothing by default. Subclasses override it to resync button visibility with model
     * state.
     */
    public void refresh() {
    }
    
}
