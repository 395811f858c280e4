/*
 * Serves the portal's administration screens for enumerations, icons and work-record settings,
 * turning repository configuration into client-side data objects and back. Each asynchronous entry
 * point takes an IJSRPCCallback, runs its synchronous overload inside
 * TransactionalExecuter.executeInTransaction and passes the result to the callback. Enumeration
 * loading turns a scope into a context id, reads options from the data service, converts them to
 * EnumerationInfo lists and sorts them by numeric sort order. Saving parses client XML into a DOM
 * document and stores it through the repository configuration service under the enumeration's
 * configuration id. Icon methods validate and upload small images into a .cydevia/icons folder,
 * and list icons from the project, its groups, the repository root and bundled defaults, grouped
 * by file-name prefix.
 */
package com.cydevia.alm.tracker.web.internal.server;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.reindexer.IIndexRefreshService;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.AttachmentUtils;
import com.cydevia.alm.tracker.internal.WorkRecordsConfig;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.IPriorityOpt;
import com.cydevia.alm.tracker.model.IStatusOpt;
import com.cydevia.alm.tracker.model.ITestStepKeyOpt;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.EnumGlobalData;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkRecordsConfig;
import com.cydevia.alm.tracker.web.internal.shared.TypedEnumGlobalData;
import com.cydevia.cluster.ClusterService;
import com.cydevia.core.util.StreamUtils;
import com.cydevia.core.util.eclipse.BundleHelper;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.scheduler.IJobSchedulerService;
import com.cydevia.platform.jobs.scheduler.JobExecutionRequest;
import com.cydevia.platform.jobs.scheduler.NodeSelector;
import com.cydevia.platform.persistence.IConfigurableEnumeration;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.internal.EnumerationMapping;
import com.cydevia.platform.persistence.internal.EnumerationMappings;
import com.cydevia.platform.persistence.internal.EnumerationRefreshJob;
import com.cydevia.platform.repository.config.IConfig;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.service.repository.IRepositoryConnection;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.portal.internal.server.fileupload.FileUploadServlet;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.server.TransactionalExecuter;
import com.cydevia.portal.server.transformer.AbstractTransformer;
import com.cydevia.portal.server.transformer.FieldMappingTransformer;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.JSFieldMapping;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.portal.shared.statusdesigner.EnumerationInfo;
import com.cydevia.portal.shared.statusdesigner.WILinkRoleInfo;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.rpc.IJSRPCCallback;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.TypeFactory;
import com.cydevia.subterra.base.data.model.internal.EnumType;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.xml.parsers.ParserConfigurationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class EnumerationDataProvider {
	private static final Logger logger = Logger.getLogger(EnumerationDataProvider.class);

	/**
	 * Configuration id for the work-records settings; saves and reads pass it directly rather than
	 * deriving it from an enumeration the way getConfigurationId does.
	 */
	private static final String WORK_RECORDS_CONFIG = "com.cydevia.workrecords.config";
	/**
	 * Platform services are looked up once, when the class loads, and shared by every static
	 * method; they are not looked up again later.
	 */
	private static IDataService dataService = (IDataService) PlatformContext.getPlatform().lookupService(
			IDataService.class);

	private static IRepositoryService repositoryService = (IRepositoryService) PlatformContext.getPlatform().lookupService(
			IRepositoryService.class);

	private static ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(
			ITrackerService.class);
	private static IRepositoryConfigService configService = (IRepositoryConfigService) PlatformContext.getPlatform().lookupService(
			IRepositoryConfigService.class);

	private static IIndexRefreshService indexRefreshService = (IIndexRefreshService) PlatformContext.getPlatform().lookupService(
			IIndexRefreshService.class);

	/**
	 * Cached file-system paths of the bundled default enumeration icons and topic icons; each is
	 * filled on first use by getFilesLocation or getPortalFilesLocation and then reused.
	 */
	private static String location;
	private static String locationPortal;

	/**
	 * Orders EnumerationInfo entries by their sortOrder parsed as an integer, so the order is
	 * numeric rather than alphabetical. A null entry or null sortOrder sorts after all numbered
	 * ones; for example "10", null and "3" end up as "3", "10", null. A non-numeric sortOrder
	 * makes Integer.parseInt throw NumberFormatException, which aborts the sort.
	 */
	private static final Comparator SORTORDER_COMPARATOR = new Comparator() {

		public int compare(Object o1, Object o2) {
			EnumerationInfo a1 = (EnumerationInfo) o1;
			EnumerationInfo a2 = (EnumerationInfo) o2;
			String sortOrder1 = a1 != null ? a1.sortOrder : null;
			String sortOrder2 = a2 != null ? a2.sortOrder : null;
			Integer i1 = sortOrder1 != null ? Integer.valueOf(Integer.parseInt(sortOrder1)) : null;
			Integer i2 = sortOrder2 != null ? Integer.valueOf(Integer.parseInt(sortOrder2)) : null;
			if (i1 == null) {
				return i2 == null ? 0 : 1;
			}
			return i2 == null ? -1 : i1.compareTo(i2);
		}

	};
	/**
	 * Orders image URLs as case-sensitive strings, with nulls placed last.
	 */
	private static final Comparator IMAGES_COMPARATOR = new Comparator() {

		public int compare(Object o1, Object o2) {
			String a1 = (String) o1;
			String a2 = (String) o2;
			if (a1 == null) {
				return a2 == null ? 0 : 1;
			}
			return a2 == null ? -1 : a1.compareTo(a2);
		}

	};
	/**
	 * Orders icon group names without regard to case, with nulls placed last, so "others" comes
	 * before "Status" because "others" is compared with "status".
	 */
	private static final Comparator IMAGES_GROUP_COMPARATOR = new Comparator() {

		public int compare(Object o1, Object o2) {
			String a1 = (String) o1;
			String a2 = (String) o2;
			if (a1 == null) {
				return a2 == null ? 0 : 1;
			}
			return a2 == null ? -1 : a1.toLowerCase().compareTo(a2.toLowerCase());
		}

	};

	/**
	 * Asynchronous form of uploadIcon; the callback receives null on success or a localized error
	 * message.
	 */
	public static void uploadIcon(final PortalSiteContext context, final String serverPath, final String fileName,
			final IJSRPCCallback callback) {
		TransactionalExecuter.executeInTransaction(new Runnable() {
			public void run() {
				callback.callback(EnumerationDataProvider.uploadIcon(context, serverPath, fileName));
			}
		});
	}

	@SuppressWarnings("null")
	public static String uploadIcon(PortalSiteContext context, String serverPath, String fileName) {

		String projectId = context.getScope().getProjectId();
		ILocation location = null;
		if (projectId != null) {
			location = trackerService.getTrackerProject(projectId).getLocation();
		} else {

			if (context.getScope().getProjectGroupPath() != null) {

				location = Location.getLocationWithRepository("default", "/" + context.getScope().getProjectGroupPath());
			} else {
				location = Location.getLocationWithRepository("default", "/");
			}
		}
		IRepositoryConnection connection = repositoryService.getConnection(location);

		// The extension is the text after the last dot, lower-cased and tested with endsWith. For
		// example, "flag.PNG" yields "PNG", which becomes "png" and passes.
		String realFileName = AttachmentUtils.getRealFileName(fileName);
		File file = new File(FileUploadServlet.getUploadFolder(), serverPath);
		String extension = realFileName.substring(realFileName.lastIndexOf(".") + 1);
		if (!(extension.toLowerCase().endsWith("gif") || extension.toLowerCase().endsWith("jpg")
				|| extension.toLowerCase().endsWith("jpeg") || extension.toLowerCase().endsWith("png"))) {
			return Localization.getString("administration.testing.label.imageUploadFailed");

		}
		// Rejects a real file name that contains either slash kind, and an upload path whose
		// canonical form lies outside the upload folder. The file is therefore only read from
		// inside that folder and only written as a single name under .cydevia/icons.
		if (realFileName.indexOf('/') != -1 || realFileName.indexOf('\\') != -1
				|| !isInsideFolder(file, new File(FileUploadServlet.getUploadFolder(), ""))) {
			return Localization.getString("administration.testing.label.imageUploadFailed");
		}
		FileInputStream fileInputStream = null;
		FileInputStream fileInputStream2 = null;
		ImageInputStream iis = null;
		try {
			// Two streams are opened on the same file because the image reader consumes one while
			// it measures the image, and the other must still hold the full content for
			// setContent.
			fileInputStream = new FileInputStream(file);
			fileInputStream2 = new FileInputStream(file);

			// The reader is picked by the extension's format name; this assumes ImageIO has a
			// reader for each accepted extension, since ir.next() is called without a hasNext
			// check.
			Iterator ir = ImageIO.getImageReadersByFormatName(extension.toLowerCase());
			ImageReader imageReader = (ImageReader) ir.next();
			try {
				iis = ImageIO.createImageInputStream(fileInputStream2);
				imageReader.setInput(iis, true);
				int height = imageReader.getHeight(0);
				int width = imageReader.getWidth(0);
				// Icons may be at most 16 pixels in each dimension; a 16x16 image passes, while
				// 16x17 or 20x10 is refused before anything is written.
				if (width > 16 || height > 16) {
					return Localization.getString("administration.testing.label.maxIconSizeError");
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			// Icons go under ".cydevia/icons" of the project, the project group or the repository
			// root, chosen from the scope above.
			location = location.append(".cydevia/icons/" + realFileName);
			// The repository connection was opened for the scope's base location, and the same
			// connection writes the appended icon path.
			connection.setContent(location, fileInputStream);
			return null;
		} catch (FileNotFoundException e) {

			logger.error("INTERNAL ERROR", e);
		} finally {
			StreamUtils.safeClose(iis);
			StreamUtils.safeClose(fileInputStream2);
			StreamUtils.safeClose(fileInputStream);
		}
		// Reached only after FileNotFoundException, so the caller sees the same null as for a
		// successful upload.
		return null;
	}

	/**
	 * Compares canonical paths, so "..", "." and links are resolved before the prefix test;
	 * Path.startsWith matches whole name components, so "/up/a" is inside "/up" but "/upload2/a"
	 * is not. If canonicalization fails, the file counts as outside.
	 */
	private static boolean isInsideFolder(File file, File folder) {
		try {
			return file.getCanonicalFile().toPath().startsWith(folder.getCanonicalFile().toPath());
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Asynchronous form that always loads with isNewConfig set to false.
	 */
	public static void loadEnumDataByContext(final PortalSiteContext context, final String typeId, final String fileNamePrefix,
			final IJSRPCCallback<EnumGlobalData> callback) {
		TransactionalExecuter.executeInTransaction(new Runnable() {
			public void run() {
				callback.callback(EnumerationDataProvider.loadEnumDataByContext(context, typeId, fileNamePrefix, false));
			}
		});
	}

	public static @NotNull
	EnumGlobalData loadEnumDataByContext(final PortalSiteContext context, String typeId, String fileNamePrefix, boolean isNewConfig) {
		return loadEnumDataByContext(context.getScope(), typeId, fileNamePrefix, isNewConfig);
	}

	public static @NotNull
	EnumGlobalData loadEnumDataByContext(IScope scope, String typeId, String fileNamePrefix, boolean isNewConfig) {
		EnumGlobalData result = new EnumGlobalData();
		IContextId contextId = PObjectDataProvider.scopeToContextId(scope);
		PartialEnumGlobalDataInitializer dataInitializer = new PartialEnumGlobalDataInitializer(scope, isNewConfig, typeId);
		dataInitializer.initialize(result);

		result.fileNamePrefix = fileNamePrefix;
		// The client sends file-name prefixes; getValidEnumId maps the two that differ from their
		// enumeration ids, so "workitem-type" becomes "work-item-type".
		result.enumId = getValidEnumId(fileNamePrefix);

		if (isConfigurableEnum(result.enumId, contextId)) {
			result.existsConfiguration = existsConfiguration(result.enumId, typeId, contextId);
		} else {
			result.existsConfiguration = true;
			result.canModify = false;
		}

		final boolean isLinkRole = "wi-link-role".equals(result.enumId);
		// The type option is null when typeId is null or no work item type has that id; it is
		// passed on as is to getAvailableOptions.
		IEnumOption type = getTypeOption(typeId, contextId);
		result.enumerations = sortBySortOrder(getEnumerationInfosByType(type, result.enumId, contextId, isLinkRole));

		// Link-role editing and the new configuration screen also need the full list of work item
		// types from the scope, for example to define rules between types.
		if (isLinkRole || isNewConfig) {
			IEnumeration types = dataService.getEnumerationForKey("WorkItem", "type", contextId);
			result.workItemTypes = AbstractTransformer.transformEnumCollectionToJS(types.getAllOptions());
		}
		return result;
	}

	private static @Nullable
	IEnumOption getTypeOption(String typeId, IContextId contextId) {
		if (typeId != null) {
			IEnumeration types = dataService.getEnumerationForKey("WorkItem", "type", contextId);

			for (Iterator iter = types.getAllOptions().iterator(); iter.hasNext();) {
				IEnumOption opt = (IEnumOption) iter.next();
				if (opt.getId().equals(typeId)) {
					return opt;
				}
			}
		}
		return null;
	}

	/**
	 * Reports whether a configuration for this enumeration, optionally for one work item type, can
	 * be obtained for update in the context. Its precondition is that the enumeration is
	 * configurable, because getConfigurationId casts.
	 */
	private static boolean existsConfiguration(@NotNull String enumId, @Nullable String typeId, @NotNull IContextId contextId) {
		String configId = getConfigurationId(enumId, contextId);
		if (configService.getConfigurationForUpdate(configId, typeId, contextId) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Checks for a file in confFolder under the project's location, or under the root of the
	 * "default" repository when project is null; existence is tested through a read-only
	 * connection.
	 */
	public static boolean existsConfiguration(String fileName, IProject project, String confFolder) {
		ILocation fileFolder = null;
		if (project != null) {
			fileFolder = project.getLocation().append(confFolder);
		} else {
			fileFolder = Location.getLocation("default", "/" + confFolder, null);
		}
		fileFolder = fileFolder.append(fileName);
		IRepositoryReadOnlyConnection connection = repositoryService.getReadOnlyConnection(fileFolder);
		return connection.exists(fileFolder);
	}

	/**
	 * Reads the options that the enumeration makes available for the given type in the context and
	 * converts them. Callers pass a null type to get options without a type filter.
	 */
	private static ArrayList<EnumerationInfo> getEnumerationInfosByType(IEnumOption type, String enumId, IContextId contextId,
			boolean isLinkRole) {
		IEnumeration enums = dataService.getEnumerationForEnumId(new EnumType(enumId), contextId);
		return convertEnums(enums.getAvailableOptions(type), isLinkRole);
	}

	/**
	 * Like getEnumerationInfosByType, but returns the lighter JSEnumOption form used by the time
	 * matrix.
	 */
	private static ArrayList<JSEnumOption> getJSEnumerationByType(IEnumOption type, String enumId, IContextId contextId) {
		IEnumeration enums = dataService.getEnumerationForEnumId(new EnumType(enumId), contextId);
		return AbstractTransformer.transformEnumCollectionToJS(enums.getAvailableOptions(type));
	}

	/**
	 * Sorts the list in place and returns the same list, so callers can assign the result
	 * directly.
	 */
	public static ArrayList<? extends EnumerationInfo> sortBySortOrder(ArrayList<? extends EnumerationInfo> list) {
		Collections.sort(list, SORTORDER_COMPARATOR);
		return list;
	}

	/**
	 * Maps a client file-name prefix to the enumeration id: "workitem-link-role" becomes
	 * "wi-link-role", "workitem-type" becomes "work-item-type", and any other prefix is used
	 * unchanged.
	 */
	private static String getValidEnumId(String fileNamePrefix) {
		if ("workitem-type".equals(fileNamePrefix)) {
			return "work-item-type";
		} else if ("workitem-link-role".equals(fileNamePrefix)) {
			return "wi-link-role";
		} else {
			return fileNamePrefix;
		}
	}

	/**
	 * Turns enumeration options into transfer objects, carrying numbers and flags as strings; a
	 * sequence number of 3 becomes "3" and isDefault becomes "true" or "false". When isLinkRole is
	 * true every option must be an ILinkRoleOpt, because of the cast in addRulesInfo. Link-role
	 * entries leave out the hidden flag and the signature flag that ordinary entries carry.
	 */
	public static ArrayList<EnumerationInfo> convertEnums(List<IEnumOption> options, boolean isLinkRole) {
		ArrayList<EnumerationInfo> result = new ArrayList<EnumerationInfo>();
		EnumerationInfo info;
		for (IEnumOption opt : options) {
			String id = opt.getId();
			String minValue = null;
			// Priority options are identified by their "standardOptionId" property instead of
			// their own id, and their float value becomes minValue; a float of 50.0 gives "50.0".
			if (opt instanceof IPriorityOpt) {
				IPriorityOpt prio = (IPriorityOpt) opt;
				id = prio.getProperty("standardOptionId");
				minValue = prio.getFloat() + "";
			}
			String description = opt.getProperty("description");
			String iconURL = opt.getProperty("iconURL");
			String seqNum = (opt.getSequenceNumber() + "");
			String color = opt.getProperty("color");
			String isDefault = (opt.isDefault() + "");
			String hidden = (opt.isHidden() + "");
			String terminal = null;
			// Boolean.parseBoolean treats a missing property as false, and any text other than a
			// case-insensitive "true" the same way.
			boolean requiresSignature = Boolean.parseBoolean(opt.getProperty("requiresSignatureForTestCaseExecution"));
			// terminal stays null for options that are not statuses, so the client can tell "not
			// applicable" apart from "false".
			if (opt instanceof IStatusOpt) {
				terminal = ((IStatusOpt) opt).isTerminal() + "";
			}
			String opositeName = opt.getProperty("oppositeName");
			String isParent = opt.getProperty("parent");
			if (isLinkRole) {
				WILinkRoleInfo info2 = new WILinkRoleInfo(id, opt.getName(), description, iconURL, seqNum, color, isDefault,
						terminal, minValue, opositeName, isParent);
				addRulesInfo(info2, (ILinkRoleOpt) opt);
				info = info2;
			} else {
				info = new EnumerationInfo(id, opt.getName(), description, iconURL, seqNum, color, isDefault, hidden, terminal,
						minValue, opositeName, isParent);
				info.setRequiresSignature(requiresSignature);
				String createDefect = opt.getProperty("createDefect");
				// Unlike requiresSignature above, createDefect is true only for the exact
				// lower-case text "true".
				info.createDefect = "true".equals(createDefect);

				if (opt instanceof ITypeOpt) {
					info.template = opt.getProperty("templateWorkItem");
				}
				if (opt instanceof ITestStepKeyOpt) {
					info.columnWidth = opt.getProperty("columnWidth");
				}
			}
			result.add(info);
		}
		return result;
	}

	/**
	 * Copies each link-role rule's from-types, to-types and same-type flag into a client rule;
	 * when the option has no rules, info.rules is left as constructed.
	 */
	private static void addRulesInfo(WILinkRoleInfo info, ILinkRoleOpt opt) {
		List<ILinkRoleOpt.IRule> rules = opt.getRules();
		if (rules != null) {
			ArrayList<WILinkRoleInfo.Rule> jsRules = new ArrayList<WILinkRoleInfo.Rule>();
			for (ILinkRoleOpt.IRule rule : rules) {
				jsRules.add(new WILinkRoleInfo.Rule(rule.getFromTypes(), rule.getToTypes(), rule.isSameType()));
			}
			info.rules = jsRules;
		}

	}

	/**
	 * Saves the XML through the transactional runnable and then reports the enumeration change to
	 * the index refresh service. That report is made after executeInTransaction returns, outside
	 * the runnable, and optionsWithChangedSortOrder is used only there.
	 */
	public static void saveEnumerationDataByContext(final PortalSiteContext context, final String enumXml, final String typeId, final String enumId,
			final String[] optionsWithChangedSortOrder, final IJSRPCCallback callback) {
		TransactionalExecuter.executeInTransaction(new Runnable() {
			public void run() {
				callback.callback(EnumerationDataProvider.saveEnumerationDataByContext(context, enumXml, typeId, enumId));
			}
		});
		saveEnumPortProcess(context, typeId, enumId, optionsWithChangedSortOrder);
	}

	/**
	 * The client calls the work item type enumeration "type", so that id is mapped to
	 * "work-item-type" before the change is reported, just as the save methods map it.
	 */
	public static void saveEnumPortProcess(PortalSiteContext context, String typeId, String enumId, String[] optionsWithChangedSortOrder) {
		IContextId contextId = PObjectDataProvider.scopeToContextId(context.getScope());
		String enumIdAdj = "type".equals(enumId) ? "work-item-type" : enumId;
		indexRefreshService.handleEnumerationChange(optionsWithChangedSortOrder, enumIdAdj, typeId, contextId);
	}

	public static void saveTypedEnumerationDataByContext(final PortalSiteContext context, final TypedEnumGlobalData data,
			final IJSRPCCallback callback) {
		TransactionalExecuter.executeInTransaction(new Runnable() {
			public void run() {
				callback.callback(EnumerationDataProvider.saveTypedEnumerationDataByContext(context, data));
			}
		});
	}

	/**
	 * Saves one configuration document per work item type in data.dataForSave. An entry with null
	 * XML is skipped, and a null type key saves the configuration without a type id. The "type"
	 * enumeration id is mapped to "work-item-type" each time, and the method always returns null.
	 */
	protected static Object saveTypedEnumerationDataByContext(PortalSiteContext context, TypedEnumGlobalData data) {
		IContextId contextId = PObjectDataProvider.scopeToContextId(context.getScope());

		Map<JSEnumOption, String> dataForSave = data.dataForSave;
		for (Object element2 : dataForSave.keySet()) {
			JSEnumOption type = (JSEnumOption) element2;
			String xml = dataForSave.get(type);
			if (xml != null) {
				Document document = getDocument(xml);
				String enumId = data.enumId;
				if ("type".equals(enumId))
					enumId = "work-item-type";
				configService.saveConfiguration(getConfigurationId(enumId, contextId),
						type != null ? type.id : null, contextId, document);
			}
		}
		return null;
	}

	public static Object saveEnumerationDataByContext(PortalSiteContext context, String enumXml, String typeId, String enumId) {
		return saveEnumerationDataByContext(context.getScope(), enumXml, typeId, enumId);
	}

	/**
	 * Parses the client XML and saves it under the enumeration's configuration id for the scope's
	 * context and the given type. It does nothing when the XML is null or cannot be parsed, and
	 * always returns null, so the callback gets no error from a parse failure.
	 */
	public static Object saveEnumerationDataByContext(IScope scope, String enumXml, String typeId, String enumId) {
		IContextId contextId = PObjectDataProvider.scopeToContextId(scope);

		if (enumXml != null) {
			Document document = getDocument(enumXml);
			if (document != null) {
				if ("type".equals(enumId))
					enumId = "work-item-type";
				configService.saveConfiguration(getConfigurationId(enumId, contextId), typeId, contextId, document);
			}
		}
		return null;
	}

	/**
	 * Parses XML text into a DOM document, adding a UTF-8 declaration when the text does not start
	 * with one. The text is encoded as UTF-8 to match the encoding passed to the parser. I/O,
	 * parser-setup and SAX errors are logged, and null is returned.
	 */
	public static Document getDocument(String enumXml) {
		if (enumXml == null) {
			return null;
		} else if (!enumXml.startsWith("<?xml")) {
			enumXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" + enumXml;
		}
		try {
			return DOMHelper.parseDocument(new ByteArrayInputStream(enumXml.getBytes("UTF-8")), "UTF-8");
		} catch (IOException e) {
			logger.error(e.getMessage(), e);

		} catch (ParserConfigurationException e) {
			logger.error(e.getMessage(), e);
		} catch (SAXException e) {
			logger.error(e.getMessage(), e);
		}
		return null;
	}

	public static void loadIcons(final PortalSiteContext context, final IJSRPCCallback callback) {
		TransactionalExecuter.executeInTransaction(new Runnable() {
			public void run() {
				callback.callback(EnumerationDataProvider.loadIcons(context));
			}
		});
	}

	/**
	 * Collects icon URLs into sections in display order: the project, each group along the project
	 * group path, the repository root and the bundled defaults. Each section maps a file-name
	 * prefix to a sorted list of URLs. Section titles are localized strings, so two sections with
	 * the same title would overwrite each other in the map.
	 */
	public static LinkedHashMap<String, LinkedHashMap<String, ArrayList<String>>> loadIcons(PortalSiteContext context) {
		LinkedHashMap<String, LinkedHashMap<String, ArrayList<String>>> result = new LinkedHashMap<String, LinkedHashMap<String, ArrayList<String>>>();
		// search for project images
		LinkedHashMap<String, ArrayList<String>> images;
		String projectId = context.getScope().getProjectId();
		ILocation projectLocation = null;
		if (projectId != null) {
			ITrackerProject trackerProject = trackerService.getTrackerProject(projectId);
			projectLocation = trackerProject.getLocation();
			String servletPath = "/cydevia/icons/project/" + projectId
					+ "/";
			images = getImages(projectLocation, servletPath);
			result.put(Localization.getString("definition.project"), images);
		}
		// search for group images
		String projectGroupPath = context.getScope().getProjectGroupPath();
		// Without an explicit group path, the project's parent location is used as the group path,
		// so icons of the groups above the project are listed too.
		if (projectGroupPath == null && projectLocation != null) {
			projectLocation = projectLocation.getParentLocation();
			projectGroupPath = projectLocation.getLocationPath();
		}
		if (projectGroupPath != null) {
			// Each level of the path becomes its own section; "a/b" yields "/a" and then "/a/b".
			// Empty segments from leading or doubled slashes are skipped, and a group whose icon
			// folder is empty is left out.
			String[] split = projectGroupPath.split("/");
			String path = "";
			for (String group : split) {
				if (group != null && !"".equals(group)) {
					path += "/" + group;
					ILocation locationWithRepository = Location.getLocationWithRepository("default", path);
					images = getImages(locationWithRepository, "/cydevia/icons/group" + path + "/");
					if (images.size() > 0) {
						result.put(Localization.getString("administration.testing.groupIcons")
								+ Localization.getString("definition.colon") + path, images);
					}
				}
			}
		}
		// search for repository
		ILocation repoLocation = Location.getLocationWithRepository("default", "/");
		images = getImages(repoLocation, "/cydevia/icons/group/");
		// The repository section is always shown outside a project, even when it is empty; inside
		// a project it is shown only when it has icons.
		if (projectId == null || images.size() > 0) {
			result.put(Localization.getString("administration.testing.repositoryIcons"), images);
		}
		// search defaults
		File dir = new File(getFilesLocation());
		LinkedHashMap<String, ArrayList<String>> defaultResult = new LinkedHashMap<String, ArrayList<String>>();
		// A bundled file named "status_open.png" is grouped under "status"; a name without an
		// underscore goes under "others", except ".svn". All URLs point below the default enums
		// icon path.
		for (File file : dir.listFiles()) {
			String prefix = "";
			if (file.getName().indexOf("_") != -1) {
				prefix = file.getName().substring(0, file.getName().indexOf("_"));
				ArrayList<String> keyImages = defaultResult.get(prefix);
				if (keyImages == null) {
					keyImages = new ArrayList<String>();
					defaultResult.put(prefix, keyImages);
				}
				keyImages.add("/cydevia/icons/default/enums/" + file.getName());
			} else if (!".svn".equals(file.getName())) {
				ArrayList<String> list = defaultResult.get("others");
				if (list == null) {
					list = new ArrayList<String>();
					defaultResult.put("others", list);
				}
				list.add("/cydevia/icons/default/enums/" + file.getName());
			}
		}
		LinkedHashMap<String, ArrayList<String>> sortedDefaults = sortImagesAndPrefixes(defaultResult);
		if (sortedDefaults.size() > 0) {
			result.put(Localization.getString("definition.default"), sortedDefaults);
		}
		return result;
	}

	/**
	 * Lists the bundled topic icons, skipping directories, grouped by prefix the same way as the
	 * enumeration defaults; names without an underscore go under "Topics".
	 */
	public static LinkedHashMap<String, ArrayList<String>> loadPortalIcons() {

		File dir = new File(getPortalFilesLocation());
		LinkedHashMap<String, ArrayList<String>> defaultResult = new LinkedHashMap<String, ArrayList<String>>();
		String topicsKey = "Topics";
		for (File file : dir.listFiles()) {
			if (!file.isDirectory()) {
				String prefix = "";
				if (file.getName().indexOf("_") != -1) {
					prefix = file.getName().substring(0, file.getName().indexOf("_"));
					ArrayList<String> keyImages = defaultResult.get(prefix);
					if (keyImages == null) {
						keyImages = new ArrayList<String>();
						defaultResult.put(prefix, keyImages);
					}
					keyImages.add("/cydevia/icons/default/topicIcons/" + file.getName());
				} else if (!".svn".equals(file.getName())) {
					ArrayList<String> list = defaultResult.get(topicsKey);
					if (list == null) {
						list = new ArrayList<String>();
						defaultResult.put(topicsKey, list);
					}
					list.add("/cydevia/icons/default/topicIcons/" + file.getName());
				}
			}
		}
		LinkedHashMap<String, ArrayList<String>> sortedDefaults = sortImagesAndPrefixes(defaultResult);
		LinkedHashMap<String, ArrayList<String>> orderedResult = new LinkedHashMap<String, ArrayList<String>>();

		// topics always come first
		orderedResult.put(topicsKey, sortedDefaults.get(topicsKey));
		orderedResult.putAll(sortedDefaults);
		return orderedResult;
	}

	/**
	 * Lists files under ".cydevia/icons" of the given location and groups them by prefix before
	 * the first underscore, giving URLs built from the servlet path and file name.
	 */
	private static LinkedHashMap<String, ArrayList<String>> getImages(ILocation baseLocation, String servletPath) {
		// Only files are listed; URLs are the servlet path plus the file name, so the servlet path
		// must end with "/".
		LinkedHashMap<String, ArrayList<String>> result = new LinkedHashMap<String, ArrayList<String>>();
		baseLocation = baseLocation.append(".cydevia/icons");
		IRepositoryConnection connection = repositoryService.getConnection(baseLocation);
		List subLocations = connection.getSubLocations(baseLocation, true);
		for (Iterator iterator = subLocations.iterator(); iterator.hasNext();) {
			ILocation subLocation = (ILocation) iterator.next();
			if (connection.isFile(subLocation)) {
				String prefix = "";
				String fileName = subLocation.getLastComponent();
				if (fileName.indexOf("_") != -1) {
					prefix = fileName.substring(0, fileName.indexOf("_"));
					ArrayList<String> keyImages = result.get(prefix);
					if (keyImages == null) {
						keyImages = new ArrayList<String>();
						result.put(prefix, keyImages);
					}
					keyImages.add(servletPath + fileName);
				} else if (!".svn".equals(fileName)) {
					ArrayList<String> list = result.get("others");
					if (list == null) {
						list = new ArrayList<String>();
						result.put("others", list);
					}
					list.add(servletPath + fileName);
				}
			}
		}
		LinkedHashMap<String, ArrayList<String>> sortedResult = sortImagesAndPrefixes(result);
		return sortedResult;
	}

	/**
	 * Sorts every URL list in place and returns a new map whose keys are in case-insensitive
	 * order; the lists themselves are shared with the input map, not copied.
	 */
	private static LinkedHashMap<String, ArrayList<String>> sortImagesAndPrefixes(
			LinkedHashMap<String, ArrayList<String>> result) {
		List<String> keys = new ArrayList<String>();
		for (String key : result.keySet()) {
			List images = result.get(key);
			Collections.sort(images, IMAGES_COMPARATOR);
			keys.add(key);
		}
		Collections.sort(keys, IMAGES_GROUP_COMPARATOR);
		LinkedHashMap<String, ArrayList<String>> sortedResult = new LinkedHashMap<String, ArrayList<String>>();
		for (String key : keys) {
			ArrayList<String> value = result.get(key);
			sortedResult.put(key, value);
		}
		return sortedResult;
	}

	/**
	 * Resolves the bundled enumeration icon folder inside the UI bundle on first call and caches
	 * it in the static field.
	 */
	private static String getFilesLocation() {
		if (location == null) {
			location = BundleHelper.getPath("com.cydevia.alm.ui", "webapp/ria/images/enums");
		}
		return location;
	}

	/**
	 * Same lazy lookup and caching as getFilesLocation, for the topic icon folder.
	 */
	private static String getPortalFilesLocation() {
		if (locationPortal == null) {
			locationPortal = BundleHelper.getPath("com.cydevia.alm.ui", "webapp/ria/images/topicIcons");
		}
		return locationPortal;
	}

	/**
	 * Writes the work-records settings only when they differ from the stored ones or when
	 * forceCreate is set, and then returns them freshly loaded. The saved document is stored under
	 * WORK_RECORDS_CONFIG with no type id.
	 */
	public static JSWorkRecordsConfig saveWorkRecordsConfigByContext(PortalSiteContext context, JSWorkRecordsConfig config) {
		if (isConfigChanged(context, config)) {
			IContextId contextId = PObjectDataProvider.scopeToContextId(context.getScope());

			// Booleans are written through string concatenation, so commentRequired true and
			// typeRequired false give <comment-required>true</comment-required> and
			// <type-required>false</type-required>.
			String xml = "<workrecords-settings>\r\n" + "<!--\r\n" + "   Valid values: 'true' or 'false'\r\n" + "-->\r\n" + "\t<comment-required>"
					+ config.commentRequired + "</comment-required>\r\n" + "\t<type-required>" + config.typeRequired
					+ "</type-required>\r\n" + "</workrecords-settings>\r\n";
			Document document = getDocument(xml);
			configService.saveConfiguration(WORK_RECORDS_CONFIG, null, contextId, document);
		}
		return loadWorkRecordsConfigByContext(context);
	}

	/**
	 * Compares the client values with the effective settings for the scope; both flags must match
	 * for the config to count as unchanged.
	 */
	private static boolean isConfigChanged(PortalSiteContext context, JSWorkRecordsConfig config) {
		if (config.forceCreate) {
			return true;
		}
		WorkRecordsConfig workRecordsConfig = getWorkRecordsConfig(context);
		if (workRecordsConfig.isCommentRequired() == config.commentRequired && workRecordsConfig.isTypeRequired() == config.typeRequired) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Returns the effective flags, whether a stored config exists at this level, the per-type
	 * work-record-type data, and whether the scope is a project.
	 */
	public static JSWorkRecordsConfig loadWorkRecordsConfigByContext(PortalSiteContext context) {

		WorkRecordsConfig workRecordsConfig = getWorkRecordsConfig(context);
		JSWorkRecordsConfig jsConfig = new JSWorkRecordsConfig();
		jsConfig.commentRequired = workRecordsConfig.isCommentRequired();
		jsConfig.typeRequired = workRecordsConfig.isTypeRequired();
		jsConfig.configExist = workRecorsConfigExist(context.getScope().getProjectId());
		jsConfig.enumerationData = getTypedEnumerationData(context, "work-record-type");
		jsConfig.projectLevel = context.getScope().getProjectId() != null;
		return jsConfig;
	}

	/**
	 * Returns only the two requirement flags, read from the work item's project.
	 */
	public static JSWorkRecordsConfig getJSWorkRecordsConfig(IWorkItem workItem) {
		WorkRecordsConfig workRecordsConfig = getWorkRecordsConfig(workItem.getProject());
		JSWorkRecordsConfig result = new JSWorkRecordsConfig();
		result.commentRequired = workRecordsConfig.isCommentRequired();
		result.typeRequired = workRecordsConfig.isTypeRequired();
		return result;
	}

	public static void getJSWorkRecordsConfigForTimeMatrix(final String uri, final String projectId, final IJSRPCCallback callback) {
		TransactionalExecuter.executeInTransaction(new Runnable() {
			public void run() {
				callback.callback(EnumerationDataProvider.getJSWorkRecordsConfigForTimeMatrix(uri, projectId));
			}
		});

	}

	/**
	 * Returns the requirement flags of the project and the work-record types available for the
	 * work item's type. When the URI cannot be parsed, the error is logged and the object is
	 * returned with its fields left at their initial values.
	 */
	public static JSWorkRecordsConfig getJSWorkRecordsConfigForTimeMatrix(String uri, String projectId) {
		JSWorkRecordsConfig result = new JSWorkRecordsConfig();
		ITrackerProject trackerProject = trackerService.getTrackerProject(projectId);
		SubterraURI subterraURI = null;
		try {
			subterraURI = SubterraURI.getSubterraURI(uri);
		} catch (URISyntaxException e) {
			logger.error("INTERNAL ERROR", e);
		}
		if (subterraURI != null) {
			IWorkItem workItem = trackerService.getWorkItem(subterraURI);
			WorkRecordsConfig workRecordsConfig = getWorkRecordsConfig(trackerProject);
			result.commentRequired = workRecordsConfig.isCommentRequired();
			result.typeRequired = workRecordsConfig.isTypeRequired();
			result.typeEnumerations = getJSEnumerationByType(workItem.getType(), "work-record-type", trackerProject.getContextId());
		}
		return result;
	}

	/**
	 * Returns the enumeration field mappings of the context keyed by mapping id, and an empty map
	 * when there is no mapping configuration. If two mappings share an id, the later one replaces
	 * the earlier.
	 */
	public static @NotNull
	Map<String, JSFieldMapping> getMappingConfiguration(@NotNull IContextId contextId) {
		EnumerationMappings mappingConfiguration = EnumerationMappings.getConfiguration(contextId, configService);
		Map<String, JSFieldMapping> result = new HashMap<String, JSFieldMapping>();
		if (mappingConfiguration != null) {
			for (EnumerationMapping item : mappingConfiguration.getMappings()) {
				result.put(item.getId(), new FieldMappingTransformer(item).transformToJS());
			}
		}
		return result;
	}

	/**
	 * Uses the tracker project of the scope, or the global context when the scope has no project.
	 */
	private static WorkRecordsConfig getWorkRecordsConfig(PortalSiteContext context) {
		String projectId = context.getScope().getProjectId();
		return getWorkRecordsConfig(projectId != null ? trackerService.getTrackerProject(projectId) : null);
	}

	/**
	 * Reads the work-records settings for the project's context, or for the global context of
	 * "default" when project is null. When nothing is stored, a new WorkRecordsConfig is returned
	 * so callers always get an object with its defaults.
	 */
	private static WorkRecordsConfig getWorkRecordsConfig(IProject project) {
		IContextId contextId = project != null ? project.getContextId() : ContextId.getGlobalContextId("default");
		IConfig readConfiguration = configService.getReadConfiguration(WORK_RECORDS_CONFIG, contextId);
		if (readConfiguration != null && readConfiguration.getData() != null) {
			WorkRecordsConfig data = (WorkRecordsConfig) readConfiguration.getData();
			return data;
		} else {
			return new WorkRecordsConfig();
		}
	}

	/**
	 * Tells whether a work-records config can be obtained for update in the project's context, or
	 * in the global context when projectId is null.
	 */
	private static boolean workRecorsConfigExist(String projectId) {
		IContextId contextId = null;
		if (projectId == null) {
			contextId = ContextId.getGlobalContextId("default");
		} else {
			contextId = trackerService.getTrackerProject(projectId).getContextId();
		}
		Object configurationForUpdate = configService.getConfigurationForUpdate(WORK_RECORDS_CONFIG, null, contextId);
		if (configurationForUpdate != null) {
			return true;
		}
		return false;
	}

	/**
	 * Builds the data for the per-type enumeration editor. For each work item type of the scope it
	 * stores the options when a type-specific configuration exists, and null otherwise, so the
	 * client can tell which types have their own settings. At project level it also fills the
	 * untyped project options and the same per-type map for the global types. The global untyped
	 * options are always filled.
	 */
	protected static TypedEnumGlobalData getTypedEnumerationData(PortalSiteContext context, String enumId) {
		TypedEnumGlobalData enumData = new TypedEnumGlobalData();
		enumData.isProjectLevel = context.getScope().getProjectId() != null;
		Object configurationForUpdate;
		IContextId contextId = PObjectDataProvider.scopeToContextId(context.getScope());
		IContextId globalContextId = ContextId.getGlobalContextId("default");

		IEnumeration types = dataService.getEnumerationForKey("WorkItem", "type", contextId);
		enumData.typedEnumerations = new LinkedHashMap<JSEnumOption, ArrayList<EnumerationInfo>>();
		dataService.getEnumerationForEnumId(new EnumType(enumId), globalContextId);
		dataService.getEnumerationForEnumId(new EnumType(enumId), contextId);
		final boolean isLinkRole = "wi-link-role".equals(enumId);
		for (Iterator iter = types.getAllOptions().iterator(); iter.hasNext();) {
			IEnumOption type = (IEnumOption) iter.next();

			JSEnumOption jsType = AbstractTransformer.transformEnumValueToJS(type);
			configurationForUpdate = configService.getConfigurationForUpdate(getConfigurationId(enumId, contextId), type.getId(), contextId);
			if (configurationForUpdate != null) {
				enumData.typedEnumerations.put(jsType, getEnumerationInfosByType(type, enumId, contextId, isLinkRole));
			} else {
				enumData.typedEnumerations.put(jsType, null);
			}
		}

		if (enumData.isProjectLevel) {
			// Project options are added only when an untyped configuration exists at project
			// level; otherwise projectEnumerations stays unset.
			configurationForUpdate = configService.getConfigurationForUpdate(getConfigurationId(enumId, contextId), null, contextId);
			if (configurationForUpdate != null) {
				enumData.projectEnumerations = getEnumerationInfosByType(null, enumId, contextId, isLinkRole);
			}

			IEnumeration globalTypes = dataService.getEnumerationForKey("WorkItem", "type", globalContextId);
			enumData.globalTypedEnumerations = new LinkedHashMap<JSEnumOption, ArrayList<EnumerationInfo>>();
			for (Iterator iter = globalTypes.getAllOptions().iterator(); iter.hasNext();) {
				IEnumOption type = (IEnumOption) iter.next();
				JSEnumOption jsType = AbstractTransformer.transformEnumValueToJS(type);
				configurationForUpdate = configService.getConfigurationForUpdate(getConfigurationId(enumId, contextId), type.getId(),
						globalContextId);
				if (configurationForUpdate != null) {
					enumData.globalTypedEnumerations.put(jsType, getEnumerationInfosByType(type, enumId, globalContextId, isLinkRole));
				} else {
					enumData.globalTypedEnumerations.put(jsType, null);
				}

			}
		}
		enumData.enumId = enumId;
		enumData.globalEnumerations = getEnumerationInfosByType(null, enumId, globalContextId, isLinkRole);

		return enumData;
	}

	public static void refreshDatabase(PortalSiteContext context) {
		IContextId contextId = PObjectDataProvider.scopeToContextId(context.getScope());
		// The job is scoped to the context id given in its parameters and is scheduled to run
		// immediately.
		JobExecutionRequest request = createJobRequest(contextId, "cydevia.jobs.refresh.enumeration", EnumerationRefreshJob.JOB_LABEL);
		IJobSchedulerService jobSchedulerService = (IJobSchedulerService) PlatformContext.getPlatform().lookupService(
				IJobSchedulerService.class);
		try {
			jobSchedulerService.scheduleImmediately(request);
		} catch (GenericJobException e) {
			logger.error(e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Builds a job request whose single parameter "scope" holds the context id; in a cluster the
	 * job is sent to all nodes.
	 */
	private static JobExecutionRequest createJobRequest(IContextId contextId, String jobName, String jobLabel) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("scope", contextId);
		ClusterService clusterService = (ClusterService) PlatformContext.getPlatform().lookupService(ClusterService.class);
		if (clusterService.isCluster()) {
			return new JobExecutionRequest(jobName, jobLabel, params, NodeSelector.ALL_NODES);
		} else {
			return new JobExecutionRequest(jobName, jobLabel, params);
		}
	}

	private static @NotNull
	String getConfigurationId(@NotNull String enumId, @NotNull IContextId contextId) {
		IEnumType enumType = TypeFactory.getInstance().getEnumType(enumId);
		IConfigurableEnumeration enumeration = (IConfigurableEnumeration) dataService.getEnumerationForEnumId(enumType, contextId);
		return enumeration.getConfigurationId();
	}

	/**
	 * True when the enumeration resolved for the context supports configuration, which is the
	 * condition getConfigurationId relies on.
	 */
	private static boolean isConfigurableEnum(@NotNull String enumId, @NotNull IContextId contextId) {
		IEnumType enumType = TypeFactory.getInstance().getEnumType(enumId);
		IEnumeration enumeration = dataService.getEnumerationForEnumId(enumType, contextId);
		return enumeration instanceof IConfigurableEnumeration;
	}

}
