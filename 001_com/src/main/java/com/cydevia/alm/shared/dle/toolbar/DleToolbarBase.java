/*
 * Shared base for the editing and read-only document toolbars. It keeps the document model and
 * supplies the controls both use: save, comment, history, language switch and lists, plus the
 * right-hand block of sidebar switch, history link and tracker card switch. Subclasses set the
 * layout in fillToolbar and report changes through CommonComponentWithChanges. The default
 * sizeChanged does nothing and isFiltered reports unfiltered; the read-only toolbar overrides both
 * for its query panel.
 */
package com.cydevia.alm.shared.dle.toolbar;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.dle.DleNavigationHelper;
import com.cydevia.alm.shared.rt.CommonComponentWithChanges;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.actions.FormattingAction;
import com.cydevia.alm.shared.rt.actions.list.PartListActionAdapter;
import com.cydevia.alm.shared.rt.events.Shortcuts;
import com.cydevia.alm.shared.rt.toolbar.AbstractToolbarWithParts;
import com.cydevia.alm.shared.rt.toolbar.SimpleActionButton;
import com.cydevia.alm.shared.rt.toolbar.impl.ListToolbarButton;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class DleToolbarBase extends AbstractToolbarWithParts<DleEventContext> implements CommonComponentWithChanges {

    /**
     * Typed as DleModel so that subclasses can reach the navigation, mediator and sidebar helpers.
     */
    protected final DleModel model;

    DleToolbarBase(@NotNull DleModel model) {
        super(model);
        this.model = model;
    }

    /**
     * Overrides the base factory so the save button is a DleSaveButton bound to this model.
     */
    @Override
    @NotNull
    protected DleSaveButton createSaveButton() {
        return new DleSaveButton(model, context);
    }

    /**
     * Both subclasses call this near the end of every layout they build.
     */
    protected void addCommonRightWidgets() {
        addGroupOfItems(new DleSidebarSwitchButton(model));
        addSeparator();
        addHistoryButton();
        addItem(model.getMediator().getTrackerCardSwitch());
    }

    @NotNull
    protected SimpleActionButton createCommentButton() {
        // Inserts a comment through the selection's formatter factory, and the addComment shortcut
        // is bound to the same button.
        SimpleActionButton commentButton = new SimpleActionButton(
            "/cydevia/ria/images/dle/comment.png",
            localization().getString("richtext.toolbar.addComment.tooltip"),
            "cydevia-DLE-toolbar-insert-comment-debug-id",
            model
        ) {
            @Override
            @NotNull
            protected FormattingAction createAction(@NotNull CommonEventContextWithParts context) {
                return context.getSelection().getFormatterFactory().insertComment(context);
            }
        };
        commentButton.setShortcut(Shortcuts.addComment);
        return commentButton;
    }

    protected void addHistoryButton() {
        // The encoded relative history URL is given both to linkButton and to setHref, and the
        // click handler also navigates through the navigation helper.
        String historyUrl = model.getDocumentReference().createLink(context).history().toEncodedRelativeUrl();
        SharedWidget widget = context.create().
            button().
            linkButton(historyUrl).
            setHref(historyUrl).
            setIcon("/cydevia/ria/images/control/history.png").
            setStylePrimaryName("cydevia-dle-toolbar-Button-Steady").
            addStyleName("cydevia-dle-toolbar-Button-right").
            setTitle(context.localization().getString("definition.history")).
            addClickHandler(new SharedEventHandler() {
                @Override
                public void handle(@Nullable SharedEvent event) {
                    model.getNavigationHelper().navigateToHistory();
                }
            });
        addBorders(widget);
        addWidget(false, widget);
    }

    protected void addSwitchToDefaultLanguage() {
        final DleNavigationHelper navigationHelper = model.getNavigationHelper();
        // Shown only while a non-default language is active; clicking sets the language back to
        // null, the default.
        if (navigationHelper.getLanguage() != null) {
            addWidget(
                false,
                context.create().
                    button().
                    tableBased().
                    setStylePrimaryName("cydevia-dle-toolbar-ButtonWithLabel").
                    setLabel(navigationHelper.getDefaultLanguageButtonLabel(context)).
                    setIcon("/cydevia/ria/images/control/arrow_left.gif").
                    addClickHandler(new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        navigationHelper.setLanguage(null);
                    }
                }));
        }
    }

    @Override
    protected void addLists() {
        // A single adapter instance is shared by the ordered-list button, the unordered-list
        // button and the list action menu.
        final PartListActionAdapter action = new PartListActionAdapter();

        // Apart from the tooltip, the boolean is the only difference from the button below: true
        // goes with the ordered-list tooltip and false with the unordered one.
        final ListToolbarButton ol = new ListToolbarButton(model, action, localization().getString("richtext.toolbar.insertOrderedList.tooltip"), true);
        final ListToolbarButton ul = new ListToolbarButton(model, action, localization().getString("richtext.toolbar.insertUnorderedList.tooltip"), false);
        addGroupOfItems(
            ol,
            ul,
            new DleListActionMenuButton(model, action)
        );
    }

    public void sizeChanged() {
        // nothing
    }

    public boolean isFiltered() {
        return false;
    }
}
