/*
 * Renders a wiki macro as a link button with a localized label. The overview text and the target
 * URL come from hidden child elements of the macro element, with ids "overview" and "url". Each
 * lookup removes its element from the DOM after reading its "value" attribute, so those carriers
 * do not show up in the page.
 */
package com.cydevia.alm.ui.client.wiki.planintablebutton;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.ui.Panel;
import com.cydevia.alm.ui.client.CydeviaGWTUtil;
import com.cydevia.alm.ui.client.widgets.base.LinkButton;
import com.cydevia.alm.ui.client.wiki.AbstractMacroClient;
import com.cydevia.reina.web.shared.localization.Localization;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlanInTableButtonMacroClient extends AbstractMacroClient {
	
	public PlanInTableButtonMacroClient(Element element) {
		super(element);
	}

	@Override
	@NotNull
	protected Panel createPanel() {
		// Java evaluates the arguments left to right, so the label is fetched first, then the
		// overview, then the URL. Either of the last two may be null when its hidden element is
		// absent.
		return new LinkButton(getLabel(), getOverview(), getUrl()).create();
	}

	@NotNull
	private static String getLabel() {
		return Localization.getString("macro.plan-open-in-table.label");
	}
	
	@Nullable
	private String getOverview() {
		
		// Searches the whole subtree for an element node whose id is exactly "overview". Text and
		// other non-element nodes are rejected before Element.as is applied.
		final Node node = CydeviaGWTUtil.findChildDeep(element, new CydeviaGWTUtil.IDOMSelector() {
			@Override
			public boolean matches(Node node) {
				if (node.getNodeType() != Node.ELEMENT_NODE) {
					return false;
				}
				
				if (!"overview".equals(Element.as(node).getId())) {
					return false;
				}
				
				return true;
			}			
		});

		if (node == null) {
			return null;
		}
			
		// The node is detached before it is read. A second call searching the same subtree would
		// no longer find it and would return null.
		node.removeFromParent();
		
		return Element.as(node).getAttribute("value");
	}
	
	@Nullable
	private String getUrl() {
		
		final Node node = CydeviaGWTUtil.findChildDeep(element, new CydeviaGWTUtil.IDOMSelector() {
			@Override
			public boolean matches(Node node) {
				if (node.getNodeType() != Node.ELEMENT_NODE) {
					return false;
				}
				
				if (!"url".equals(Element.as(node).getId())) {
					return false;
				}
				
				return true;
			}			
		});

		// Null when no element with id "url" exists under the macro element.
		if (node == null) {
			return null;
		}
			
		node.removeFromParent();
		
		return Element.as(node).getAttribute("value");
	}

}
