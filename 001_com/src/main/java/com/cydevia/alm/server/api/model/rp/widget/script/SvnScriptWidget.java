/*
 * Turns a repository folder into a rich page widget whose behaviour comes from the files in that
 * folder. widget.properties supplies the label, the tags and the inline flag, and Velocity
 * templates produce the parameter definitions, the dependency handling, the details, the
 * description and the rendered HTML. File contents are read through getInputStream as the system
 * user on the "default" repository connection. The folder listing, the properties and the folder
 * revision are each loaded once and kept on the instance. Failures that are not thrown become
 * warning HTML appended to errorsHtml, while render.vm gets a "resources" object whose
 * scriptedChart(...) evaluates a file under resources/ and hands the output to a Highcharts
 * builder as its options.
 */
package com.cydevia.alm.server.api.model.rp.widget.script;

import com.cydevia.alm.server.api.model.rp.widget.AbstractChartWidgetWithDimensionRenderer;
import com.cydevia.alm.server.api.model.rp.widget.WidgetResourcesServlet;
import com.cydevia.alm.server.api.model.rp.widget.impl.RichPageRenderingContextImpl;
import com.cydevia.alm.server.api.model.rp.widget.impl.RichPageWidgetContextImpl;
import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.model.rp.parameter.ParameterFactory;
import com.cydevia.alm.shared.api.model.rp.parameter.RichPageParameter;
import com.cydevia.alm.shared.api.model.rp.widget.RepositoryWidgetResources;
import com.cydevia.alm.shared.api.model.rp.widget.RepositoryWidgetScriptedChart;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidget;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetCommonContext;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetContext;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetDependenciesContext;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetRenderingContext;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.charts.highcharts.CustomHighchartBuilder;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.rpe.MessageLevel;
import com.cydevia.alm.shared.rpe.RpeMessageRenderer;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.util.VelocityContextInitializer;
import com.cydevia.alm.ui.server.VelocityFactory;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.platform.service.repository.RepositoryException;
import com.cydevia.platform.service.repository.ResourceException;
import com.cydevia.subterra.base.location.ILocation;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.security.PrivilegedAction;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SvnScriptWidget extends RichPageWidget {

	/**
	 * Renders one scripted chart file; as an inner class it uses the enclosing widget's
	 * rootLocation, errorsHtml and template helpers, so its errors accumulate on that same widget
	 * instance.
	 */
	class RepositoryResourceChartRenderer extends AbstractChartWidgetWithDimensionRenderer {
		
		/**
		 * Name relative to the resources/ folder; a name containing a slash is rejected by
		 * getResourceStream when rendering.
		 */
		@NotNull
		private final String fileName;

		public RepositoryResourceChartRenderer(@NotNull RichPageWidgetCommonContext widgetContext, @NotNull String fileName, @Nullable String width, @Nullable String height) {
			// Width and height are passed to super as empty strings; the real sizes come from the
			// readWidth and readHeight calls below.
			super(widgetContext, "", ""); // NOSONAR
			this.fileName = fileName;
			//read width/height
			if (readWidth(width)) {
				return;
			}
			
			if (readHeight(height)) {
				return;
			}
			
			// A width read with a length of 0 or less gets a localized invalid-width warning that
			// quotes the raw text, and the constructor returns without checking the height.
			if (widthDefinedByUser != null && widthDefinedByUser.getLength() != null) {
				if (ObjectUtils.notNull(ObjectUtils.notNull(widthDefinedByUser).getLength()) <= 0) {
					reportWarning(widgetContext.localization().getString("richpages.widget.svnScriptWidget.scriptedChart.invalidWidth", String.valueOf(width)));
					return;
				}
			}
			
			// Same rule for height: a value of 0 or less gets the invalid-height warning.
			if (heightDefinedByUser != null) {
				if (heightDefinedByUser <= 0) {
					reportWarning(widgetContext.localization().getString("richpages.widget.svnScriptWidget.scriptedChart.invalidHeight", String.valueOf(height)));
					return;
				}
			}
		}
			
		@Override
		@NotNull
		public String render() {
			// Any warning recorded in the constructor means the file is never read, and
			// super.render() produces the output.
			if (hasWarning()) {
				return super.render();
			}
			// getResourceStream builds and checks the path: "chart.json" becomes
			// "resources/chart.json" and passes, while "sub/chart.json" fails with an IOException
			// caught below. Opening the stream first also reads widgetFolderRevision before the
			// velocity context builds its URL builder.
			try (StringWriter writer = new StringWriter(1000); InputStream jsonStream = getResourceStream(resourcesPrefix + fileName);) {
				VelocityEngine engine = createEngine();
				VelocityContext velocityContext = createBasicVelocityContext();
				// The chart file is itself a Velocity template, and its output is used as the
				// chart options text.
				engine.evaluate(velocityContext, writer, createLogTag("Render scripted chart for "), jsonStream);
				HtmlFragmentBuilder htmlFragmentBuilder = context.createHtmlFragmentBuilder();
				// The cast requires the context's builder to be a CustomHighchartBuilder; any
				// other type throws a ClassCastException, which is handled by the catch below.
				CustomHighchartBuilder chartBuilder = (CustomHighchartBuilder) context.createHighchartBuilder();
				// Height is passed before width in this call.
				chartBuilder.options(writer.toString()).render(htmlFragmentBuilder, getHeight().intValue(), getWidth().intValue());
				return htmlFragmentBuilder.toString();
			} catch (Exception e) {
				logger.error("Error while rendering the resource " + fileName + " for widget in location: " + rootLocation, e);
				addError(context.sharedContext(), context.localization().getString("richpages.widget.svnScriptWidget.errorRenderingResource", fileName, e.getMessage()));
				return errorsHtml;
			}
		}
	}
	
	/**
	 * Binds one file name to a rendering context; each render call builds a fresh renderer, so
	 * sizes and warnings apply per call, while errors still go to the shared errorsHtml.
	 */
	private class RepositoryWidgetScriptedChartImpl implements RepositoryWidgetScriptedChart {
		
		@NotNull
		private final RichPageWidgetRenderingContext renderingContext;
		
		@NotNull
		private final String fileName;
	
		public RepositoryWidgetScriptedChartImpl(@NotNull RichPageWidgetRenderingContext renderingContext, @NotNull String fileName) {
			this.renderingContext = renderingContext;
			this.fileName = fileName;
		}

		@NotNull
		@Override
		public String render(@Nullable String width, @Nullable String height) {
			return new RepositoryResourceChartRenderer(renderingContext, fileName, width, height).render();
		}
		
	}
	
	/**
	 * Placed under the "resources" key of render.vm's context; scriptedChart only stores the name,
	 * and the path is checked when the chart renders.
	 */
	private class RepositoryWidgetResourcesImpl implements RepositoryWidgetResources {
	
		@NotNull
		private final RichPageWidgetRenderingContext renderingContext;
		
		public RepositoryWidgetResourcesImpl(@NotNull RichPageWidgetRenderingContext context) {
			this.renderingContext = context;
		}

		@Override
		@NotNull
		public RepositoryWidgetScriptedChart scriptedChart(@NotNull String fileName) {
			return new RepositoryWidgetScriptedChartImpl(renderingContext, fileName);
		}
		 
	}

	/**
	 * Velocity context key, not the folder prefix; resourcesPrefix holds the folder path.
	 */
	@NotNull
	private static final String resources = "resources";

	@NotNull
	private static final Logger logger = Logger.getLogger(SvnScriptWidget.class);

	@NotNull
	private static final String propertiesName = "widget.properties";
	
	@NotNull
	private static final String parametersName = "parameters.vm";
	
	@NotNull
	private static final String dependenciesName = "dependencies.vm";

	@NotNull
	private static final String renderName = "render.vm";

	/**
	 * Icon files sit directly in the widget folder and must start with this prefix, a rule shared
	 * by getIcon and validateResourcePath.
	 */
	@NotNull
	public static final String iconPrefix = "icon.";
	
	/**
	 * Files that isValid demands; dependencies.vm, details.vm and description.vm are optional.
	 */
	public static final StrictHashSet<String> requiredFiles = new StrictHashSet<String>(new String[] { propertiesName, parametersName, renderName });
	
	@NotNull
	private IRepositoryService repositoryService = PlatformContext.getPlatform().lookupService(IRepositoryService.class);

	@NotNull
	private ISecurityService securityService = PlatformContext.getPlatform().lookupService(ISecurityService.class);

	@NotNull
	public static final String resourcesPrefix = "resources/";

	@NotNull
	public static final String factoryKey = "factory";

	@NotNull
	private static final String detailsVM = "details.vm";

	@NotNull
	private static final String descriptionVM = "description.vm";
	
	@NotNull
	private final ILocation rootLocation;
	
	@Nullable
	private final String projectId;
	
	@NotNull
	private final InternalReadOnlyTransaction transaction;
	
	/**
	 * Filled once by loadProperties; if loading fails it may stay empty, so lookups fall back to
	 * their defaults.
	 */
	@NotNull
	private final Properties properties = new Properties();
	
	/**
	 * Set after a successful load, or after a failed load that was reported through a context.
	 */
	private boolean propertiesLoaded;

	/**
	 * Direct children of rootLocation, filled by listSubLocations on first use.
	 */
	@NotNull
	private final StrictList<ILocation> subLocations = new StrictListImpl<ILocation>();
	
	private boolean subLocationsLoaded;
	
	/**
	 * Last revision of the widget folder, read once on first repository access; resource URLs use
	 * it when rootLocation carries no revision.
	 */
	@Nullable
	private String widgetFolderRevision;
	
	/**
	 * Accumulated warning HTML, joined with <br/>; it is only ever appended to, so it grows for
	 * the life of the instance.
	 */
	@NotNull
	private String errorsHtml = "";
	
	/**
	 * No repository access happens here; the listing, properties and revision are all loaded
	 * lazily.
	 */
	public SvnScriptWidget(@NotNull ILocation rootLocation, @Nullable String projectId, @NotNull InternalReadOnlyTransaction transaction) {
		this.rootLocation = rootLocation;
		this.projectId = projectId;
		this.transaction = transaction;
	}

	/**
	 * Valid only if every required file name appears among the children; a folder holding just
	 * widget.properties and render.vm logs [parameters.vm] as missing and returns false.
	 */
	public boolean isValid() {
		listSubLocations();
		StrictHashSet<String> missingRequiredFiles = new StrictHashSet<>(requiredFiles);
		for (ILocation location : subLocations) {
			String name = location.getLastComponent();
			missingRequiredFiles.remove(name);
		}
		boolean isFullySet = missingRequiredFiles.isEmpty();
		if (!isFullySet) {
			logger.info("Widget at location: " + rootLocation + " is missing required files: " + missingRequiredFiles);
		}
		return isFullySet;
	}
	
	@NotNull
	public String getId() {
		// The folder name serves as the widget id, the label fallback and the URL id.
		return rootLocation.getLastComponent();
	}
	
	@Override
	@NotNull
	public String getIcon(@NotNull RichPageWidgetContext widgetContext) {
		listSubLocations();
		// The first child in listing order whose name starts with "icon." wins; for "icon.png" the
		// URL builder gets path "icon.png", otherwise a fixed built-in image path is returned.
		for (ILocation location : subLocations) {
			String name = location.getLastComponent();
			if (name.startsWith(iconPrefix)) {
				return createResourceUrlBuilder().path(name);
			}
		}
		return "/cydevia/ria/images/widgets/script_blue.png";
	}
	
	@Override
	@NotNull
	public String getLabel(@NotNull SharedContext context) {
		// Uses the "label" property, or the folder name when the property is absent or loading
		// failed.
		loadProperties(context);
		return properties.getProperty("label", getId());
	}
	
	@Override
	@NotNull
	public String getDetailsHtml(@NotNull RichPageWidgetContext widgetContext) {
		// On success errorsHtml is appended, so earlier property or parameter errors show up in
		// the details; a missing details.vm lands in the catch and adds its own error.
		try (StringWriter writer = new StringWriter(1000); InputStream descriptionStream = getInputStream(detailsVM);) {
			VelocityEngine engine = createEngine();
			VelocityContext velocityContext = createBasicVelocityContext();
			engine.evaluate(velocityContext, writer, createLogTag("Details for "), descriptionStream);
			return writer.toString() + errorsHtml;
		} catch (Exception e) {
			logger.error("Error while rendering the " + detailsVM + " for widget in location: " + rootLocation, e);
			addError(widgetContext.sharedContext(), widgetContext.localization().getString("richpages.widget.svnScriptWidget.errorRenderingDetails", e.getMessage()));
			return errorsHtml;
		}
	}
	
	@Override
	@NotNull
	public String getDescriptionHtml(@NotNull RichPageWidgetContext widgetContext) {
		try (StringWriter writer = new StringWriter(1000); InputStream descriptionStream = getInputStream(descriptionVM);) {
			VelocityEngine engine = createEngine();
			VelocityContext velocityContext = createBasicVelocityContext();
			engine.evaluate(velocityContext, writer, createLogTag("Extended details for "), descriptionStream);
			return writer.toString() + errorsHtml;
		} catch (Exception e) {
			// Any failure, including a missing description.vm, falls back to the superclass text
			// without logging or adding an error.
			return super.getDescriptionHtml(widgetContext);
		}
	}
	
	@NotNull
	@Override
	public Iterable<String> getTags(@NotNull SharedContext context) {
		loadProperties(context);
		SvnScriptWidgetTagsParser parser = new SvnScriptWidgetTagsParser(properties);
		return parser.getTags(context.localization());
	}
	
	@Override
	public boolean isInline() {
		// With a null context, a failed load is only logged and stays unmarked, so the next call
		// tries again.
		loadProperties(null);
		// Only a value equal to "true", ignoring case, gives true; an absent property gives false.
		return Boolean.valueOf(properties.getProperty("inline", "false")).booleanValue();
	}
	
	private void loadProperties(@Nullable SharedContext context) {
		// Loads at most once; Properties.load may have read some entries before an exception, and
		// those stay.
		if (!propertiesLoaded) {
			try (InputStream propertiesStream = getInputStream(propertiesName)) {
				properties.load(propertiesStream);
				propertiesLoaded = true;
			} catch (Exception e) {
				logger.error("Error reading properties for widget in location: " + rootLocation, e);
				if (context != null) {
					// notification from widget author inside Browser
					addError(context, context.localization().getString("richpages.widget.svnScriptWidget.errorLoadingProperties", e.getMessage()));
					// Marking as loaded after a reported failure stops retries and keeps the same
					// error from being appended again.
					propertiesLoaded = true;
				}
			}
		}
	}

	private void addError(@NotNull SharedContext context, @NotNull String text) {
		// Adds a separator only when there is already non-blank error text.
		if (!StringUtils.isEmptyTrimmed(errorsHtml)) {
			errorsHtml += "<br/>";
		}
		// Each text becomes a WARNING-level message rendered into a GWT-flavoured fragment.
		HtmlFragmentBuilder builder = context.createHtmlFragmentBuilderFor().gwt();
		RpeMessageRenderer.renderMessage(MessageLevel.WARNING, builder, text);
		errorsHtml += builder.toString();
	}
	
	private void listSubLocations() {
		if (subLocationsLoaded == false) {
			// The listing and the revision read both run under doAsSystemUser on the "default"
			// connection.
			securityService.doAsSystemUser(new PrivilegedAction<Void>() {
				@Override
				public Void run() {
					IRepositoryReadOnlyConnection connection = repositoryService.getReadOnlyConnection("default");
					subLocations.addAll(connection.getSubLocations(rootLocation, false));
					readWidgetFolderRevision(connection);
					return null;
				}
			});
			// The flag is set only after the action returns normally; if it throws, the next call
			// lists again.
			subLocationsLoaded = true;
		}
	}

	/**
	 * Keeps the first revision read, so later calls do nothing; subclasses may override how it is
	 * obtained.
	 */
	protected void readWidgetFolderRevision(@NotNull IRepositoryReadOnlyConnection connection) {
		if (widgetFolderRevision == null) {
			widgetFolderRevision = connection.getLastRevision(rootLocation);
		}
	}
	
	@NotNull
	public WidgetResourcesServlet.Builder createResourceUrlBuilder() {
		// Widgets under the global ".cydevia/pages/widgets/" folder get no project id in their
		// URL, even if the widget was created for a project.
		boolean isDefinedOnGlobalLevel = rootLocation.startsWithComponentSequence(".cydevia/pages/widgets/");
		String projectIdForUrl = isDefinedOnGlobalLevel ? null : projectId;
		String locationRevision = rootLocation.getRevision();
		// A revision pinned on rootLocation wins; otherwise the folder revision is used, which is
		// null if no repository access has happened yet.
		String revision = locationRevision != null ? locationRevision : widgetFolderRevision;
		return WidgetResourcesServlet.createResourceUrl(getId()).projectId(projectIdForUrl).revision(revision);
	}
	
	@NotNull
	@Override
	public ReadOnlyStrictMap<String, RichPageParameter> getParametersDefinition(@NotNull ParameterFactory factory) {
		// parameters.vm fills this map through the "parameters" key using the factory; after a
		// failure, whatever was added before the error is still returned.
		StrictMap<String, RichPageParameter> parametersDefinition = new StrictMapImpl<>();
		try (StringWriter writer = new StringWriter(1000); InputStream parametersStream = getInputStream(parametersName);) { // NOSONAR
			VelocityContext velocityContext = createBasicVelocityContext();
			velocityContext.put("parameters", parametersDefinition);
			velocityContext.put(factoryKey, factory); 
			VelocityEngine engine = createEngine();
			engine.evaluate(velocityContext, writer, createLogTag("Parameters for "), parametersStream);
		} catch (Exception e) {
			logger.error("Error procesing parameters for widget in location: " + rootLocation, e);
			SharedContext context = factory.context();
			addError(context, context.localization().getString("richpages.widget.svnScriptWidget.errorProcessingParameters", e.getMessage()));
		}
		return parametersDefinition;
	}
	
	@NotNull
	private VelocityContext createBasicVelocityContext() {
		// Starts from the standard context for the transaction and adds "widgetContext", which
		// carries this widget's resource URL builder.
		VelocityContext velocityContext = new VelocityContextInitializer(transaction).create();
		velocityContext.put("widgetContext", new RichPageWidgetContextImpl(transaction, createResourceUrlBuilder()));
		return velocityContext;
	}

	@Override
	public void processParameterDependencies(@NotNull RichPageWidgetDependenciesContext context) {
		// dependencies.vm is optional; without it nothing runs.
		if (!fileExists(dependenciesName)) {
			return;
		}
		// The cast requires the context to be a RichPageRenderingContextImpl.
		RichPageRenderingContextImpl dependenciesContext = (RichPageRenderingContextImpl) context;
		VelocityContext velocityContext = dependenciesContext.createVelocityContextForDependecies();
		VelocityEngine engine = createEngine();
		try (InputStream parametersStream = getInputStream(dependenciesName); StringWriter writer = new StringWriter(100);) {// NOSONAR
			// The written output is not used; the template acts only through the objects in the
			// context.
			engine.evaluate(velocityContext, writer, createLogTag("Dependecies of "), parametersStream);
		} catch (ParseErrorException | MethodInvocationException | ResourceNotFoundException | IOException e) {
			// Unlike the details and parameter paths, errors here propagate wrapped in a
			// RuntimeException instead of going to errorsHtml.
			throw new RuntimeException(e);
		}
	}
	
	@Override
	@NotNull
	public String renderHtml(@NotNull RichPageWidgetRenderingContext context) {
		RichPageRenderingContextImpl renderingContext = (RichPageRenderingContextImpl) context;
		VelocityContext velocityContext = renderingContext.createVelocityContext();
		// render.vm can then call scriptedChart on "resources" to embed charts from the resources/
		// folder.
		velocityContext.put(resources, new RepositoryWidgetResourcesImpl(context));
		VelocityEngine engine = createEngine();
		try (InputStream renderingStream = getInputStream(renderName); StringWriter writer = new StringWriter(10000);) { // NOSONAR
			engine.evaluate(velocityContext, writer, createLogTag("Rendering of "), renderingStream);
			return writer.toString();
		} catch (ParseErrorException | MethodInvocationException | ResourceNotFoundException | IOException e) {
			// Template and I/O errors during page rendering propagate wrapped in a
			// RuntimeException.
			throw new RuntimeException(e);
		}
	}

	@NotNull
	@Override
	public InputStream getResourceStream(@NotNull String path) throws IOException {
		// The path is checked before any repository access, so only allowed names are read.
		validateResourcePath(path);
		try {
			return getInputStream(path);
		} catch (RepositoryException e) {
			// Repository errors are rethrown as IOException to fit this method's signature.
			throw new IOException(e);
		}
	}

	private void validateResourcePath(@NotNull String path) throws IOException {
		// "resources/data.json" passes and "resources/a/b.json" fails; outside that folder only a
		// slash-free name starting with "icon." passes, so "icon.svg" is accepted and "render.vm"
		// is rejected.
		if (path.startsWith(resourcesPrefix)) {
			String cut = path.substring(resourcesPrefix.length());
			if (cut.contains("/")) {
				throw new IOException("Invalid path: " + path);
			}
		} else if (path.contains("/") || !path.startsWith(iconPrefix)) {
			throw new IOException("Invalid path: " + path);
		}
	}
	
	private boolean fileExists(@NotNull final String path) {
		return securityService.doAsSystemUser(new PrivilegedAction<Boolean>() {
			@Override
			public Boolean run() {
				IRepositoryReadOnlyConnection connection = repositoryService.getReadOnlyConnection("default");
				// Checks for a file at rootLocation plus path, as the system user.
				return Boolean.valueOf(connection.isFile(rootLocation.append(path)));
			}
		});
	}
	
	@NotNull
	private InputStream getInputStream(@NotNull final String path) {
		return securityService.doAsSystemUser(new PrivilegedAction<InputStream>() {
			@Override
			public InputStream run() {
				IRepositoryReadOnlyConnection connection = repositoryService.getReadOnlyConnection("default");
				// Reading any file also records the folder revision the first time, which later
				// resource URLs use.
				readWidgetFolderRevision(connection);
				ILocation location = rootLocation.append(path);
				InputStream inputStream = connection.getContent(location);
				// Missing content becomes a ResourceException naming the full location.
				if (inputStream == null) {
					throw new ResourceException(location, "Unable to find resource");
				}
				return inputStream;
			}
		});
	}
	
	@NotNull
	private VelocityEngine createEngine() {
		String revision = rootLocation.getRevision();
		// The engine gets SVN macros bound to the transaction, the project and the revision pinned
		// on rootLocation, which may be null.
		return new VelocityFactory(logger).engineWithSvnMacros(transaction, projectId, revision);
	}
	
	@NotNull
	private String createLogTag(@NotNull String prefix) {
		// Gives tags such as "Rendering of SvnScriptWidget My Chart"; getLabel may trigger
		// loadProperties with the transaction's context, so a properties failure during logging is
		// also added to errorsHtml.
		return prefix + "SvnScriptWidget " + getLabel(transaction.context());
	}
	
}
