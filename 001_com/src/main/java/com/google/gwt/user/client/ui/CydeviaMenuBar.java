/*
 * MenuBar that repositions a submenu popup after opening it so that it fits inside the window.
 * doItemAction lets the inherited logic open the submenu. If the popup is then showing and holds
 * the item's submenu, a Fixer computes new coordinates. A vertical menu's popup goes beside the
 * bar and flips left or up when it would cross the window edge; a horizontal menu's popup goes
 * just below the bar.
 */
package com.google.gwt.user.client.ui;

import com.google.gwt.user.client.Window;

import org.jetbrains.annotations.NotNull;

public class CydeviaMenuBar extends MenuBar {
    /**
     * Orientation (false = horizontal, true = vertical).
     */
    private final boolean vertical;

    /**
     * The no-argument super constructor builds a horizontal bar, matching the false recorded here.
     */
    public CydeviaMenuBar() {
        this.vertical = false;
    }
    
    public CydeviaMenuBar(boolean vertical) {
        super(vertical);
        this.vertical = vertical;
    }

    @Override
    void doItemAction(final MenuItem item, final boolean fireCommand, final boolean focus) {
        super.doItemAction(item, fireCommand, focus);
        // Repositioning only applies when an item opens a submenu without firing a command.
        if (item == null || fireCommand || item.getSubMenu() == null) {
            return;
        }
        //Let's fix popup location
        final PopupPanel popup = getPopup();
        // Skipped when there is no popup, when the popup does not contain this item's submenu, or
        // when it is not showing.
        if (popup == null || !isSomeParent(item.getSubMenu(), popup) || !popup.isShowing()) {
            return;
        }
        new Fixer(popup, item).fixPopupPosition();
    }

    /**
     * Walks up the ancestors of child; child itself is not compared, so a widget never counts as
     * its own parent here.
     */
    private static boolean isSomeParent(@NotNull final Widget child, @NotNull final Widget expectedParent) {
        Widget parent = child.getParent();
        while (parent != null) {
            if (parent == expectedParent) {
                return true;
            }
            parent = parent.getParent();
        }
        return false;
    }

    private class Fixer {
        @NotNull
        private final PopupPanel popup;

        @NotNull
        private final MenuItem item;

        public Fixer(@NotNull final PopupPanel popup, @NotNull final MenuItem item) {
            this.popup = popup;
            this.item = item;
        }

        public void fixPopupPosition() {
            final int newLeft = calculateLeft();
            final int newTop = calculateTop();
            popup.setPopupPosition(newLeft, newTop);
        }

        private int calculateLeft() {
            if (CydeviaMenuBar.this.vertical) {
                // Vertical menus open to the right, overlapping the bar by one pixel. The popup
                // must end strictly before the scrolled window's right edge; otherwise it opens to
                // the left of the bar, again with a one-pixel overlap. Example: a bar at 300 that
                // is 200 wide gives 499; a 150-wide popup with the window's right edge at 600
                // would end at 649, so left becomes 300 - 150 + 1 = 151.
                final int windowRight = Window.getClientWidth() + Window.getScrollLeft();
                final int left = CydeviaMenuBar.this.getAbsoluteLeft() + CydeviaMenuBar.this.getOffsetWidth() - 1;
                if (left + popup.getOffsetWidth() < windowRight) {
                    return left;
                }
                return CydeviaMenuBar.this.getAbsoluteLeft() - popup.getOffsetWidth() + 1;
            }
            return item.getAbsoluteLeft();
        }

        private int calculateTop() {
            if (CydeviaMenuBar.this.vertical) {
                // The popup aligns with the item's top unless it would reach the scrolled window's
                // bottom; in that case its bottom aligns with the item's bottom.
                final int windowBottom = Window.getClientHeight() + Window.getScrollTop();
                final int top = item.getAbsoluteTop();
                final int popupHeight = popup.getOffsetHeight();
                if (top + popupHeight < windowBottom) {
                    return top;
                }
                return top + item.getOffsetHeight() - popupHeight;
            }
            // Horizontal menus drop the popup just below the bar, overlapping it by one pixel.
            return CydeviaMenuBar.this.getAbsoluteTop() + CydeviaMenuBar.this.getOffsetHeight() - 1;
        }
    }
}
