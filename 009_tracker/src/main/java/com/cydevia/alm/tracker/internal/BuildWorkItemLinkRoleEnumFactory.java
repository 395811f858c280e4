package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.internal.buildreports.BuildWorkItemReportsConfig;
import com.cydevia.alm.tracker.internal.model.LinkRoleOpt;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.platform.persistence.IEnumFactory;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.spi.AbstractEnumeration;
import com.cydevia.platform.persistence.spi.EnumOption;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * The enumeration factory for work items link roles that are allowed to use in Build Work Items Report actions.
 */
public class BuildWorkItemLinkRoleEnumFactory implements IEnumFactory {

	/**
	 * The implementation fo the enumeration to use.
	 */
	public static class BuildWorkItemLinkRoleEnumeration extends AbstractEnumeration {
		/**
		 * Keyed by link role so duplicate roles across report configs yield one option; the first
		 * declaration wins.
		 */
		private final LinkedHashMap optionsMap = new LinkedHashMap();
		private final List options = new LinkedList();
		private IEnumOption defaultOption = null;
		
		/**
		 * Constructor.
		 */
		public BuildWorkItemLinkRoleEnumeration(IRepositoryConfigService rcs, String enumId, IContextId contextId) {
			// With no config the enumeration is empty and the default option stays null.
			super(enumId);
			final BuildWorkItemReportsConfig cfg = BuildWorkItemReportsConfig.getConfiguration(contextId, rcs);
			if (cfg != null) {
				// Wee need to collect options on base of config.
				final List reportCfgs = cfg.getReportConfigurations();
				int idx = 0;
				for (final Iterator iter = reportCfgs.iterator(); iter.hasNext();) {
					final BuildWorkItemReportsConfig.BuildWorkItemReportConfig reportCfg = (BuildWorkItemReportsConfig.BuildWorkItemReportConfig)iter.next();
					if (!optionsMap.containsKey(reportCfg.getLinkRole())) {
						// Build the link role option.
						final boolean isDefault = idx == 0; // The first option should be the default one.
						final ILinkRoleOpt option = new LinkRoleOpt(new EnumOption(enumId, reportCfg.getLinkRole(), reportCfg.getTitle(), idx, isDefault));
						optionsMap.put(reportCfg.getLinkRole(), option); // We take in account only unique link roles.
						options.add(option); // We keep the list in the order they are declared in build configs.
						if (isDefault) {
							defaultOption = option; // Keep default link role option for quick access.
						}
						idx++;
					}
				}
			}
		}
		

		protected IEnumOption createTypedWrapper(IEnumOption option) {
			return new LinkRoleOpt(option);
		}

		
		protected Collection getAllSortedOptions() {

			// We already have options in the order declared in the build config.
			return optionsMap.values();
		}

		
		protected List getAvailableOptions(String controlValue) {
			// Every option can be chosen.
			return options;
		}


		/**
		 * Ignores controlValue; returns null when no config exists.
		 */
		public IEnumOption getDefaultOption(String controlValue) {
			return defaultOption;
		}
	}

	// Injected service.
	private final IRepositoryConfigService rcs;
	
	/**
	 * Constructor.
	 */
	public BuildWorkItemLinkRoleEnumFactory(IRepositoryConfigService rcs) {
		this.rcs = rcs;
	}

	
	public IEnumeration getEnumeration(final String enumId, final IContextId contextId) {
		return new BuildWorkItemLinkRoleEnumeration(rcs, enumId, contextId);
	}

}
