/*
 * Renders a work-items board macro by sending a macro context and the hidden input parameters to
 * the planning RPC service and showing the returned HTML. Until the reply arrives, the panel
 * displays the parameter map as plain text.
 */
package com.cydevia.alm.ui.client.wiki.plans;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Panel;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.client.widgets.RpcAwarePanel;
import com.cydevia.alm.ui.client.wiki.AbstractMacroClient;
import com.cydevia.alm.ui.shared.wiki.plans.PlanningMacroService;
import com.cydevia.alm.ui.shared.wiki.plans.PlanningMacroServiceAsync;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class WorkItemsBoardMacroClient extends AbstractMacroClient {

	private final PlanningMacroServiceAsync plansService = CydeviaRPCRB.setTo(GWT.<PlanningMacroService> create(PlanningMacroService.class));

	@NotNull
	private final Map<String, String> parameters = getHiddenInputParameters();

	public WorkItemsBoardMacroClient(@NotNull Element element) {
		super(element);
	}

	@Override
	@NotNull
	protected Panel createPanel() {

		final RpcAwarePanel mainPanel = new RpcAwarePanel();
		renderPlansData(mainPanel);

		return mainPanel;
	}

	private void renderPlansData(@NotNull final RpcAwarePanel mainPanel) {

		// The context is built from the same parameter map that is sent alongside it as the second
		// argument.
		plansService.searchWorkitemsBoardMacroData(createMacroContext(parameters), parameters, new RPCWidgetCallback<String>(null, mainPanel, false) {

			@Override
			public void callback(String result) {
				mainPanel.setWidget(new HTML(result));
			}
		});
		
		// This runs right after the request is sent, so the map's toString text is shown first.
		// When the asynchronous callback fires later, setWidget replaces it with the server's
		// HTML.
		final HTML parametersText = new HTML();
		parametersText.setText(parameters.toString());
		mainPanel.setWidget(parametersText);
	}
}
