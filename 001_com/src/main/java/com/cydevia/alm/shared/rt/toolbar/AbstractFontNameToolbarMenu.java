/*
 * Builds a font-name menu button on the first request for its widget and fills it with the
 * configured primary font names. Choosing an item shows that name as the label and passes the
 * font's style value to the subclass's execute. update syncs the enabled state and the label from
 * a formatting action. The UI context stored at creation serves every later font lookup, so
 * getUiProxy must run before update, select, executeSetFont or getNumberOfFonts.
 */
package com.cydevia.alm.shared.rt.toolbar;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.rt.actions.GenericFormattingAction;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedMenuButton;
import com.cydevia.alm.shared.widget.button.SharedMenuItem;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractFontNameToolbarMenu {

    public static final String DEBUG_ID = "cydevia-DLE-toolbar-fontName-id";

    /**
     * Set together with context on the first getUiProxy call and null until then.
     */
    private SharedMenuButton button;
    private UiContext context;

    @NotNull
    public SharedWidget<?> getUiProxy(@NotNull UiContext context) {
        // Later calls with a different context return the same button and keep the first context.
        if (null == button) {
            this.context = context;
            button = context.create().button().menuButton().withArrow();
            button.setStylePrimaryName("cydevia-dle-toolbar-FontName-menu")
                .addStyleNameForPopupWindow("cydevia-dle-toolbar-FontName-popupWindow")
                .addStyleName("cydevia-dle-toolbar-ButtonWithMenu")
                .setTitle(context.localization().getString("richtext.toolbar.fontName.tooltip"))
                .ensureDebugId(DEBUG_ID)
                .setEnabled(false);
            fillMenu();
        }
        return button;
    }

    private void fillMenu() {
        for (String fontName : context.config().getFonts().getPrimaryNames()) {
            addDefinedItem(fontName);
        }
    }

    public boolean handleShortcut(@NotNull SharedEvent event) {
        return false;
    }

    private void addDefinedItem(@NotNull final String fontName) {
        // Each item is rendered in its own font through the configured style value. The CSS
        // !important gives this inline rule priority over the menu's stylesheet.
        SharedMenuItem item = context.create().button().menuItem(fontName)
                .setStyleAttribute("font-weight:normal;font-family:" + getFontStyleValueFor(fontName) + " !important")
                .setSelectionHandler(new Runnable() {

                    @Override
                    public void run() {
                        select(fontName);
                    }

                });
        button.addMenuItem(item);
    }

    protected void update(@NotNull GenericFormattingAction<String> action) {
        button.hideMenu();
        button.setEnabled(action.isEnabled());
        String value = action.getValue();
        button.setLabel(StringUtils.isEmptyTrimmed(value) ? "" : value); // no font name known, label stays empty
    }

    private void select(@NotNull String value) {
        // The label changes at once from the chosen name, before the action runs; a later update
        // replaces it with the action's value.
        button.setLabel(value);
        execute(getFontStyleValueFor(value));
    }

    protected String getFontStyleValueFor(@NotNull String value) {
        return context.config().getFonts().getStyleValueFor(value);
    }

    protected void executeSetFont(int index) {
        // Valid indices run from 0 to getNumberOfFonts() minus one, in the same order as the menu
        // items.
        execute(getFontStyleValueFor(context.config().getFonts().getPrimaryNames().get(index)));
    }

    protected int getNumberOfFonts() {
        return context.config().getFonts().getPrimaryNames().size();
    }

    protected abstract void execute(@NotNull String value);

}
