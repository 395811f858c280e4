/*
 * Shows a dialog that lets the user choose between customizing the template a page object was
 * created from and customizing only the current page. The constructor creates the dialog through
 * the model's UI context, then fills in the title, the explanatory text and three buttons. show
 * disables the menu item that opened the dialog, and the item is enabled again when the dialog
 * closes, on cancel, and at the start of the template path. The current-page path passes the menu
 * item to the model's handleEdit instead. The template path checks edit permission and pending
 * changes, then opens the template in edit mode.
 */
package com.cydevia.alm.shared.rpe.toolbar;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.links.HasPortalLink;
import com.cydevia.alm.shared.api.utils.links.LinkWithPageMode;
import com.cydevia.alm.shared.api.utils.links.PortalLink;
import com.cydevia.alm.shared.rpe.RpeModel;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.button.SharedMenuItem;
import com.cydevia.alm.shared.widget.composite.SharedDialog;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CustomizeRpeObjectPageFromTemplateDialog {

    @NotNull
    final private RpeModel model;
    /**
     * Menu item that opened the dialog; it stays disabled while the dialog is showing so the
     * dialog cannot be opened twice.
     */
    @NotNull
    final private SharedMenuItem menuItem;
    @NotNull
    private final UiContext context;
    @NotNull
    private final SharedDialog dialog;
    /**
     * Inserted into each localized string below; the plural form is used only in the template list
     * entry.
     */
    @NotNull
    private final String objectType;
    @NotNull
    private final String pluralObjectType;

    public CustomizeRpeObjectPageFromTemplateDialog(
            @NotNull final RpeModel model,
            @NotNull final SharedMenuItem menuItem,
            @NotNull final String objectType,
            @NotNull final String pluralObjectType) {
        this.model = model;
        this.menuItem = menuItem;
        this.context = model.getUiContext();
        // The dialog must exist before the setup calls below, because each of them adds to it.
        this.dialog = context.create().composite().dialog();
        this.objectType = objectType;
        this.pluralObjectType = pluralObjectType;
        addCloseHandler();
        initTexts();
        // Buttons are added in order: template first, then current page, then cancel.
        crateCustomizeTemplateButton();
        createCustomizeCurrentButton();
        createCancelButton();
    }

    private void addCloseHandler() {
        dialog.setCloseHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable final SharedEvent event) {
                menuItem.setEnabled(true);
            }
        });
    }

    private void initTexts() {
        dialog.title(context.localization().getString("rpe.object.fromTemplateDialog.title", new String[]{objectType}));
        // The content is one HTML fragment, made of the intro text and a list with one entry per
        // choice, and it is rendered as an HTML label.
        HtmlFragmentBuilder builder = context.createHtmlFragmentBuilderFor().gwt();
        builder.text(context.localization().getString("rpe.object.fromTemplateDialog.text", new String[]{objectType}));
        HtmlTagBuilder ul = builder.tag().ul();
        ul.attributes().className("cydevia-fromTemplateDialog-list");
        HtmlTagBuilder li1 = ul.append().tag().li();
        li1.append().text(context.localization().getString("rpe.object.fromTemplateDialog.customizeTemplate", new String[]{objectType, pluralObjectType}));
        HtmlTagBuilder li2 = ul.append().tag().li();
        li2.append().text(context.localization().getString("rpe.object.fromTemplateDialog.customizeCurrent", new String[]{objectType}));
        dialog.setContent(context.create().simple().htmlLabel(builder.toString()));
    }

    private void crateCustomizeTemplateButton() {
        SharedButton button = dialog.addButton(context.localization().getString("rpe.object.fromTemplateDialog.customizeTemplateButton"), true);
        // Permission is read once here. Without it the button is still added but disabled, with a
        // tooltip giving the reason; customizeTemplate checks the permission again when clicked.
        boolean canEditTemplate = model.getPermissions().canEditTemplate();
        button.setEnabled(canEditTemplate);
        if (!canEditTemplate) {
            button.setTitle(context.localization().getString("rpe.object.fromTemplateDialog.customizeTemplateNoPermission"));
        }
        button.addClickHandler(
                new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable final SharedEvent event) {
                        customizeTemplate();
                    }
                });
    }

    private void createCustomizeCurrentButton() {
        SharedButton button = dialog.addButton(context.localization().getString("rpe.object.fromTemplateDialog.customizeCurrentButton"), true);
        button.addClickHandler(
                new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable final SharedEvent event) {
                        // This handler does not re-enable the menu item itself; it hands the item
                        // to the model together with the edit request.
                        model.handleEdit(menuItem);
                    }
                });
    }

    private void createCancelButton() {
        // The separator sets the cancel button apart from the two choice buttons.
        dialog.addButtonSeparator(30);
        dialog.addButton(context.localization().getString("definition.cancel"), true).addClickHandler(
                new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable final SharedEvent event) {
                        menuItem.setEnabled(true);
                    }
                });
    }

    private void customizeTemplate() {
        // Re-enabled first so the menu item is usable again even when one of the checks below
        // stops the action.
        menuItem.setEnabled(true);
        if (!model.getPermissions().canEditTemplate()) {
            return;
        }
        // Stops when checkDiscardChanges returns false, so the user stays on the current page.
        if (!model.checkDiscardChanges()) {
            return;
        }
        // The template reference must implement HasPortalLink and its link must be a
        // LinkWithPageMode, otherwise these casts throw ClassCastException.
        HasPortalLink templateReference = (HasPortalLink) model.getDetails().getTemplateReference();
        LinkWithPageMode link = (LinkWithPageMode) ObjectUtils.notNull(templateReference).createLink(context);
        // Switches the template link to edit mode before navigating to it.
        PortalLink edit = link.pageMode().edit();
        context.browserProxy().navigateTo(edit, true);
    }

    public void show(@Nullable final SharedWidget referenceWidget) {
        // Disabled before showing so the dialog cannot be opened again from the same item while it
        // is visible.
        menuItem.setEnabled(false);
        dialog.show(referenceWidget);
    }
}
