/*
 * Builds a single status button for a wiki target: the current status option supplies the label
 * and colour, and the finish timestamp supplies a second line. Both lines sit inside a
 * MultiButtonWidget, centred in an RpcAwarePanel that callers get through getVisualProxy. A click
 * shows a no-permission dialog, or, when the data grants permissions, hands off to page-side
 * JavaScript that opens the edit-properties dialog. Only the TestRun type reaches that JavaScript;
 * other types throw when clicked.
 */
package com.cydevia.alm.ui.client.wiki.statusbutton;

import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.ui.client.widgets.EasyDialog;
import com.cydevia.alm.ui.client.widgets.MultiButtonWidget;
import com.cydevia.alm.ui.client.widgets.RpcAwarePanel;
import com.cydevia.alm.ui.client.widgets.basic.VerticalClickablePanel;
import com.cydevia.alm.ui.shared.wiki.status.StatusData;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import org.jetbrains.annotations.NotNull;

public class WorkflowStatusButton {

    @NotNull
    private final StatusData.Type type;
    @NotNull
    private final String projectId;
    @NotNull
    private final String targetId;

    @NotNull
    private final StatusData data;
    @NotNull
    private final RpcAwarePanel panel;
    @NotNull
    private final MultiButtonWidget buttons;

    /**
     * All four arguments are kept for the click path. The button is created before the panels are
     * assembled, so the widget added below already holds it, unless the current status is null; in
     * that case the panel holds an empty button widget.
     */
    WorkflowStatusButton(@NotNull StatusData.Type type, @NotNull String projectId, @NotNull String targetId, @NotNull StatusData data) {
        this.type = type;
        this.projectId = projectId;
        this.targetId = targetId;
        this.data = data;
        panel = new RpcAwarePanel();
        panel.setStylePrimaryName("cydevia-StatusButtonExtension-buttonsPanel");
        buttons = new MultiButtonWidget("cydevia-StatusButtonExtension-buttons");
        createStatusButton();
        {
            final HorizontalPanel panel2 = new HorizontalPanel();
            panel2.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
            panel2.setWidth("100%");
            panel2.add(buttons);

            panel.add(panel2);
        }
    }

    /**
     * Returning early when there is no current status leaves the widget without a button, so the
     * selection and text styling below, which address index 0, are skipped as well.
     */
    private void createStatusButton() {
        final JSEnumOption option = data.getCurrentStatus();
        if (option == null) {
            return;
        }
        final HTML textLabel = new HTML(option.getLabel());
        final String dateLabelText = JSSharedUtil.formatDateAndTime(data.getFinishedOn());
        final HTML dateLabel = new HTML(dateLabelText);
        buttons.addButtonContent(option.statusColor, createButtonContent(textLabel, dateLabel), new ClickHandler() {
            @Override
            public void onClick(final ClickEvent event) {
                // Permissions are read from data at click time, not once at construction.
                if (!data.getHasPermissions()) {
                    EasyDialog.custom().title(Localization.getString("macro.general.noWritePermission"))
                            .text(Localization.getString("macro.general.noWritePermissionText"))
                            .buttonGreen(Localization.getString("definition.ok"), null, null, true).show();
                } else {
                    switchToProperties();
                }
            }
        }, false);
        // The button just added is the only one, so index 0 selects it and targets it for both
        // label styles.
        buttons.setSelected(0);
        buttons.configureTextStyle(dateLabel, 0, true);
        buttons.configureTextStyle(textLabel, 0, true);
    }

    /**
     * Throws UnsupportedOperationException for any type other than TestRun, so a button built for
     * another type fails on its first permitted click.
     */
    private void switchToProperties() {
        if (type == StatusData.Type.TestRun) {
            switchToTestRunProperties(projectId, targetId);
        } else {
            throw new UnsupportedOperationException("Not supported for " + type);
        }
    }

    /**
     * JSNI body: each step runs in the callback of the previous one, so the properties dialog
     * opens only after the page for projectId and targetId is shown and the editor has switched to
     * rich mode.
     */
    private native void switchToTestRunProperties(@NotNull String projectId, @NotNull String targetId)
    /*-{
        $wnd.$wiki.navigation.onPage(projectId, targetId, function() {
            $wnd.$wiki.wysiwyg.switchToRichMode(function() {
                $wnd.$wiki.wysiwyg.launchEditPropertiesDialog();
            });
        });
    }-*/;

    private Widget createButtonContent(@NotNull final HTML labelText, @NotNull final HTML labelDate) {
        labelText.setStylePrimaryName("cydevia-StatusButtonExtension-buttons-labelText");
        labelDate.setStylePrimaryName("cydevia-StatusButtonExtension-buttons-dateText");
        final VerticalClickablePanel buttonContent = new VerticalClickablePanel();
        buttonContent.add(labelText);
        final String buttonText = labelText.getText();
        // Multi-word labels longer than ten characters shrink to 12px. For example, "Ready for
        // Review" (16 characters, with spaces) shrinks, while "Passed" or a single 12-letter word
        // keeps its CSS size.
        if (buttonText != null && buttonText.contains(" ") && buttonText.length() > 10) {
            labelText.getElement().getStyle().setFontSize(12, Style.Unit.PX);
        }
        buttonContent.getElement().getStyle().setProperty("tableLayout", "fixed");
        buttonContent.add(labelDate);
        buttonContent.setWidth("100%");
        buttonContent.setHeight("100%");
        // The status text sits at the bottom of a 65% cell, just above the date, which is centred
        // in the remaining space.
        buttonContent.setCellHeight(labelText, "65%");
        buttonContent.setCellVerticalAlignment(labelText, HasVerticalAlignment.ALIGN_BOTTOM);
        buttonContent.setCellHorizontalAlignment(labelText, HasHorizontalAlignment.ALIGN_CENTER);
        buttonContent.setCellVerticalAlignment(labelDate, HasVerticalAlignment.ALIGN_MIDDLE);
        buttonContent.setCellHorizontalAlignment(labelDate, HasHorizontalAlignment.ALIGN_CENTER);
        return buttonContent;
    }

    @NotNull
    Widget getVisualProxy() {
        return panel;
    }
}
