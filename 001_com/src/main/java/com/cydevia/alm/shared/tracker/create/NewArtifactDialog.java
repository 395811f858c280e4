/*
 * Shows the "create new artifact" dialog. The left column holds options from
 * NewArtifactOptionsFactory, and the right column holds import links and a create-space link
 * chosen from the flags in NewArtifactDialogConfiguration. Each link either works, closing this
 * dialog and then starting its action, or is shown disabled with a hint explaining why. show must
 * run before any link is clicked, because the handlers close the dialog that show creates.
 */
package com.cydevia.alm.shared.tracker.create;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedCompositePanel;
import com.cydevia.alm.shared.widget.composite.SharedDialog;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.simple.SharedLabel;
import com.cydevia.portal.js.internal.Workbench;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NewArtifactDialog {

    @NotNull
    final UiContext context;
    /**
     * Assigned by show and closed by every link handler. It is null until show has run.
     */
    SharedDialog dialog;

    @NotNull
    final NewArtifactDialogConfiguration configuration;

    public NewArtifactDialog(@NotNull UiContext context, @NotNull NewArtifactDialogConfiguration configuration) {
        this.context = context;

        this.configuration = configuration;
    }

    public @NotNull SharedDialog show() {

        int dialogWidth = 800;
        // The dialog must exist before fillOptions, which sets its content. Only a cancel button
        // is added, and show(null) opens the dialog.
        dialog = context.create().composite().dialog().title(context.localization().getString("dialog.createNewArtifact")).setWidth(dialogWidth);

        fillOptions(new NewArtifactOptionsFactory(this).create());

        dialog.addButton(context.localization().getString("definition.cancel"), true).addStyleName(
                "cydevia-NewArtifactDialog-button-cancel");
        dialog.show(null);

        return dialog;
    }

    private void fillOptions(@NotNull List<SharedWidget> optionsLeft) {
        SharedPanel horizontalPanel = context.create().composite().horizontalPanel();
        horizontalPanel.verticalAlignment().top();
        horizontalPanel.horizontalAlignment().left();
        // Options go on the left and the link panel on the right, inside one horizontal panel that
        // becomes the dialog's whole content.
        horizontalPanel.add(createLeftOptionsPanel(optionsLeft)).add(createRightPanel());
        dialog.setContent(horizontalPanel);

    }

    private @NotNull SharedCompositePanel createLeftOptionsPanel(@NotNull List<SharedWidget> options) {
        SharedPanel panel = context.create().composite().verticalPanel();
        panel.verticalAlignment().top();
        panel.add(createColumnGrid(options));
        return context.create().composite().flowPanel()
                .setStylePrimaryName("cydevia-NewArtifactDialog-option-main").addStyleName("cydevia-NewArtifactDialog-option-left").add(panel);
    }

    private @NotNull SharedCompositePanel createRightPanel() {
        SharedPanel panel = context.create().composite().verticalPanel();
        panel.verticalAlignment().top();
        panel.add(createLinkPanel());
        return context.create().composite().flowPanel()
                .setStylePrimaryName("cydevia-NewArtifactDialog-option-main").add(panel);
    }

    private @NotNull SharedCompositePanel createLinkPanel() {
        SharedPanel panel = context.create().composite().verticalPanel();
        panel.verticalAlignment().bottom();
        // The Word and ReqIF imports need both a project and the document license; the page import
        // needs only the page license. The import heading is added only when at least one import
        // link exists, so an empty section has no heading.
        StrictListImpl<SharedWidget> importers = new StrictListImpl<SharedWidget>();
        if (configuration.projectId != null) {
            if (configuration.hasLicenseCreateDocument) {
                importers.add(createImportWordDocumentLink());
                importers.add(createImportReqIFDocumentLink());
            }
        }
        if (configuration.hasLicenseCreateInfoPage) {
            importers.add(createImportPageLink());
        }
        if (!importers.isEmpty()) {
            panel.add(createRightTitle());
            for (SharedWidget link : importers) {
                panel.add(link);
            }
        }
        // The create-space link appears only with the wiki permission and is separated from the
        // imports by a gap panel.
        if (configuration.hasPermitionCreateWiki) {
            panel.add(createVerticalGap());
            panel.add(createCreateSpaceLink());
        }
        return context.create().composite().flowPanel()
                .setStylePrimaryName("cydevia-NewArtifactDialog-option-link-panel").add(panel);
    }

    private SharedLabel createRightTitle() {
        return context
                .create()
                .simple()
                .htmlLabel(context.localization().getString("dialog.createNewArtifact.import"))
                .setStylePrimaryName("cydevia-NewArtifactDialog-option-title-right");
    }

    private @NotNull SharedWidget createVerticalGap() {
        return context.create().composite().flowPanel().setStylePrimaryName("cydevia-NewArtifactDialog-vertical-gap");
    }

    /**
     * Builds a hyperlink-style button whose state depends on hint. A null hint gives an enabled
     * link with the handler attached. A non-null hint gives a disabled link with the hint as its
     * title and no handler. For example, without page permission the page link shows the localized
     * "security.cannotCreate" text, and clicking it does nothing.
     */
    private @NotNull SharedButton createLink(@Nullable String hint, @NotNull SharedEventHandler handler) {
        SharedButton result = context.create().button().plain().setStyle().hyperlinkBlue()
                .setEnabled(hint == null).setTitle(hint);

        if (hint == null) {
            result.addClickHandler(handler);

        }

        return result;
    }

    private @NotNull SharedWidget createImportWordDocumentLink() {
        String hint = configuration.hasPermitionCreateDocument ? null : getNoPemissionMessage(PrototypeEnum.Document);
        return createLink(hint, new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                dialog.close();

                Workbench.importModules(configuration.spaceId);
            }
        }).setLabel(context.localization().getString("dialog.createNewArtifact.linkWordDocument"));
    }

    private @NotNull SharedWidget createImportReqIFDocumentLink() {
        // The ReqIF link uses the configured reason as its hint, so a null reason enables the link
        // and any text disables it.
        String hint = configuration.cannotUseReqIfReason;
        return createLink(hint, new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                dialog.close();

                Workbench.importReqIfDocument(configuration.spaceId);
            }
        }).setLabel(context.localization().getString("dialog.createNewArtifact.linkReqIFDocument"));
    }

    private @NotNull SharedWidget createImportPageLink() {
        String hint = configuration.hasPermitionCreatePage ? null : getNoPemissionMessage(PrototypeEnum.RichPage);
        return createLink(hint, new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                // This dialog closes before the import dialog opens, and the closed dialog is
                // passed to the new dialog's show.
                dialog.close();

                new ImportRichPageDialog(context, configuration.projectId, configuration.spaceId, context
                        .localization()
                        .getString("dialog.importRichPage.title")).show(dialog);
            }
        }).setLabel(context.localization().getString("dialog.createNewArtifact.linkPage"));
    }

    private @NotNull SharedWidget createCreateSpaceLink() {
        String hint = configuration.hasPermitionCreateWiki ? null : getNoPemissionMessage(context.localization().getString("definition.space"));
        return createLink(hint, new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                dialog.close();
                Workbench.createSpace(configuration.projectId);
            }
        }).setLabel(context.localization().getString("dialog.createNewArtifact.linkCreateSpace"));
    }

    /**
     * Puts one widget per row in a single-column grid sized to the list. An empty list gives a
     * grid with no rows.
     */
    private @NotNull SharedGrid createColumnGrid(@NotNull List<SharedWidget> widgets) {
        int size = widgets.size();
        SharedGrid content = context.create().composite().grid().resize(size, 1).setStylePrimaryName("cydevia-NewArtifactDialog-grid");
        for (int i = 0; i < size; i++) {
            content.getCell(i, 0).setWidget(widgets.get(i));
        }
        return content;
    }

    @NotNull
    String getNoPemissionMessage(@NotNull PrototypeEnum prototype) {
        return getNoPemissionMessage(prototype.label(context.localization()));
    }

    private @NotNull String getNoPemissionMessage(@NotNull String prototype) {
        return context.localization().getString("security.cannotCreate", prototype);
    }

}
