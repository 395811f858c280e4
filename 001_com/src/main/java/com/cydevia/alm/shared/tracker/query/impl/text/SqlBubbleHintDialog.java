/*
 * Shows a modal dialog with the SQL hint text and a link to the SDK documentation. The constructor
 * only reads the localized title. The widgets are built on the first show call through
 * createDialog and reused by later calls on the same instance. The content is a vertical panel
 * with the hint label and a link button, wrapped in an RPC-aware panel with a white background
 * that sizes to its content.
 */
package com.cydevia.alm.shared.tracker.query.impl.text;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.links.HtmlLink;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedDialog;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanelBackground;
import com.cydevia.alm.shared.widget.simple.SharedLabel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SqlBubbleHintDialog {

    public static final String CONTENT_ID = "sql.bubble.hint.dialog.content";

    public static final String HINT_ID = "sql.bubble.hint.dialog.hint";

    @NotNull
    private final UiContext context;

    @NotNull
    private final SharedLocalization localization;

    /**
     * Null until the first show call.
     */
    private SharedDialog dialog;

    private SharedRpcAwarePanel rpcPanel;

    @NotNull
    private final String title;

    @NotNull
    private final String hint;

    public SqlBubbleHintDialog(@NotNull UiContext context, @NotNull String hint) {
        this.context = context;
        localization = context.localization();
        title = localization.getString("bubblePanel.SQLBubble.Hint.title");
        this.hint = hint;
    }

    private void createDialog() {

        // The guard makes createDialog run once, so repeated show calls do not add a second OK
        // button or replace the content.
        if (dialog != null) {
            return;
        }

        // Must be assigned before createContent, which calls addButton and setContent on it.
        dialog = context.create().composite().dialog().title(title).setWidth(460).setModal(true);

        createContent();

    }

    private void createContent() {

        // Built fresh each time createContent runs and becomes the dialog's content at the end of
        // that method.
        rpcPanel = context.create().composite().rpcAwarePanel()
                .setPanelBackground(SharedRpcAwarePanelBackground.White)
                .setUseContentHeight(true)
                .setLabel(localization.getString("definition.processing"));
        rpcPanel.addStyleName("widget-details-content-panel");

        //// Small Info and link
        SharedPanel panel = context.create().composite().verticalPanel();
        //// Info message
        SharedLabel detailsMessage = context.create().simple().htmlLabel(hint)
                .setStylePrimaryName("widget-details-dialog-details");
        panel.add(detailsMessage.ensureDebugId(HINT_ID));

        //// SDK doc link
        HtmlLink link = ObjectUtils.notNull(HtmlLinkFactory
                .fromEncodedRelativeUrl("/cydevia/sdk/index.html#db"));
        panel.add(context.create().button()
                .linkButton(link.toEncodedRelativeUrl(context.baseUrl())).setTarget("_blank")
                .setLabel(localization.getString("bubblePanel.SQLBubble.Hint.SDKlink"))
                .setStylePrimaryName("cydevia-BubblePanel-SqlHintDialog-SdkLink"));

        ///// Buttons
        dialog.addButton(localization.getString("definition.ok"), true);
        // The panel is placed in the RPC panel before the RPC panel becomes the dialog content.
        rpcPanel.setContent(panel);
        dialog.setContent(rpcPanel);
    }

    public void show(@Nullable SharedWidget referenceWidget) {
        // Builds the dialog on the first call only; later calls show the same dialog again.
        createDialog();
        dialog.show(referenceWidget);
    }

}
