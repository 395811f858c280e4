package com.cydevia.alm.builder.spi;

import com.cydevia.alm.builder.IMasterBuildJobUnit;
import com.cydevia.alm.builder.model.IBuild;
import com.cydevia.platform.jobs.ILogger;

import java.util.Collection;
import java.util.Set;

/**
 * Build extender is responsible for performing additional actions on
 * or with built artifacts. The extenders are registered using configuration file
 * (path META-INF/cydevia/builder.xml).
 * The configuration file should have "extender" element with "service" child.
 * Example:
 * <code>
 * <pre>
 * &lt;builder&gt;
 *    &lt;extender&gt;
 *       &lt;hooks&gt;BUILD&lt;/hooks&gt;
 *       &lt;service&gt;org.module.TestExtender1&lt;/service&gt;
 *    &lt;/extender&gt;
 *    &lt;extender&gt;
 *       &lt;hooks&gt;CALCULATION, FINISHED&lt;/hooks&gt;
 *       &lt;service&gt;org.module.TestExtender2&lt;/service&gt;
 *    &lt;/extender&gt;
 * &lt;/builder&gt;
 * </pre>
 * </code>
 * The hooks element specifies supported hooks.
 */
public interface IBuildExtender {

	/**
	 * Performs actions on artifacts being built.
	 */
	void execute(IExtenderContext ctx);

	/**
	 * Called after execute for follow-up work.
	 */
	void postExecute(IExtenderContext ctx);

	/**
	 * Context passed to the extender's execute method.
	 */
	public interface IExtenderContext {

		IMasterBuildJobUnit getBuildJob();

		/**
		 * The hooks for which this call happens.
		 */
		Set getHooks();

		IBuild getBuild();

		Collection getBuildArtifacts();

		IContextualBuildArtifactRepository getContextualBuildArtifactRepository();

		ILogger getLogger();

	}

}
