/*
 * Renders a wiki macro as a single coloured button that either opens a create-test-run dialog on
 * the host page or shows a permissions notice. createPanel first loads the macro's hidden input
 * parameters into fields, then builds the panel and the button, whose click handler reads those
 * fields later. The label, the enabled flag, the project and the query all come from those
 * parameters. Keyboard shortcuts of the top-level window are turned off when the object is
 * constructed.
 */
package com.cydevia.alm.ui.client.wiki.createtestrunbutton;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.ui.client.widgets.EasyDialog;
import com.cydevia.alm.ui.client.widgets.MultiButtonWidget;
import com.cydevia.alm.ui.client.widgets.RpcAwarePanel;
import com.cydevia.alm.ui.client.widgets.basic.VerticalClickablePanel;
import com.cydevia.alm.ui.client.wiki.AbstractMacroClient;
import com.cydevia.portal.shared.wiki.WikiMacro;
import com.cydevia.reina.web.js.widgets.JWindow;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class CreateTestRunButtonMacroClient extends AbstractMacroClient {

    private final WikiMacro macro;

    private String serverUrl;

    /**
     * Boxed, but always set from Boolean.parseBoolean in setParameters, so it is non-null once
     * createPanel has run; a missing "buttonEnabled" parameter parses to false.
     */
    private Boolean buttonEnabled;

    private String label;

    private String projectId;

    private String templateQuery;

    private JWindow topWin = JWindow.getTopLevelWindow();

    private RpcAwarePanel mainPanel;

    public CreateTestRunButtonMacroClient(Element element, WikiMacro macro) {
        super(element);
        this.macro = macro;
        // The flag is set on the top-level window, not only on this macro's frame, so shortcuts
        // stay off for the whole page from construction onward.
        topWin.disableKeyboardShortcuts = true;

    }

    /**
     * Must run before addButton, because createButtonContent reads label and the click handler
     * reads buttonEnabled, projectId and templateQuery. Each get returns null for a parameter that
     * is absent.
     */
    private void setParameters() {
        Map<String, String> parameters = this.getHiddenInputParameters();
        this.serverUrl = parameters.get("url");
        this.buttonEnabled = Boolean.parseBoolean(parameters.get("buttonEnabled"));
        this.label = parameters.get("label");
        this.projectId = parameters.get("project");
        this.templateQuery = parameters.get("query");
    }

    @Override
    @NotNull
    protected Panel createPanel() {

        // Called first so every field the button depends on is filled before the button is built.
        setParameters();

        mainPanel = new RpcAwarePanel();

        HorizontalPanel macroPanel = new HorizontalPanel();

        mainPanel.add(macroPanel);
        macroPanel.setStylePrimaryName("cydevia-TestsExecutionButton-buttonPanel");
        macroPanel.setHorizontalAlignment(HorizontalPanel.ALIGN_CENTER);

        MultiButtonWidget button = new MultiButtonWidget("cydevia-MultiButton-default-buttons");
        button.addStyleName("cydevia-TestsExecutionButton-button");
        addButton(button);
        macroPanel.add(button);

        return mainPanel;
    }

    /**
     * JSNI bridge: $wnd is the host window, so a global function named openCreateTestRunDialog
     * must exist on the page when the button is clicked.
     */
    private final native void openCreateDialog(String projectId, String templateQuery) /*-{ 
		$wnd.openCreateTestRunDialog(projectId, templateQuery);
    }-*/;

    private void addButton(MultiButtonWidget button) {
        button.addButtonContent("#9AE038", createButtonContent(), new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                // When the flag is false, only a dialog with a single OK button is shown and
                // nothing is created.
                if (buttonEnabled) {
                    openCreateDialog(projectId, templateQuery);
                } else {
                    EasyDialog.custom().title(Localization.getString("macro.create-testrun-button.PermissionsLabel"))
                            .text(Localization.getString("macro.create-testrun-button.PermissionsText"))
                            .buttonGreen(Localization.getString("definition.ok"), null, null, true).show();
                }
            }
        }, true);
        // Index 0 is the only content added above, so the button starts out shown as unselected.
        button.setUnselected(0);
    }

    private Widget createButtonContent() {
        final HTML labelText = new HTML();
        labelText.setText(label);
        labelText.setStylePrimaryName("cydevia-CreateTestRunButton-labelText");
        // Long labels get a smaller font. For example, a 16-character label is set to 20px, while
        // a 15-character label keeps the style's size.
        if (label.length() > 15) {
            labelText.getElement().getStyle().setFontSize(20, Style.Unit.PX);
        }

        final VerticalClickablePanel buttonContent = new VerticalClickablePanel();
        buttonContent.add(labelText);
        // A fixed table layout together with break-word lets a long label wrap inside the cell
        // instead of widening the button.
        buttonContent.getElement().getStyle().setProperty("tableLayout", "fixed");
        buttonContent.setWidth("100%");
        buttonContent.setHeight("100%");
        buttonContent.getElement().getStyle().setProperty("wordWrap", "break-word");
        buttonContent.setCellVerticalAlignment(labelText, HasVerticalAlignment.ALIGN_MIDDLE);
        buttonContent.setCellHorizontalAlignment(labelText, HasHorizontalAlignment.ALIGN_CENTER);
        return buttonContent;
    }

}
