/*
 * Renders fact elements for the work item analysis and repo-statistics providers, deferring to
 * BasicElementRenderer for anything it does not handle itself. Elements with a "query" property
 * link to a work item query page. Plain-text labels show the user name or the object name for
 * persistent objects, and percentages for score values. The factory uses this renderer only after
 * register has been called.
 */
package com.cydevia.alm.qcentre.trackeranalysis;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.qcentre.factbase.IBaseElement;
import com.cydevia.qcentre.factbase.IValueFactElement;
import com.cydevia.qcentre.factbase.tools.SimpleFactBaseAggregator;
import com.cydevia.qcentre.factbase.tools.render.BasicElementRenderer;
import com.cydevia.qcentre.factbase.tools.render.ElementRendererFactory;

import java.text.NumberFormat;

public class WorkitemsFactsRenderer extends BasicElementRenderer {

	private static final String REPO_STATISTICS_PROVIDER = "repo-statistics";

	public WorkitemsFactsRenderer() {
		super();
	}

	

	@Override
	public String getURL(IBaseElement baseElement) {
		// The scope is placed directly before "workitems/", and elements without a query use the
		// inherited URL.
		String scope = SimpleFactBaseAggregator.getScope(baseElement);
		String query = (String) baseElement.getPropertyValue("query", null);
		if (query != null) {
			return "/cydevia/#/" + scope + "workitems/?query=" + query + "&personal=all&resolution=all";
		}
		return super.getURL(baseElement);
	}



	@Override
	public String getPlainTextContentLabel(IBaseElement baseElement) {
		if (baseElement instanceof IValueFactElement) {
			IValueFactElement valueFactElement = (IValueFactElement) baseElement;
			if (valueFactElement.getValue() != null) {
				Object value = valueFactElement.getValue();
				// Users are checked before the general IPObject case, so they show their name;
				// unresolvable users fall back to their object name.
				if (value instanceof IUser) {
					IUser pObject = (IUser) value;
					if (pObject.isUnresolvable()) {
						return pObject.getLocalId().getObjectName();
					}
					return pObject.getName();
				} else if (value instanceof IPObject) {
					IPObject pObject = (IPObject) value;
					return pObject.getLocalId().getObjectName();
				} else if (baseElement.getType().endsWith("-SCORE")) {
					if (value instanceof Number) {
						NumberFormat numberFormat = NumberFormat.getPercentInstance();
						numberFormat.setMaximumFractionDigits(2);
						return numberFormat.format(value);
					}
				}
			}
		}
		return super.getPlainTextContentLabel(baseElement);
	}

	
	/**
	 * Registers a separate instance for each of the two provider keys, each prefixed with "@".
	 */
	public static void register() {
		ElementRendererFactory.registerRenderer("@" + IWorkItemsAnalysisConstants.PROVIDER, new WorkitemsFactsRenderer());
		ElementRendererFactory.registerRenderer("@" + REPO_STATISTICS_PROVIDER, new WorkitemsFactsRenderer());		
	}

}
