/*
 * Builds and maintains a "recent" menu button listing previous results; each item shows a status
 * icon and colour with the result's HTML comment, and choosing it hands the comment and verdict to
 * the callbacks. getGwtWidget creates the button once and caches it, and updateMenuItems rebuilds
 * items only once the button exists. Visibility follows maxRecentItems > 0. enableStatus governs
 * both the status display and the status callback. updateMaxRecentItems needs getGwtWidget to have
 * run first, since it uses the button without a null check.
 */
package com.cydevia.alm.ui.client.forms.extensions.executetest;

import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;
import com.cydevia.alm.shared.html.style.Unit;
import com.cydevia.alm.shared.render.Renderable;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedMenuButton;
import com.cydevia.alm.shared.widget.button.SharedMenuItem;
import com.cydevia.alm.ui.client.forms.extensions.executetest.ExecuteTestExtensionData.PreviousResult;
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.portal.shared.JSEnumOption;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ExecuteTestExtensionRecentButtonWidget {

    /**
     * Never null: the constructor and updateMenuItems swap a null list for an empty one.
     */
    private @NotNull List<PreviousResult> recentResults;
    private @NotNull List<JSEnumOption> statusOptions;
    /**
     * When false, items show no icon or colour, and selection skips the status callback.
     */
    private boolean enableStatus = true;

    private ICallback<String> recentCallback;
    private ICallback<String> statusCallback;

    private SharedMenuButton button;
    private @NotNull UiContext context;
    /**
     * Here it only drives visibility; the item list is not cut to this count.
     */
    private int maxRecentItems;

    public ExecuteTestExtensionRecentButtonWidget(@Nullable final List<PreviousResult> recentResults,
            @Nullable final List<JSEnumOption> statusOptions,
            final int maxRecentItems) {

        this.recentResults = getNotNullRecentResults(recentResults);
        this.statusOptions = statusOptions != null ? statusOptions : new ArrayList<JSEnumOption>();
        this.maxRecentItems = maxRecentItems;
        // Taken from the client singleton, so this class works only on the client side.
        this.context = ClientUiContext.getInstance();
    }

    private @NotNull List<PreviousResult> getNotNullRecentResults(final List<PreviousResult> recentResults) {
        return recentResults != null ? recentResults : new ArrayList<PreviousResult>();
    }

    public @NotNull ClientWidget getGwtWidget(final @NotNull SharedWidget<?> referenceWidgetToShowPopup) {
        // Cached after the first call, so a later call ignores the reference widget it is given.
        if (button != null) {
            return (ClientWidget) button;
        }
        button = context.create().button().menuButton().withArrow().setLabel(context.localization().getString("core.testing.recent"))
                .addArrowStyleName("cydevia-ExecuteTest-Attachments-RecentButton-Arrow")
                .addStyleNameForPopupWindow("cydevia-ExecuteTest-Attachments-RecentButton-Popup");
        button.addStyleName("cydevia-ExecuteTest-Attachments-RecentButton");
        button.setReferenceWidgetForPopup(referenceWidgetToShowPopup);
        // Hidden when the limit is zero or negative.
        button.setVisible(maxRecentItems > 0);
        createAndAddMenuItems();
        // Must run after the button exists, since the handler reads this.button.
        setBeforeShowMenuHandler(referenceWidgetToShowPopup);
        return (ClientWidget) button;
    }

    public void setRecentCallback(@Nullable final ICallback<String> recentCallback) {
        this.recentCallback = recentCallback;
    }

    public void setStatusCallback(@Nullable final ICallback<String> statusCallback) {
        this.statusCallback = statusCallback;
    }

    public void updateMenuItems(@Nullable final List<PreviousResult> recentResults) {
        this.recentResults = getNotNullRecentResults(recentResults);
        // Before getGwtWidget only the list is stored; its items are built when the button is
        // created.
        if (button != null) {
            // Cleared first so the rebuilt items are not appended after the old ones.
            button.clearItems();
            createAndAddMenuItems();
        }
    }

    private void setBeforeShowMenuHandler(final @NotNull SharedWidget<?> referenceWidgetToShowPopup) {
        this.button.setBeforeShowHandler(new Runnable() {

            @Override
            public void run() {
                // Resized on every show to track the reference widget; a client width of 320 gives
                // "320PX", the enum constant name.
                ExecuteTestExtensionRecentButtonWidget.this.button.setMenuPopupWidth(referenceWidgetToShowPopup.getClientWidth() + Unit.PX.name());
            }
        });
    }

    private void createAndAddMenuItems() {
        if (recentResults.size() == 0) {
            button.addMenuItem(createMenuItemNoRecentFound());
        } else {
            for (PreviousResult recentResult : recentResults) {
                // indexOf returns the first equal element, and PreviousResult equality is verdict
                // plus comment, so in [A, B, A2] with A2 equal to A the indexes are 0, 1, 0 and
                // only B gets a separator before it.
                if (recentResults.indexOf(recentResult) > 0) {
                    button.addSeparator();
                }

                SharedMenuItem menuItem = createMenuItem(recentResult);
                button.addMenuItem(menuItem);
            }
        }
    }

    @NotNull
    private SharedMenuItem createMenuItemNoRecentFound() {
        return context.create().button().menuItem(context.localization().getString("core.testing.noRecentResults"));
    }

    private @NotNull SharedMenuItem createMenuItem(final @NotNull PreviousResult recentResult) {
        Renderable renderable = createMenuItemUI(recentResult);
        SharedMenuItem menuItem = context.create().button().menuItem("").setRenderableContent(renderable);
        setMenuItemSelecitonHandler(recentResult, menuItem);
        return menuItem;
    }

    @NotNull
    private Renderable createMenuItemUI(final @NotNull PreviousResult recentResult) {

        // A null or unknown verdict yields an empty option, so the renderer must cope with blank
        // fields.
        final JSEnumOption enumOption = getEnumOptionById(recentResult.verdict);

        return new Renderable() {

            @Override
            public void render(@NotNull HtmlContentBuilder builder) {

                HtmlTagBuilder mainDiv = builder.tag().div();
                mainDiv.attributes().className("cydevia-ExecuteTest-Attachments-RecentButton-Popup-MainPanel");
                String tooltip = ExecuteTestExtensionRecentButtonWidget.this.createTooltip(recentResult, enumOption);
                mainDiv.attributes().title(tooltip);

                // The icon appears only with status enabled and a non-blank icon URL.
                if (enableStatus && !StringUtils.isEmptyTrimmed(enumOption.iconURL)) {
                    HtmlTagBuilder img = mainDiv.append().tag().img();
                    img.attributes().src(HtmlLinkFactory.fromEncodedRelativeUrl(enumOption.iconURL))
                            .className("cydevia-ExecuteTest-Attachments-RecentButton-Popup-Item-img");
                }

                HtmlTagBuilder p = mainDiv.append().tag().p();
                if (enableStatus && recentResult.verdict != null) {
                    // A verdict whose option has no colour, including an unknown verdict, falls
                    // back to #FFCC00.
                    String color = StringUtils.isEmptyTrimmed(enumOption.statusColor) ? "#FFCC00" : enumOption.statusColor;
                    p.attributes().style("color:" + color + ";");
                }
                p.attributes().className("cydevia-ExecuteTest-Attachments-RecentButton-Popup-Item").title(tooltip);
                // htmlComment is inserted as HTML, while the plain comment feeds the tooltip and
                // the recent callback.
                p.append().html(recentResult.htmlComment);
                mainDiv.append().tag().div().attributes().className("cydevia-ExecuteTest-Attachments-RecentButton-Popup-gradient");
            };
        };
    }

    private void setMenuItemSelecitonHandler(final @NotNull PreviousResult recentResult, final @NotNull SharedMenuItem menuItem) {
        menuItem.setSelectionHandler(new Runnable() {

            @Override
            public void run() {
                // Both callbacks may be null and are then skipped.
                if (recentCallback != null) {
                    recentCallback.callback(recentResult.comment);
                }
                if (enableStatus && statusCallback != null) {
                    statusCallback.callback(recentResult.verdict);
                }
            }
        });
    }

    private @NotNull String createTooltip(final @NotNull PreviousResult recentResult, final @NotNull JSEnumOption enumOption) {
        // Label, else id; the separator is added only when that part is non-blank. Example: label
        // "Passed" with comment "ok" gives "Passed - ok"; an option with neither label nor id
        // gives "ok".
        String tooltip = StringUtils.getNotNull(enumOption.getLabel() != null ? enumOption.getLabel() : enumOption.getId());
        tooltip = tooltip + (StringUtils.isEmptyTrimmed(tooltip) ? "" : " - ") + StringUtils.getNotNull(recentResult.comment);
        return tooltip;
    }

    private @NotNull JSEnumOption getEnumOptionById(@Nullable final String optionId) {

        for (JSEnumOption recentStatusOption : statusOptions) {
            if (StringUtils.areEqual(optionId, recentStatusOption.id)) {
                return recentStatusOption;
            }
        }
        // Fallback for no match; a fresh instance is built on each call.
        return new JSEnumOption();
    }

    public void setEnableStatus(final boolean enableStatus) {
        this.enableStatus = enableStatus;
    }

    public void updateMaxRecentItems(final int maxRecentItems) {
        this.maxRecentItems = maxRecentItems;
        // Fails with NullPointerException if getGwtWidget has not created the button yet.
        button.setVisible(maxRecentItems > 0);
    }
}
