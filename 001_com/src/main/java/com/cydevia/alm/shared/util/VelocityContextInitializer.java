/*
 * Builds the Velocity context used to render templates for a read-only transaction. create fills
 * it in a fixed order: the transaction and its user data first, then the generic Velocity tools,
 * then the platform services, then entries contributed by the rich page provider. Because each
 * step calls put, a contributed entry can replace an earlier one with the same key. Services and
 * contributed entries are added only when the transaction is a ReadOnlyTransactionImpl. escape and
 * unEscape rewrite '$' and '#' as references to the EscapeTool stored under the esc key.
 */
package com.cydevia.alm.shared.util;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.server.api.transaction.ReadOnlyTransactionImpl;
import com.cydevia.alm.shared.api.model.rp.internal.RichPageVelocityContextProvider;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.velocity.ObjectFactory;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.platform.IPlatformService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.portal.internal.server.navigation.TestManagementServiceAccessor;

import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.tools.generic.AlternatorTool;
import org.apache.velocity.tools.generic.DateTool;
import org.apache.velocity.tools.generic.EscapeTool;
import org.apache.velocity.tools.generic.IteratorTool;
import org.apache.velocity.tools.generic.ListTool;
import org.apache.velocity.tools.generic.MathTool;
import org.apache.velocity.tools.generic.NumberTool;
import org.apache.velocity.tools.generic.SortTool;
import org.jetbrains.annotations.NotNull;

public final class VelocityContextInitializer {

	@GwtIncompatible
	private static final Logger logger = Logger.getLogger(VelocityContextInitializer.class);
	/**
	 * Key of the EscapeTool; escape and unEscape build their references from this same key, so the
	 * two must stay in step.
	 */
	private static final String esc = "esc";
	
	@NotNull
	private final ReadOnlyTransaction transaction;

	public VelocityContextInitializer(@NotNull ReadOnlyTransaction transaction) {
		this.transaction = transaction;
	}
	
	@NotNull
	@GwtIncompatible
	public VelocityContext create() {
		VelocityContext context = new VelocityContext();
		addStandardObjects(context);
		addVelocityTools(context);
		addCydeviaServices(context);
		addContributedInstancesAndServices(context);
		return context;
	}
	
	@GwtIncompatible
	private void addContributedInstancesAndServices(@NotNull VelocityContext context) {
		if (transaction instanceof ReadOnlyTransactionImpl) {
			RichPageVelocityContextProvider pagesVelocityContext = (RichPageVelocityContextProvider)PlatformContext.getPlatform().lookupService(RichPageVelocityContextProvider.class);
			// Any exception while copying the contributed map is logged and swallowed. Entries
			// already copied stay in the context and rendering goes on.
			try {
				for (Map.Entry<String, Object> entry : pagesVelocityContext.getRichPageVelocityContextMap().entrySet()) {
					context.put(entry.getKey(), entry.getValue());
				}
			} catch (Exception e) {
				logger.error("Unable to fill pages velocity context: " + e.getLocalizedMessage(), e);
			}
		}
	}
	
	@GwtIncompatible
	private void addStandardObjects(@NotNull VelocityContext context) {
		context.put("transaction", transaction);
		context.put("localization", transaction.context().localization());
		context.put("me", transaction.context().currentUserId());
	}

	@GwtIncompatible
	private void addCydeviaServices(@NotNull VelocityContext context) {
		if (transaction instanceof ReadOnlyTransactionImpl) {
			context.put("trackerService", PlatformContext.getPlatform().lookupService(ITrackerService.class));
			context.put("projectService", PlatformContext.getPlatform().lookupService(IProjectService.class));
			context.put("securityService", PlatformContext.getPlatform().lookupService(ISecurityService.class));
			context.put("platformService", PlatformContext.getPlatform().lookupService(IPlatformService.class));
			// Unlike the services above, the test management service comes from a newly created
			// accessor rather than a platform lookup.
			context.put("testManagementService", new TestManagementServiceAccessor().getTestingService());
		}
	}
	
	@GwtIncompatible
	private void addVelocityTools(@NotNull VelocityContext context) {
		context.put("date", new DateTool());
		context.put("math", new MathTool());
		context.put("number", new NumberTool());
		context.put(esc, new EscapeTool());
		context.put("alternator", new AlternatorTool());
		context.put("lists", new ListTool());
		context.put("sorter", new SortTool());
		context.put("mill", new IteratorTool());
		context.put("objectFactory", new ObjectFactory());
	}
	
	@NotNull
	public static String escape(@NotNull String value) {
		// '$' is replaced before '#', because the '#' replacement adds a '$' that would otherwise
		// be escaped again. For example, "a$b#c" becomes "a${esc.d}b${esc.h}c", which the
		// EscapeTool renders back as '$' and '#'.
		return value.replace("$", "${" + esc + ".d}").replace("#", "${" + esc + ".h}");
	}
	
	@NotNull
	public static String unEscape(@NotNull String value) {
		// Reverses escape by turning each reference back into its literal character.
		return value.replace("${" + esc + ".d}", "$").replace("${" + esc + ".h}", "#");
	}
	
}
