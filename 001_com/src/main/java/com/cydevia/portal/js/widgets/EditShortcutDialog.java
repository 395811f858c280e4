/*
 * Builds a dialog for renaming a shortcut and choosing its icon, all in the constructor, and shows
 * it on request. The chosen icon is kept in a temporary field while the dialog is open, and a
 * nested IconSelectorPage dialog fills it. Pressing OK, or Enter in the name field, runs the same
 * checks: the name must be non-empty and valid for shortcuts, and, if changed, not already used in
 * the current tab. Only when all checks pass is the dialog closed, the shortcut data changed in
 * place and the edit callback run. Cancel leaves the data untouched.
 */
package com.cydevia.portal.js.widgets;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedDialog;
import com.cydevia.alm.shared.widget.composite.SharedFormPanel;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedSimplePanel;
import com.cydevia.alm.shared.widget.input.SharedInput;
import com.cydevia.alm.shared.widget.simple.SharedHtmlLabel;
import com.cydevia.alm.shared.widget.simple.SharedImage;
import com.cydevia.alm.ui.client.InvalidChars;
import com.cydevia.portal.shared.navigation.JSShortcutData;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.js.widgets.JIcon;
import com.cydevia.reina.web.js.widgets.JWindow;
import com.cydevia.reina.web.js.widgets.dialogs.Dialog;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Dialog for edit shortcut name and icon.
 * 
 */
public class EditShortcutDialog {

    private final @NotNull UiContext context;
    private @NotNull final Runnable editCallback;
    private SharedDialog dialog;
    private SharedButton okButton;
    private SharedFormPanel formPanel;
    private SharedInput nameInput;
    /**
     * Changed in place on OK, so the caller sees the new name and icon through the object it
     * passed in.
     */
    private @NotNull JSShortcutData shortcutData;
    /**
     * Icon chosen so far; it is copied into shortcutData only on OK.
     */
    private String tempShortcutIcon;
    private Dialog iconPicker;
    private SharedImage iconPicked;
    private SharedHtmlLabel labelPicked;
    /**
     * Names already used in the tab; checked only when the name was changed.
     */
    private @NotNull List<String> currentTabShortcutNames;

    public EditShortcutDialog(@NotNull final UiContext context, @NotNull final JSShortcutData shortcutData, @NotNull List<String> currentTabShortcutNames, @NotNull final Runnable editCallback) {
        this.context = context;
        this.currentTabShortcutNames = currentTabShortcutNames;
        this.editCallback = editCallback;
        this.shortcutData = shortcutData;

        // The widgets are built here, so getWidget and show work right after construction.
        create();
    }

    @NotNull
    public SharedWidget getWidget() {
        return dialog;
    }

    public void show() {
        dialog.show(null);
    }

    private void create() {
        dialog = context.create().composite().dialog();
        dialog.setWidth(405);
        dialog.title(context.localization().getString("dialog.editShortcut"));

        createContent();
        createDialogButtons();
    }

    private void createContent() {
        SharedPanel content = context.create().composite().verticalPanel();

        nameInput = context.create().input().plain();
        nameInput.setAutocompleteOff();
        nameInput.addKeyUpHandler(new SharedEventHandler() {

            @Override
            public void handle(SharedEvent event) {
                // Only Enter submits; other keys just edit the name.
                if (event != null && event.isKey().enter()) {
                    handleOk();
                }
            }
        });
        SharedSimplePanel formContainer = context.create().composite().simplePanel();
        formPanel = context.create().composite().formPanel();
        formPanel.add(context.localization().getString("definition.name"), nameInput);
        nameInput.setValue(shortcutData.name);
        nameInput.setFocusLaterAndSelectText();

        SharedPanel horizontalPanel = context.create().composite().horizontalPanel();

        // An icon value starting with <i is shown as inline HTML in a label. A hidden empty image
        // is added as the slot that a later picked URL fills. Any other value is used as an image
        // URL.
        if (shortcutData.icon.startsWith("<i")) {
            labelPicked = context.create().simple().htmlLabelInline(shortcutData.icon);
            horizontalPanel.add(labelPicked);
            iconPicked = context.create().simple().image("");
            iconPicked.setVisible(false);
        } else {
            iconPicked = context.create().simple().image(shortcutData.icon);
        }

        tempShortcutIcon = shortcutData.icon;
        horizontalPanel.add(iconPicked);

        horizontalPanel.add(createSelectIconButton());
        formPanel.add(context.localization().getString("definition.icon"), horizontalPanel);

        formContainer.setContent(formPanel);

        content.add(formContainer);
        dialog.setContent(content);
    }

    public @NotNull SharedButton createSelectIconButton() {
        return context.create().button().
                tableBased().setLabel(context.localization().getString("definition.select")).
                setTitle(context.localization().getString("definition.select")).
                setStyleProperty("marginLeft", "7px").
                setStylePrimaryName(JButton.css().Css()).
                addClickHandler(new SharedEventHandler() {

                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        // A new holder icon is given to the selector each time; its URL after
                        // closing tells whether an icon was picked.
                        final JIcon shortcutIcon = new JIcon(null, true);
                        IconSelectorPage iconSelector = new IconSelectorPage(shortcutIcon);
                        iconSelector.setCloseCallBack(new IJSCallback() {

                            @Override
                            public void callBack() {
                                String iconUrl = shortcutIcon.getUrl();
                                // A null URL means nothing was picked, so the previous choice
                                // stays, but the picker still closes.
                                if (iconUrl != null) {
                                    tempShortcutIcon = iconUrl;
                                    iconPicked.setUrl(iconUrl);
                                    // When switching from an HTML icon to an image, the label is
                                    // hidden and the image shown.
                                    if (labelPicked != null) {
                                        labelPicked.setVisible(false);
                                        iconPicked.setVisible(true);
                                    }
                                }
                                iconPicker.close();
                                // The picker is registered with the top-level window when opened
                                // and unregistered here, so it does not stay a child after
                                // closing.
                                JWindow.getTopLevelWindow().unRegisterChild(iconPicker);
                            }
                        });
                        iconPicker = new Dialog(iconSelector, Localization.getString("administration.testing.selectIcon"), false);
                        iconPicker.setHeight(550);
                        iconPicker.setWidth(420);
                        JWindow.getTopLevelWindow().registerChild(iconPicker);
                        iconPicker.show();
                    }

                });
    }

    private void createDialogButtons() {
        okButton = dialog.addGreenButton(context.localization().getString("definition.ok"), false);
        okButton.addClickHandler(new SharedEventHandler() {

            @Override
            public void handle(@Nullable SharedEvent event) {
                handleOk();
            }
        });
        dialog.addButton(context.localization().getString("definition.cancel"), true);
    }

    private void handleOk() {
        String newName = nameInput.getValue();
        if (newName.isEmpty()) {
            context.browserProxy().alert(Localization.getString("dialog.newShortcut.fillShortcutName"));
            return;
        }

        if (!InvalidChars.SHORTCUT.isValidName(newName)) {
            context.browserProxy().alert(Localization.getString("dialog.newShortcut.invalidShortcutName"));
            return;
        }

        // Keeping the current name skips the duplicate check; e.g. renaming A to B fails if B
        // already exists in the tab.
        if (!newName.equals(shortcutData.name)) {
            if (currentTabShortcutNames.contains(newName)) {
                context.browserProxy().alert(Localization.getString("dialog.editShortcut.shortcutExist", newName));
                return;
            }
        }

        // Reached only after all three checks pass; the data is written after the dialog closes
        // and before the callback runs.
        dialog.close();

        shortcutData.icon = tempShortcutIcon;
        shortcutData.name = newName;

        editCallback.run();
    }

}
