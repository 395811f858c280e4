/*
 * Wires the UI server into the tracker at startup. The constructor looks up the tracker service
 * from the platform, registers module page layouters under five names, and installs a
 * RenderingProviderImpl as the global rendering provider. A static helper parses rich-text HTML
 * and collects the test parameter names it uses; RenderingProviderImpl delegates to it.
 */
package com.cydevia.alm.ui.server;

import com.cydevia.alm.server.rt.ServerRichTextUtils;
import com.cydevia.alm.shared.html.ModelTreeTraversal;
import com.cydevia.alm.shared.rt.nodes.RichTextNode;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextFragment;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextTestParameter;
import com.cydevia.alm.tracker.IModuleManager;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.RenderingProvider;
import com.cydevia.alm.ui.server.tracker.ModulePageLayouterParagraph;
import com.cydevia.alm.ui.server.tracker.ModulePageLayouterSection;
import com.cydevia.alm.ui.server.tracker.ModulePageLayouterTitleDescTS;
import com.cydevia.alm.ui.server.tracker.ModulePageLayouterTitleTS;
import com.cydevia.platform.core.PlatformContext;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Registers the module page layouters and the rendering provider.
 *
 */
public class ServerStartup {
	/**
	 * Registers the module page layouters and installs the rendering provider.
	 */
	public ServerStartup() {
		ITrackerService trackerService = PlatformContext.getPlatform().lookupService(ITrackerService.class);
        IModuleManager moduleManager = trackerService.getModuleManager();
        ModulePageLayouterParagraph pageLayouterParagraph = new ModulePageLayouterParagraph();
        ModulePageLayouterSection pageLayouterSection = new ModulePageLayouterSection();
        ModulePageLayouterTitleTS pageLayouterTitleTS = new ModulePageLayouterTitleTS();
        ModulePageLayouterTitleDescTS pageLayouterTitleDescTS = new ModulePageLayouterTitleDescTS();
        // "default" and "paragraph" share one layouter instance, so five names map to four
        // layouters.
        moduleManager.registerModulePageLayouter("default", pageLayouterParagraph);
        moduleManager.registerModulePageLayouter("paragraph", pageLayouterParagraph);
        moduleManager.registerModulePageLayouter("section", pageLayouterSection);
        moduleManager.registerModulePageLayouter("titleTestSteps", pageLayouterTitleTS);
        moduleManager.registerModulePageLayouter("titleDescTestSteps", pageLayouterTitleDescTS);

		// The provider is installed after the layouters and receives the same tracker service.
		RenderingProvider.setInstance(new RenderingProviderImpl(trackerService));
	}

	/*
	 * Reads all test parameters names use in description html.
	 */
	@NotNull
	public static Set<String> getTestParameterNames(@NotNull final String html) {
		RichTextFragment fragment = ServerRichTextUtils.parseHtmlToRichTextFragment(html);
		// A LinkedHashSet drops repeated names and keeps first-seen order: parameters "a", "b",
		// "a" in the HTML give [a, b].
		final Set<String> usedParameters = new LinkedHashSet<String>();
		fragment.accept(new ModelTreeTraversal.ModelVisitor<RichTextNode>() {

			@Override
			public boolean visit(@NotNull RichTextNode node) {
				if (node instanceof RichTextTestParameter) {
					RichTextTestParameter testParameterNode = (RichTextTestParameter) node;
					String testParameterName = testParameterNode.getParameterName();
					// Parameter nodes without a name are skipped.
					if (testParameterName != null) {
						usedParameters.add(testParameterName);
					}
				}
				return false;
			}

			@Override
			public boolean shouldGoDeep(@NotNull RichTextNode node) {
				return true;
			}
		});
		// The result is read-only, so callers can't add to it.
		return Collections.unmodifiableSet(usedParameters);
	}
}
