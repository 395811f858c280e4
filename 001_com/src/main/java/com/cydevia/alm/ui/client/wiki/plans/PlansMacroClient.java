/*
 * Renders a planning macro by sending its hidden input parameters to the planning RPC service and
 * showing the HTML string the server returns. createPanel returns an empty panel at once, and the
 * asynchronous callback fills it later.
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

public class PlansMacroClient extends AbstractMacroClient {

	private final PlanningMacroServiceAsync plansService = CydeviaRPCRB.setTo(GWT.<PlanningMacroService> create(PlanningMacroService.class));

	@NotNull
	private final Map<String, String> parameters = getHiddenInputParameters();

	public PlansMacroClient(@NotNull Element element) {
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

		// The call is asynchronous, so the panel is still empty when createPanel returns. The
		// result string is inserted as HTML markup, not as plain text.
		plansService.searchPlansMacroData(parameters, new RPCWidgetCallback<String>(null, mainPanel, false) {

			@Override
			public void callback(String result) {
				mainPanel.setWidget(new HTML(result));
			}
		});
	}
}
