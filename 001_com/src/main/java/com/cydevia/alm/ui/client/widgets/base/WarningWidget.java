/*
 * Shows a centered warning banner with an icon, a message and an action line, and controls whether
 * a container supplied by the caller is visible. updateState reads the workbench init data. The
 * message joins a history-creator notice, when that is running, with any license expiration
 * warning, and the action line shows the license purchase info. When the history creator is not
 * running and there is no expiration warning, the container is hidden and nothing else changes.
 */
package com.cydevia.alm.ui.client.widgets.base;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.cydevia.portal.internal.shared.navigation.InitData;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;

import org.jetbrains.annotations.NotNull;

public class WarningWidget extends Composite
{

    private Panel visibilityContainer;
    private VerticalPanel container;
    private HTML messageHtml;
    private HTML actionHtml;

    public WarningWidget(Panel visibilityContainer)
    {
        this.visibilityContainer = visibilityContainer;
        container = new VerticalPanel();
        container.setWidth("100%");
        container.setStylePrimaryName("cydevia-Warning");
        container.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
        // The children are created before updateState, which writes into messageHtml and
        // actionHtml.
        addIcon();
        addMessage();
        addAction();
        updateState();
        initWidget(container);
    }

    public void updateState()
    {
        InitData initData = Workbench.getInstance().getInitData();
        // The running flag is a static field of InitData, while the license strings come from the
        // workbench's instance.
        boolean isDBHistoryRunning = InitData.dbHistoryRunning;
        if (initData.licenseExpirationWarningHtml == null && !isDBHistoryRunning) {
            visibilityContainer.setVisible(false);
            return;
        }

        String message = "";
        if (isDBHistoryRunning) {
            message = getHistoryCreatorRunningHtml();
        }
        if (initData.licenseExpirationWarningHtml != null) {
            // The separator is added only after non-blank text, so a license warning alone carries
            // no leading break. With both parts the result is the history HTML, then "<br/>", then
            // the license HTML.
            if (message.trim().length() > 0) {
                message += "<br/>";
            }
            message += initData.licenseExpirationWarningHtml;
        }
        
        messageHtml.setHTML(message);
        // Action visibility depends only on the purchase info, whichever message parts are shown.
        if (initData.licensePurchaseInfoHtml != null) {
            actionHtml.setVisible(true);
            actionHtml.setHTML(initData.licensePurchaseInfoHtml);
        } else {
            actionHtml.setVisible(false);
        }

        visibilityContainer.setVisible(true);
    }

	@NotNull
	private static String getHistoryCreatorRunningHtml() {
		// The localized texts are escaped before they are placed into markup; the help link opens
		// the history creator help page in a new window.
		final String label = HTMLBuilder.escapeForAttribute2(Localization.getString("navigation.historyCreatorIsRunning"));
		final String helpLabel = HTMLBuilder.escapeForAttribute2(Localization.getString("navigation.historyCreatorIsRunningHelp"));
		final String helpLink = "<a href=\"/cydevia/help/index.jsp?tab=links&contextId=com.cydevia.xray.web.historyCreatorIsRunningHelp\" target=\"_blank\">" + helpLabel + "</a>";
		
		return "<span>" + label + "</span><span class=\"action\"> " + helpLink + "</span>";
	}

    private void addMessage()
    {
        messageHtml = new HTML();
        messageHtml.setStyleName("message");
        container.add(messageHtml);
    }

    private void addAction()
    {
        actionHtml = new HTML();
        actionHtml.setStyleName("action");
        container.add(actionHtml);
    }

    private void addIcon()
    {
        Image image = new Image("/cydevia/ria/images/portal/warning.png");
        container.add(image);
    }

}
