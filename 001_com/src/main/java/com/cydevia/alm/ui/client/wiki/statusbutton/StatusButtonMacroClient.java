/*
 * Entry point of the status-button macro. It reads the target and project ids from the macro's
 * named parameters, using parameter names supplied by the status type. It then fetches the status
 * data asynchronously, and depending on whether the data has workflow enabled, adds either a
 * workflow-driven status button or a plain StatusButton to the panel it returned earlier.
 */
package com.cydevia.alm.ui.client.wiki.statusbutton;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.client.widgets.RpcAwarePanel;
import com.cydevia.alm.ui.client.wiki.AbstractMacroClient;
import com.cydevia.alm.ui.shared.wiki.status.StatusData;
import com.cydevia.alm.ui.shared.wiki.status.StatusDataService;
import com.cydevia.alm.ui.shared.wiki.status.StatusDataServiceAsync;
import com.cydevia.portal.shared.wiki.WikiMacro;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class StatusButtonMacroClient extends AbstractMacroClient {

	private final StatusDataServiceAsync statusService = CydeviaRPCRB.setTo(GWT.<StatusDataService> create(StatusDataService.class));

	@NotNull
	private final StatusData.Type type;

	private final String targetId;

	private final String projectId;

	public StatusButtonMacroClient(@NotNull Element element, @NotNull WikiMacro macro, @NotNull StatusData.Type type) {
		super(element);

		this.type = type;
		// Each StatusData.Type names its own parameters, so the same macro client reads different
		// keys for test runs and for plans. Either id is null if its key is absent.
		Map<String, String> parameters = macro.parseParametersAsNamed();
		targetId = parameters.get(type.targetIdParameterName);
		projectId = parameters.get(type.projectIdParameterName);
	}

	@Override
	@NotNull
	protected Panel createPanel() {
		final RpcAwarePanel mainPanel = new RpcAwarePanel();

		// The panel is returned empty, and the chosen button widget is added to it when the reply
		// arrives.
		statusService.getStatusData(type, targetId, projectId, new RPCWidgetCallback<StatusData>(null, mainPanel, false) {
			@Override
			public void callback(StatusData result) {
				Widget statusButtonWidget;
				// Both variants receive the same type, ids and data, and only their visual proxy
				// is placed in the panel.
				if (result.isWorkflowEnabled()) {
					statusButtonWidget = new WorkflowStatusButton(type, projectId, targetId, result).getVisualProxy();
				} else {
					statusButtonWidget = new StatusButton(type, projectId, targetId, result).getVisualProxy();
				}
				mainPanel.add(statusButtonWidget);
			}
		});

		return mainPanel;
	}
}
