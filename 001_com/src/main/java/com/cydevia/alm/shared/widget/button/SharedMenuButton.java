/*
 * Contract for a button that opens a popup menu. It covers an optional arrow with its own style
 * names; showing, hiding and enabling the menu; clearing its items; a reference widget and width
 * for the popup; and a before-show handler. setLabel and setStylePrimaryName are redeclared with a
 * SharedMenuButton return type.
 */
package com.cydevia.alm.shared.widget.button;

import com.cydevia.alm.shared.widget.SharedWidget;

import org.jetbrains.annotations.NotNull;

public interface SharedMenuButton extends SharedButton, WithMenu {

    @NotNull
    SharedMenuButton withArrow();

    @NotNull
    SharedMenuButton withArrow(@NotNull String arrowDivStyleName);

    boolean isMenuShown();

    void showMenu();

    void setReferenceWidgetForPopup(@NotNull SharedWidget<?> widget);

    void setMenuPopupWidth(@NotNull String width);

    void hideMenu();

    void clearItems();

    @NotNull
    SharedMenuButton setMenuEnabled(boolean enabled);

    boolean isMenuEnabled();

    @NotNull
    SharedMenuButton setBeforeShowHandler(@NotNull Runnable beforeShowHandler);

    SharedMenuButton setIconStylePrimaryName(@NotNull String value);

    @Override
    @NotNull
    SharedMenuButton setLabel(String value);

    @NotNull
    SharedMenuButton addStyleNameForPopupWindow(@NotNull String style);

    @Override
    @NotNull
    SharedMenuButton setStylePrimaryName(@NotNull String value);

    @NotNull
    SharedMenuButton addArrowStyleName(@NotNull String style);
}
