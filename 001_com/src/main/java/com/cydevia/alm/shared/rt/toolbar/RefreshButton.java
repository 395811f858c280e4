/*
 * Toolbar item that shows a refresh button with a drop-down holding a help entry. getUiProxy
 * builds the menu button once, keeps the UiContext it was given, and returns the same widget on
 * later calls. update and buildMenu use that stored context and button, so getUiProxy must run
 * first. The button starts disabled and any update enables it; clicks call the subclass's
 * handleRefresh, and the help entry opens the link from getHelpLink.
 */
package com.cydevia.alm.shared.rt.toolbar;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.links.HtmlLink;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedMenuButton;
import com.cydevia.alm.shared.widget.button.SharedMenuItem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class RefreshButton<T>  implements SelfUpdatableToolbarItem<T> {

    protected UiContext context;
    protected SharedMenuButton menuButton;

    @Override
    @NotNull
    public SharedWidget<?> getUiProxy(@NotNull UiContext context) {
        // Only the first call stores the context. Later calls, even with a different context,
        // return the existing button.
        if (menuButton == null) {
            this.context = context;
            menuButton = context.create().button().menuButton().withArrow();
            menuButton.setStylePrimaryName("cydevia-dle-toolbar-ButtonWithMenu-Steady")
                    .addStyleName("cydevia-dle-toolbar-ButtonWithMenu-WithSeparator")
                    .setIcon("/cydevia/ria/images/actions/refreshBtn.png");
            menuButton.setEnabled(false);
            menuButton.addClickHandler(new SharedEventHandler() {
                @Override
                public void handle(@Nullable SharedEvent event) {
                    handleRefresh();
                }
            });
            // Runs after the context field is set, because buildMenu reads it. Subclasses
            // overriding buildMenu can add their own items.
            buildMenu();
        }
        return menuButton;
    }

    @NotNull
    protected abstract String getHelpLink();

    protected abstract void handleRefresh();

    protected void buildMenu() {
        SharedMenuItem item = context.create().button()
                .menuItem(context.localization().getString("form.button.help"));
        item.setIcon("/cydevia/ria/images/actions/help.png");
        item.setSelectionHandler(new Runnable() {

            @Override
            public void run() {
                showHelp();
            }

        });
        menuButton.addMenuItem(item);
    }

    private void showHelp() {
        // getHelpLink must return an encoded relative URL. notNull is applied to the factory
        // result before navigating.
        HtmlLink link = ObjectUtils.notNull(HtmlLinkFactory.fromEncodedRelativeUrl(getHelpLink()));
        context.browserProxy().navigateToLink(link, true);
    }
    
    @Override
    public void update() {
        // No state is checked here: every update enables the button and none disables it.
        menuButton.setEnabled(true);
    }

    @Override
    public void update(@NotNull T eventContext) {
        update();
    }

    @Override
    public boolean handleShortcut(@NotNull SharedEvent event) {
        // This item handles no shortcuts.
        return false;
    }

}
