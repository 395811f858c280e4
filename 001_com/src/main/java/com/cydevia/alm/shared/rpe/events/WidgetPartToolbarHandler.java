/*
 * Drives the toolbar on a widget part in the rich-page editor. A click on the operations element
 * toggles a popup menu, and a click on the edit-parameters element opens the widget parameters in
 * the sidebar. One popup panel is created per handler and reused; shownForPartId records which
 * part it is open for, so a second click on that part closes it. Menu actions capture a bookmark
 * to the widget. Insert and delete resolve it to a part inside a focused model context and run
 * commands on the model's command stack, while the copy actions go through the content model or
 * CopyWidgetSourceAction, each hiding the menu first.
 */
package com.cydevia.alm.shared.rpe.events;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.dle.parts.impl.CommonMenuActionsProvider;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.HtmlNodeSelectorTagAndClass;
import com.cydevia.alm.shared.html.HtmlTag;
import com.cydevia.alm.shared.rpe.RpeEventContext;
import com.cydevia.alm.shared.rpe.RpeModel;
import com.cydevia.alm.shared.rpe.parts.RpePart;
import com.cydevia.alm.shared.rpe.parts.impl.CopyWidgetSourceAction;
import com.cydevia.alm.shared.rpe.parts.impl.RpeWidgetBookmark;
import com.cydevia.alm.shared.rpe.parts.impl.RpeWidgetElementDelegate;
import com.cydevia.alm.shared.rpe.parts.impl.RpeWidgetPart;
import com.cydevia.alm.shared.rt.parts.impl.commands.DeleteNotWorkItemPart;
import com.cydevia.alm.shared.rt.parts.impl.commands.InsertParagraphCommand;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.composite.SharedPopupPanel;
import com.cydevia.alm.shared.widget.input.RunnableInContext;
import com.cydevia.alm.shared.widget.input.SharedRichTextArea;
import com.cydevia.alm.shared.widget.simple.SharedMenuBar;

import org.jetbrains.annotations.NotNull;

public class WidgetPartToolbarHandler {

    public static final @NotNull String DEBUG_ID = "cydevia-rp-widget-part-toolbar-debug-id";

    private final @NotNull SharedRichTextArea area;

    private final @NotNull RpeModel model;

    private final @NotNull UiContext context;

    private final @NotNull SharedPopupPanel popupPanel;

    /**
     * Id of the part the menu is open for; null whenever the menu is hidden.
     */
    private String shownForPartId;

    public WidgetPartToolbarHandler(@NotNull SharedRichTextArea area, @NotNull RpeModel model) {
        this.area = area;
        this.model = model;
        this.context = model.getUiContext();
        this.popupPanel = this.context.create().composite().popupPanel().setStylePrimaryName("cydevia-rpe-widgetPartPopup");
    }

    /**
     * Any scroll closes the menu and resets shownForPartId.
     */
    public void onScroll() {
        this.hideMenu();
    }

    /**
     * Returns true when the click was consumed. A click anywhere other than the operations element
     * hides an open menu, including a click on edit parameters.
     */
    public boolean handleWidgetPartActions(@NotNull RpeWidgetPart widgetPart, @NotNull RichPageEditEvent event) {
        final HtmlNode target = event.getTarget();
        if ((target != null) && RpeWidgetPart.isOperationsElement(target)) {
            showOperationPopup(widgetPart, target);
            return true;
        } else {
            hideMenu();
        }
        // The false argument is passed through unchanged to showWidgetParameters.
        if (RpeWidgetPart.isEditParametersElement(target)) {
            this.model.getSidebarModel().showWidgetParameters(widgetPart.getDelegate(), false);
            return true;
        }
        return false;
    }

    public void hideMenu() {
        if (this.popupPanel.isShown()) {
            this.popupPanel.hide();
        }
        this.shownForPartId = null;
    }

    private void showOperationPopup(@NotNull RpeWidgetPart widgetPart, @NotNull HtmlNode target) {
        // A click on the same part's operations element while its menu is open closes the menu
        // instead of rebuilding it.
        if (this.shownForPartId != null && this.shownForPartId.equals(widgetPart.getId())) {
            hideMenu();
            return;
        }
        this.shownForPartId = widgetPart.getId();
        // The menu is rebuilt on each opening, bound to the bookmark of the part that was clicked.
        SharedMenuBar menuBar = createMenu(widgetPart.getDelegate().getBookmark());
        this.popupPanel.setContent(menuBar);
        this.popupPanel.setOffsetArea(area);
        // Shifts the popup 5 units down from its anchor, measured within the editor area.
        this.popupPanel.setOffsetPoint(0, 5);
        // Clicks inside the menu do not count as outside clicks for auto-hide.
        this.popupPanel.addAutoHidePartner(menuBar);
        this.popupPanel.showRelativeTo(getTarget(target));
        // Returns focus to the editor area after the popup opens.
        model.getContentModel().setFocusToArea();
    }

    /**
     * Builds the items in fixed order: insert above, insert below, separator, copy widget, copy
     * source, separator, delete.
     */
    private @NotNull SharedMenuBar createMenu(@NotNull final RpeWidgetBookmark bookmark) {
        SharedMenuBar menuBar = this.context.create().simple().menuBar(true);
        menuBar.ensureDebugId(DEBUG_ID).setStylePrimaryName("cydevia-MenuButton-Menu");

        CommonMenuActionsProvider actionProvider = new CommonMenuActionsProvider(this.context);
        menuBar.addMenuItem(actionProvider.insertParagraphAboveAction(new Runnable() {

            @SuppressWarnings("synthetic-access")
            @Override
            public void run() {
                insertParagraph(bookmark, true);
            }
        }));
        menuBar.addMenuItem(actionProvider.insertParagraphBelowAction(new Runnable() {

            @SuppressWarnings("synthetic-access")
            @Override
            public void run() {
                insertParagraph(bookmark, false);
            }
        }));

        menuBar.addSeparator();

        menuBar.addMenuItem(this.context.create().button().menuItem(this.context.localization().getString("richpages.widgetMenu.copyWidget")).setSelectionHandler(new Runnable() {

            @SuppressWarnings("synthetic-access")
            @Override
            public void run() {
                copyWidget(bookmark);
            }
        }));
        menuBar.addMenuItem(this.context.create().button().menuItem(this.context.localization().getString("richpages.widgetMenu.copyWidgetSource")).setSelectionHandler(new Runnable() {

            @SuppressWarnings("synthetic-access")
            @Override
            public void run() {
                copyWidgetSource(bookmark);
            }
        }));

        menuBar.addSeparator();

        menuBar.addMenuItem(this.context.create().button().menuItem(this.context.localization().getString("richpages.widgetMenu.delete")).setSelectionHandler(new Runnable() {

            @SuppressWarnings("synthetic-access")
            @Override
            public void run() {
                delete(bookmark);
            }
        }));
        return menuBar;
    }

    private void copyWidget(@NotNull final RpeWidgetBookmark bookmark) {
        hideMenu();
        // false selects copy rather than cut, so the widget stays in the page.
        this.model.getContentModel().handleCutOrCopyWidget(false, bookmark);
    }

    private void copyWidgetSource(@NotNull final RpeWidgetBookmark bookmark) {
        hideMenu();
        CopyWidgetSourceAction.execute(this.model, bookmark);
    }

    private void insertParagraph(@NotNull final RpeWidgetBookmark bookmark, final boolean above) {
        hideMenu();
        this.model.executeInContext().withFocus(new RunnableInContext<RpeEventContext>() {

            @SuppressWarnings("synthetic-access")
            @Override
            public void run(@NotNull RpeEventContext context) {
                // The bookmark is resolved only when the action runs, so it finds the widget in
                // the current content; notNull makes a missing widget or part fail here.
                RpeWidgetElementDelegate delegate = ObjectUtils.notNull(bookmark.get(context));
                RpePart part = ObjectUtils.notNull(context.getParts().getPartFor(delegate.getElement()));
                WidgetPartToolbarHandler.this.model.getCommandStack().executeCommand(new InsertParagraphCommand(part, above));
            }
        });
    }

    private void delete(@NotNull final RpeWidgetBookmark bookmark) {
        hideMenu();
        this.model.executeInContext().withFocus(new RunnableInContext<RpeEventContext>() {

            @SuppressWarnings("synthetic-access")
            @Override
            public void run(@NotNull RpeEventContext context) {
                // Clears the sidebar's changed state before the widget is deleted.
                WidgetPartToolbarHandler.this.model.getSidebarModel().getWidgetParametersSidebar().clearChangedState(true);
                RpeWidgetElementDelegate delegate = ObjectUtils.notNull(bookmark.get(context));
                RpePart part = ObjectUtils.notNull(context.getParts().getPartFor(delegate.getElement()));
                WidgetPartToolbarHandler.this.model.getCommandStack().executeCommand(new DeleteNotWorkItemPart(part));
            }
        });
    }

    /**
     * Prefers the operations image inside the target as the popup anchor, otherwise the target
     * element itself.
     */
    private @NotNull HtmlElement getTarget(@NotNull HtmlNode target) {
        HtmlNode node = target.findDescendant(new HtmlNodeSelectorTagAndClass(HtmlTag.img, "cydevia-rp-widget-toolbar-operations"));
        if (node != null) {
            return node.asElement();
        }
        return target.asElement();
    }
}
