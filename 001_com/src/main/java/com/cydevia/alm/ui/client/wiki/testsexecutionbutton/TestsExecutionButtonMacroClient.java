/*
 * Renders a wiki macro as a link button whose settings come from the macro's hidden input
 * parameters. createPanel reads those parameters first, so the fields used for the link and the
 * click handler are filled before the button is built. A click does one of two things. If the
 * button is enabled, it records the test run in UI customization data and then navigates to the
 * stored URL. If it is disabled, it shows a permissions dialog.
 */
package com.cydevia.alm.ui.client.wiki.testsexecutionbutton;

import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Panel;
import com.cydevia.alm.ui.client.widgets.EasyDialog;
import com.cydevia.alm.ui.client.widgets.base.LinkButton;
import com.cydevia.alm.ui.client.wiki.AbstractMacroClient;
import com.cydevia.alm.ui.shared.customization.CustomizationValueString;
import com.cydevia.portal.js.UICustomizationManager;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class TestsExecutionButtonMacroClient extends AbstractMacroClient {

    /**
     * Filled from the url, testrun and overview parameters; each may be null when its parameter is
     * absent.
     */
    private String serverUrl;
    private String serverTestrun;
    private String serverOverview;
    private Boolean buttonEnabled;

    public TestsExecutionButtonMacroClient(@NotNull Element elementToReplace) {
        super(elementToReplace);
    }

    @Override
    @NotNull
    protected Panel createPanel() {
        setParameters();
        return new LinkButton(getLabel(), serverOverview, getClickHandler()).create();
    }

    @NotNull
    private static String getLabel() {
        return Localization.getString("macro.tests-execution-button.label");
    }

    @NotNull
    private ClickHandler getClickHandler() {
        return new ClickHandler() {
            @Override
            public void onClick(@NotNull ClickEvent clickEvent) {
                if (buttonEnabled) {
                    // The test run value is written with setDataImmediately before navigate is
                    // called, so the write is issued before the page is left.
                    UICustomizationManager.setDataImmediately(
                            "currentTestRun", new CustomizationValueString(serverTestrun), null);
                    LinkButton.navigate(serverUrl);
                } else {
                    EasyDialog.custom().title(Localization.getString("macro.tests-execution-button.TestRunExePermissionsLabel"))
                            .text(Localization.getString("macro.tests-execution-button.TestRunExePermissionsText"))
                            .buttonGreen(Localization.getString("definition.ok"), null, null, true).show();
                }
            }
        };
    }

    private void setParameters() {
        final Map<String, String> parameters = getHiddenInputParameters();
        serverUrl = parameters.get("url");
        serverTestrun = parameters.get("testrun");
        serverOverview = parameters.get("overview");
        // A missing value, or any value other than "true" (ignoring case), gives false, so the
        // button then only shows the permissions dialog.
        buttonEnabled = Boolean.parseBoolean(parameters.get("buttonEnabled"));
    }
}
