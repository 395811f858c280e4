/*
 * Builds the clickable option tiles of the new-artifact dialog from the dialog's configuration and
 * wires each tile to its sub-dialog. create() decides from license flags which tiles exist, while
 * getNoPemissionMessage decides from permission flags whether a tile is enabled. A disabled tile
 * keeps its place but shows the reason as a tooltip and ignores clicks. Each tile is assembled by
 * createOption from an image and a title/description panel wrapped in a focus panel. A click
 * closes the dialog first, then asks the shared NewArtifactSubDialogsManager to open the matching
 * creation dialog.
 */
package com.cydevia.alm.shared.tracker.create;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedCompositePanel;
import com.cydevia.alm.shared.widget.composite.SharedFocusPanel;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.simple.SharedLabel;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NewArtifactOptionsFactory {

	@NotNull
	final private NewArtifactDialog newArtifactDialog;
	@NotNull
	final private NewArtifactSubDialogsManager dialogsManager;

	/**
	 * The manager is created once per factory and holds the same configuration object as the
	 * dialog, so both read the same field values.
	 */
	public NewArtifactOptionsFactory(@NotNull NewArtifactDialog newArtifactDialog) {
		this.newArtifactDialog = newArtifactDialog;
		dialogsManager = new NewArtifactSubDialogsManager(newArtifactDialog.context, newArtifactDialog.configuration);
	}

	@NotNull
	private SharedWidget createOption(@NotNull String title , @NotNull String description, @NotNull String imageUrl, @Nullable String explanationWhyDisabled, @NotNull SharedEventHandler clickHandler) {
		SharedPanel horizontalPanel = newArtifactDialog.context.create().composite().horizontalPanel();
		horizontalPanel.verticalAlignment().middle();
		horizontalPanel.add(newArtifactDialog.context.create().simple().image(imageUrl));
		horizontalPanel.add(createOptionTitleDescriptionPanel(title, description));
		SharedCompositePanel optionMainPanel = newArtifactDialog.context.create().composite().flowPanel().setStylePrimaryName("cydevia-NewArtifactDialog-option");
		optionMainPanel.add(horizontalPanel);
		// A null explanation means enabled; otherwise the text becomes the tooltip and the
		// disabled dependent style is added.
		boolean isEnabled = explanationWhyDisabled == null;
		if (!isEnabled) {
			optionMainPanel.setTitle(explanationWhyDisabled).addStyleDependentName("disabled");
		}
		SharedFocusPanel result = newArtifactDialog.context.create().composite().focusPanel().setContent(optionMainPanel);
		// No handler is attached to a disabled tile, so clicking it does nothing.
		if (isEnabled) {
			result.addClickHandler(clickHandler);
		}
		return result;
	}

	@NotNull
	private SharedWidget createOptionTitleDescriptionPanel(@NotNull String title, @NotNull String description) {
		SharedPanel verticalPanel = newArtifactDialog.context.create().composite().verticalPanel();
		verticalPanel.verticalAlignment().middle();
		verticalPanel.add(createTitle(title));
		verticalPanel.add(newArtifactDialog.context.create().simple().htmlLabel(description).addStyleName("cydevia-NewArtifactDialog-option-description"));
		return newArtifactDialog.context.create().composite().flowPanel().setStylePrimaryName("cydevia-NewArtifactDialog-option-main").add(verticalPanel);
	}

	@NotNull
	private SharedLabel createTitle(@NotNull String title) {
		return newArtifactDialog.context.create().simple().htmlLabel(title).setStylePrimaryName("cydevia-NewArtifactDialog-option-title-left");
	}

	@NotNull
	public List<SharedWidget> create() {
		List<SharedWidget> result = new ArrayList<SharedWidget>();
		NewArtifactDialogConfiguration configuration = newArtifactDialog.configuration;
		if (configuration.projectId != null && configuration.hasLicenseCreateDocument) {
			result.add(createDocumentOption());
		}
		if (configuration.hasLicenseCreateLivePage) {
			result.add(createReportOption());
		}
		if (configuration.hasLicenseCreateInfoPage) {
			result.add(createTextPageOption());
		}
		if (configuration.hasLicenseCreateWiki) {
			result.add(createWikiOption());
		}
		return result;
	}

	@Nullable
	private String getNoPemissionMessage(@NotNull PrototypeEnum prototype) {
		boolean hasPermission;
		switch (prototype) {
		case Document:
			hasPermission = newArtifactDialog.configuration.hasPermitionCreateDocument;
			break;
		case RichPage:
			hasPermission = newArtifactDialog.configuration.hasPermitionCreatePage;
			break;
		case WikiPage:
			hasPermission = newArtifactDialog.configuration.hasPermitionCreateWiki;
			break;

		default:
			hasPermission = true;
			break;
		}
		return hasPermission ? null : newArtifactDialog.getNoPemissionMessage(prototype);
	}

	@NotNull
	private SharedWidget createDocumentOption() {
		return createOption(
				localization().getString("dialog.createNewArtifact.newDocument.title"), 
				localization().getString("dialog.createNewArtifact.newDocument.description"), 
				"/cydevia/ria/images/dialogs/LiveDocument.png",
				getNoPemissionMessage(PrototypeEnum.Document),
				new SharedEventHandler() {

					@Override
					public void handle(@Nullable SharedEvent event) {
						// The chooser closes before the document dialog opens, and no preset name
						// is passed.
						newArtifactDialog.dialog.close();
						dialogsManager.showDocumentDialog(null);
					}
				});
	}

	@NotNull
	private SharedWidget createReportOption() {
		return createOption(
				localization().getString("dialog.createNewArtifact.newReport.title"), 
				localization().getString("dialog.createNewArtifact.newReport.description"), 
				"/cydevia/ria/images/dialogs/LiveReport.png",
				getNoPemissionMessage(PrototypeEnum.RichPage),
				new SharedEventHandler() {

					@Override
					public void handle(@Nullable SharedEvent event) {
						newArtifactDialog.dialog.close();
						// The closed chooser is still passed as the parent window of the rich page
						// dialog.
						dialogsManager.showReportRichPageDialog(newArtifactDialog.dialog, null);
					}
				});
	}

	@NotNull
	private SharedWidget createTextPageOption() {
		return createOption(
				localization().getString("dialog.createNewArtifact.newTextPage.title"), 
				localization().getString("dialog.createNewArtifact.newTextPage.description"), 
				"/cydevia/ria/images/dialogs/LiveReport.png",
				getNoPemissionMessage(PrototypeEnum.RichPage),
				new SharedEventHandler() {

					@Override
					public void handle(@Nullable SharedEvent event) {
						newArtifactDialog.dialog.close();
						// Same flow as the report tile, differing only in the manager method and
						// so in the initial page content.
						dialogsManager.showTextRichPageDialog(newArtifactDialog.dialog, null);
					}

				});
	}

	@NotNull
	private SharedWidget createWikiOption() {
		return createOption(
				localization().getString("dialog.createNewArtifact.newWikiPage.title"), 
				localization().getString("dialog.createNewArtifact.newWikiPage.description"), 
				"/cydevia/ria/images/dialogs/Wiki.png",
				getNoPemissionMessage(PrototypeEnum.WikiPage),
				new SharedEventHandler() {

					@Override
					public void handle(@Nullable SharedEvent event) {
						// Wiki creation goes straight to the manager without a parent window.
						newArtifactDialog.dialog.close();
						dialogsManager.showWikiPageDialog(null);
					}

				});
	}

	@NotNull
	private SharedLocalization localization() {
		return newArtifactDialog.context.localization();
	}

}
