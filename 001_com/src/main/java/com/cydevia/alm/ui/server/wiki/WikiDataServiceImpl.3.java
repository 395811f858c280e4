package com.cydevia.alm.ui.server.wiki;

import com.cydevia.alm.administration.web.internal.server.portlets.LDAPConfigurationPortlet;
import com.cydevia.alm.administration.web.server.security.IAdministrationPolicy;
import com.cydevia.alm.portal.web.shared.layouts.sections.SourceLayout;
import com.cydevia.alm.projects.ILDAPUserSynchronization;
import com.cydevia.alm.projects.ldap.LDAPConfig;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.web.internal.server.EnumerationDataProvider;
import com.cydevia.alm.tracker.web.internal.server.LayoutDataHandler;
import com.cydevia.alm.tracker.web.internal.server.LocationConfig;
import com.cydevia.alm.ui.client.wiki.WikiDataService;
import com.cydevia.alm.ui.server.rpc.RPCServlet;
import com.cydevia.alm.ui.server.wiki.util.AutoAssignXMLProcessor;
import com.cydevia.alm.ui.shared.wiki.WikiResultData;
import com.cydevia.alm.ui.shared.wiki.WikiXMLEditorMacroData;
import com.cydevia.alm.ui.shared.wiki.autoassign.JSAutoAssignRule;
import com.cydevia.alm.ui.shared.wiki.autoassign.WikiAutoAssignData;
import com.cydevia.alm.ui.shared.wiki.ldap.WikiLdapSyncMacroData;
import com.cydevia.alm.ui.shared.wiki.ldap.WikiLdapSyncReport;
import com.cydevia.alm.ui.shared.wiki.notifications.JSNotificationElement;
import com.cydevia.alm.ui.shared.wiki.notifications.JSNotificationEvent;
import com.cydevia.alm.ui.shared.wiki.notifications.JSNotificationTarget;
import com.cydevia.alm.ui.shared.wiki.notifications.NotificationLayoutsMacroData;
import com.cydevia.alm.ui.shared.wiki.notifications.NotificationSettingsMacroData;
import com.cydevia.alm.ui.shared.wiki.notifications.NotificationsMacroData;
import com.cydevia.alm.ui.shared.wiki.scheduler.SchedulerMacroData;
import com.cydevia.core.util.EscapeChars;
import com.cydevia.core.util.exceptions.ExceptionUtils;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.scheduler.IJobSchedulerService;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.repository.internal.config.Config;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.portal.server.TransactionalExecuter;
import com.cydevia.portal.server.transformer.AbstractTransformer;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.ListAllowedValues;
import com.cydevia.portal.shared.wiki.WikiMacro;
import com.cydevia.psvn.core.notifications.INotificationEvent;
import com.cydevia.psvn.core.notifications.INotificationEventHandler;
import com.cydevia.psvn.core.notifications.NotificationSettings;
import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.IJSUIValue;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WikiDataServiceImpl extends RPCServlet implements WikiDataService {
	
	private static final Logger logger = Logger.getLogger(WikiDataServiceImpl.class);

	private static IDataService dataService = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);
	private static INotificationEventHandler eventHandler = (INotificationEventHandler) PlatformContext.getPlatform().lookupService(INotificationEventHandler.class);
	private static ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
	private static IRepositoryConfigService configService = (IRepositoryConfigService) PlatformContext.getPlatform().lookupService(IRepositoryConfigService.class);
	private static IRepositoryService repoService = (IRepositoryService) PlatformContext.getPlatform().lookupService(IRepositoryService.class);

	/**
	 * Repository connections are looked up through the "default" repository root.
	 */
	private static final ILocation CONFIG_REPO_LOCATION = Location.getLocationWithRepository("default", "/");

	private static IContextService contextService = (IContextService) PlatformContext.getPlatform().lookupService(IContextService.class);
	private static IJobSchedulerService schedulerService = (IJobSchedulerService) PlatformContext.getPlatform().lookupService(IJobSchedulerService.class);
	
	private IAdministrationPolicy administrationPolicy = (IAdministrationPolicy) PlatformContext.getPlatform().lookupService(IAdministrationPolicy.class);



	protected WikiAutoAssignData getAutoAssignData(final IContextId context, int ruleIndex, final boolean addBelow) {
		WikiAutoAssignData data = new WikiAutoAssignData();
		data.detailRuleIndex = ruleIndex;
		data.configurationExists = existsConfiguration(context, "autoassignment.xml", ".cydevia/tracker/");
		data.addBelow = addBelow;
		data.hasModifyPermission = administrationPolicy.canModify(context);


		IPObjectList searchInstances = getAssignableUsers(context);
		for (Object object : searchInstances) {
			IUser user = (IUser) object;
			data.availableUsers.add(new JSEnumOption(user.getId(), user.getName(), null));
		}
		
		// The document is fetched for update rather than read-only. When no autoassignment
		// configuration exists for the context, the user list is still returned and there are no
		// rules.
		Document doc = (Document) configService.getConfigurationForUpdate("com.cydevia.alm.tracker.autoassignment", context);
		if (doc == null) {
			return data; // does not exist
		}

		List<Element> ruleElements = DOMHelper.getContainedElements(doc.getDocumentElement(), "rule");
		for (Element ruleElement : ruleElements) {
			JSAutoAssignRule jsRule = new JSAutoAssignRule();
			// Assignees are matched against availableUsers, so that list must be filled before the
			// rules are parsed.
			jsRule.assignees = AutoAssignXMLProcessor.parseAssigneesFrom(ruleElement, data.availableUsers);
			jsRule.conditions = AutoAssignXMLProcessor.parseConditionsFrom(ruleElement);
			data.rules.add(jsRule);
		}

		return data;
	}


	private IPObjectList getAssignableUsers(final IContextId context) {
		ISecurityService securityService = dataService.getSecurityService();
		// A set, so a user who has both the global and the project role is queried only once.
		Set<String> userNames = new HashSet<String>();
		userNames.addAll(securityService.getUsersForGlobalRole("assignable"));
		userNames.addAll(securityService.getUsersForContextRole("project_assignable", context));

		// Builds a query of the form "id:alice OR id:bob" for the users found. If no user has a
		// non-empty local object name, the query string is empty.
		StringBuffer ids = new StringBuffer();
		boolean first = true;
		for (String userName : userNames) {
			IUser user = trackerService.getProjectsService().getUser(userName);

			// Users without a local object name are left out of the query, and the separator is
			// only written between names that are kept.
			if (user.getLocalId().getObjectName() != null && !user.getLocalId().getObjectName().isEmpty()) {
				if (first) {
					first = false;
				} else {
					ids.append(" OR ");
				}
				ids.append("id");
				ids.append(":");
				ids.append(user.getLocalId().getObjectName());
			}
		}
		return dataService.searchInstances("User", ids.toString(), "name");
	}



	@Override
	public WikiResultData startStopScheduler(final boolean startScheduler) {
		
		WikiResultData result = new WikiResultData();
		SchedulerMacroData data = new SchedulerMacroData();

		try {
			if (startScheduler) {
				schedulerService.startScheduler();
			} else {
				schedulerService.stopScheduler();
			}
		} catch (GenericJobException e) {
			logger.error("Unable to start / stop scheduler", e);
			// The cause message is escaped before it is wrapped in HTML, so markup in the text is
			// shown as text.
			result.message = new StringBuilder("<span style='color:red'>").append(EscapeChars.toDisableTags(ExceptionUtils.getCauseMessage(e))).append("</span>").toString();
		}

		// The state is read again after the attempt, so it reflects the real result even when
		// start or stop failed.
		data.running = schedulerService.isSchedulerRunning();
		data.hasModifyPermission = administrationPolicy.canModify(null);

		result.resultData = data;
		String changeStateMessage = (startScheduler) ? Localization.getString("administration.scheduler.started") : Localization.getString("administration.scheduler.stopped");
		// A failure message set in the catch block takes precedence over the started or stopped
		// message.
		result.message = (result.message == null) ? changeStateMessage : result.message;
		return result;
	}


	private SchedulerMacroData getSchedulerStateData() {
		SchedulerMacroData data = new SchedulerMacroData();
		data.running = schedulerService.isSchedulerRunning();
		data.hasModifyPermission = administrationPolicy.canModify(null);
		return data;
	}


	@Override
	public WikiLdapSyncReport synchronizeUsers(final boolean create, final boolean update) {
		ILDAPUserSynchronization.ILDAPUserSynchronizationReport report = trackerService.getProjectsService().getLDAPUserSynchronization().synchronizeUsers(create, update);

		WikiLdapSyncReport clientReport = new WikiLdapSyncReport();
		// Each list may be null; a null list counts as zero users.
		clientReport.usersCreated = (report.getCreatedUsers() == null) ? 0 : report.getCreatedUsers().size();
		clientReport.usersCreatedText = LDAPConfigurationPortlet.ReportHelper.renderUsers(report.getCreatedUsers());
		clientReport.usersUpdated = (report.getUpdatedUsers() == null) ? 0 : report.getUpdatedUsers().size();
		clientReport.usersUpdatedText = LDAPConfigurationPortlet.ReportHelper.renderUsers(report.getUpdatedUsers());
		clientReport.userNotInLdap = (report.getCydeviaUsersNotInLDAP() == null) ? 0 : report.getCydeviaUsersNotInLDAP().size();
		clientReport.userNotInLdapText = LDAPConfigurationPortlet.ReportHelper.renderUsers(report.getCydeviaUsersNotInLDAP());
		
		if (report.getMessages()!= null){
			for (Object object : report.getMessages()) {
				ILDAPUserSynchronization.Message message = (ILDAPUserSynchronization.Message) object;
				// Each message becomes a pair in insertion order: severity first, then text.
				// Because it is a set, an identical severity and text collapse into one entry.
				LinkedHashSet<String> m = new LinkedHashSet<String>();
				m.add( ILDAPUserSynchronization.Message.severityToString( message.getSeverity() ));
				m.add(message.getText());
				clientReport.messages.add( m );
			}
		}
		
		

		return clientReport;
	}


	private WikiLdapSyncMacroData getLdapSyncData() {
		// Always reads the global "default" context, so the LDAP settings are not per project.
		Config config = (Config) configService.getReadConfiguration("ldap", ContextId.getGlobalContextId("default")); //$NON-NLS-1$ //$NON-NLS-2$

		LDAPConfig ldapConfig = (LDAPConfig) config.getData();
		
		WikiLdapSyncMacroData data = new WikiLdapSyncMacroData();
		
		data.enabled = ldapConfig.isEnabled();
		data.allowedForWebservices =  ldapConfig.isAllowedForWebservices();
		data.allowedForESignatures =  ldapConfig.isAllowedForESignatures();
		data.LDAPHost = ldapConfig.getLDAPHost();  
		data.userIdAttribute =  ldapConfig.getUserIdAttribute();  
		data.baseDN = ldapConfig.getBaseDN();
		data.bindDN = ldapConfig.getBindDN();
		data.descriptionMappings = ldapConfig.getDescriptionMappings();
		data.emailMappings = ldapConfig.getEmailMappings();
		data.nameMappings = ldapConfig.getNameMappings();
		data.groupDN = ldapConfig.getGroupDN();
		data.groupMemberAttribute = ldapConfig.getGroupMemberAttribute();
		data.searchFilter = ldapConfig.getSearchFilter();
		data.searchSizeLimit = ldapConfig.getSearchSizeLimit();
		data.searchSubTree = ldapConfig.getSearchSubtree();

		data.hasModifyPermission = administrationPolicy.canModify(null);

		
		return data;
	}

	
	@Override
	public WikiResultData saveLdapSync(final String xml) {
		return new TransactionalExecuter<WikiResultData>() {
			@Override
			public WikiResultData executeImpl() {
				WikiResultData result = new WikiResultData();
				try {
					// Runs inside TransactionalExecuter. If saving fails, the error is only logged
					// and the message stays unset; the current LDAP data is still returned.
					saveXMLToRepo(xml, null, "ldap", ContextId.getGlobalContextId("default"));
					result.message = WikiDataServiceImpl.CONFIGURATION_HAS_BEEN_SAVED;
				} catch (Exception e) {
					logger.error("Unable to save XML", e);
				}
				// Reloads the settings after the save attempt, so the client sees what is actually
				// stored.
				result.resultData = getLdapSyncData();
				return result;
			}
		}.execute();
		
	}

	private WikiXMLEditorMacroData getNotificationLayoutsDetail(final String wiType, final String filename, final String projectId) {
		WikiXMLEditorMacroData data = new WikiXMLEditorMacroData();
		data.type = "notification-layouts"; //$NON-NLS-1$
		data.pathToRepo = new StringBuilder(".cydevia/notifications/layout/").append(filename).append(".xml").toString(); // $NON-NLS-1$ //$NON-NLS-2$
		data.filename = filename;
		data.projectId = projectId;
		data.params = new LinkedHashMap<String, String>();
		data.params.put("type", wiType); //$NON-NLS-1$
		IContextId contextId = getContextId(projectId);
		data.hasModifyPermission = administrationPolicy.canModify(contextId);

		// The config id must match the one built in getNotificationLayoutsData from the file name
		// with its extension. For example, the filename "created" gives
		// "notification_layout_created.xml" in both places, so either path defines it only once.
		String configId = new StringBuilder("notification_layout_").append(filename).append(".xml").toString();
		// Checking and defining happen under one lock on the shared static service, so two
		// requests cannot both define the same id.
		synchronized (configService) {
			if (!configService.isConfigurationDefined(configId)) {
                configService.defineConfiguration(configId, true, false, data.pathToRepo, new LayoutDataHandler());
			}
		}
		
		// check whether the layout file exists
		data.existConfiguration = existsConfiguration(contextId, filename, ".cydevia/notifications/layout/");
	
		LocationConfig config = (LocationConfig) configService.getReadConfiguration(configId,wiType,contextId).getData();
		if (config == null || config.getData() == null) {
			// A missing layout falls back to the "updated" layout with no project, so the fallback
			// reads the global context. The recursion stops there because "updated" never recurses
			// again.
			if (!"updated".equals(filename)) {
				data.defaultData = true;
				WikiXMLEditorMacroData defaultData = getNotificationLayoutsDetail(null, "updated", null);
				data.xml = defaultData.xml;
			} else {
				data.xml = Localization.getString("administration.message.defaultXmlTemplateNotExist");
				data.defaultData = false;
			}
		} else {
			// A stored "updated" layout only counts as existing when no project is given; for a
			// project it may be the fallback read from the global context, so the earlier
			// existence check on the project folder stands.
			if (!filename.equals("updated") || projectId == null) {
				data.existConfiguration = true;
			}
			SourceLayout sourceLayout = (SourceLayout) config.getData();
			data.xml = sourceLayout.xmlContent;
		}
		return data;
	}

	
	private WikiMacro.Data getNotificationLayoutsData(final IContextId contextId) {
		return new TransactionalExecuter<WikiMacro.Data>(){

			@Override
			public WikiMacro.Data executeImpl() {
				
				// Lists the layout folder of the given context through the connection of the
				// "default" repository root.
				ILocation layoutFolder = contextService.getContextforId(contextId).getLocation().append(".cydevia/notifications/layout/");
				List<String> filenames = new ArrayList<String>();
				List<?> subLocations = repoService.getConnection(CONFIG_REPO_LOCATION).getSubLocations(layoutFolder, false);
				for (Object object : subLocations) {
					ILocation loc = (ILocation) object;
					String filename = loc.getLastComponent();

					// The file name from the repository already ends in ".xml", so no suffix is
					// added here. The id then equals the one that getNotificationLayoutsDetail
					// builds from the bare name.
					String configId = new StringBuilder("notification_layout_").append(filename).toString();
					synchronized (configService) {
						if (!configService.isConfigurationDefined(configId)) {
			                configService.defineConfiguration(configId, true, false, new StringBuilder(".cydevia/notifications/layout/").append(filename).toString(), new LayoutDataHandler());
						}
					}
					// The ".xml" part is removed so the client gets the bare names that
					// getNotificationLayoutsDetail expects. replaceAll removes every occurrence,
					// not just the trailing one.
					filenames.add(filename.replaceAll("\\.xml", ""));
				}


				NotificationLayoutsMacroData data = new NotificationLayoutsMacroData();
				data.filenames = filenames;
				// Work item types come from the context, so the client offers only the types
				// defined there.
				IEnumeration types = dataService.getEnumerationForKey("WorkItem","type",contextId);
				data.wiTypes = AbstractTransformer.transformEnumCollectionToJS(types.getAllOptions());

				data.hasModifyPermission = administrationPolicy.canModify(contextId);

				return data;
			}
			
		}.execute();
	}

	
	protected WikiMacro.Data getWikiNotificationSettingsMacroData(final IContextId contextId) {

		NotificationSettings settings = (NotificationSettings) configService.getReadConfiguration("com.cydevia.psvn.notification.settings",contextId).getData();
		NotificationSettingsMacroData result = new NotificationSettingsMacroData();
		// Missing values become empty strings and present values are trimmed, so the client never
		// gets null.
		result.sender = (settings.getSender() != null) ? settings.getSender().trim() : "";
		result.smtpHost = settings.getSMTPHost() != null ? settings.getSMTPHost().trim() : "";
		result.subjectPrefix = settings.getSubjectPrefix() != null ? settings.getSubjectPrefix().trim() : "";
		result.hasModifyPermission = administrationPolicy.canModify(contextId);
		return result;
	}

	protected WikiMacro.Data getWikiNotificationMacroData(IContextId contextId) {
		NotificationsMacroData data = new NotificationsMacroData();
		Document cfgDoc = (Document) configService.getReadConfiguration("com.cydevia.psvn.event.notification.targets",contextId).getData();
		Element root = cfgDoc.getDocumentElement();
		List<Element> containedNotificationsElements = getContainedNotificationsElements(root);
		data.elements = transformNotificationsElements(containedNotificationsElements);
		data.allowedTargets = new ListAllowedValues(getAllDefinedTargets());
		data.allowedEvents = new ListAllowedValues(getAllDefinedEvents());
		data.hasModifyPermission = administrationPolicy.canModify(contextId);

		IProject project = trackerService.getProjectsService().getProjectForContextId(contextId);
		// Existence is checked in the project's own notifications folder.
		data.existConfiguration = EnumerationDataProvider.existsConfiguration("notifications.xml", project, ".cydevia/notifications/");
		return data;
	}

	private ArrayList<IJSListItem> transformNotificationsElements(List<Element> containedNotificationsElements) {
		ArrayList<IJSListItem> result = new ArrayList<IJSListItem>();
		for (Element element : containedNotificationsElements) {
			JSNotificationElement notifEl = new JSNotificationElement();

			JSNotificationEvent event = new JSNotificationEvent(element
					.getTagName());
			notifEl.setEvent(event);
			// Only attributes present on the element are copied; missing ones stay unset instead
			// of becoming empty strings.
			if (element.hasAttribute("priority")) { //$NON-NLS-1$
				notifEl
						.setValue("priority", element
								.getAttribute("priority")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (element.hasAttribute("statusFrom")) { //$NON-NLS-1$
				notifEl.setValue("statusFrom", element
						.getAttribute("statusFrom")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (element.hasAttribute("statusTo")) { //$NON-NLS-1$
				notifEl.setValue("statusTo", element.getAttribute("statusTo")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (element.hasAttribute("subject")) { //$NON-NLS-1$
				notifEl.setValue("subject", element.getAttribute("subject")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (element.hasAttribute("fields")) { //$NON-NLS-1$
				notifEl.setValue("fields", element.getAttribute("fields")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (element.hasAttribute("exceptFields")) { //$NON-NLS-1$
				notifEl.setValue("exceptFields", element //$NON-NLS-1$
						.getAttribute("exceptFields")); //$NON-NLS-1$
			}
			if (element.hasAttribute("filter")) { //$NON-NLS-1$
				notifEl.setValue("filter", element.getAttribute("filter")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (element.hasAttribute("layout")) { //$NON-NLS-1$
				notifEl.setValue("layout", element.getAttribute("layout")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (element.hasAttribute("roles")) { //$NON-NLS-1$
				notifEl.setValue("roles", element.getAttribute("roles")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (element.hasAttribute("status")) { //$NON-NLS-1$
				notifEl.setValue("status", element.getAttribute("status")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// Targets are always set, and an event with no child targets gets an empty list.
			notifEl.setValue("targets", getTargetElements(element)); //$NON-NLS-1$
			result.add(notifEl);
		}

		return result;
	}

	/**
	 * Event ids are sorted so the client list has a stable alphabetical order.
	 */
	private ArrayList<? extends IJSUIValue> getAllDefinedEvents() {
		ArrayList result = new ArrayList();
		ArrayList ids = new ArrayList();
		for (Iterator iterator = INotificationEvent.EVENT_IDS.iterator(); iterator.hasNext();) {
			String id = (String) iterator.next();
			ids.add(id);
		}

		Collections.sort(ids);

		for (Iterator iterator = ids.iterator(); iterator.hasNext();) {
			String id = (String) iterator.next();
			result.add(new JSNotificationEvent(id));
		}

		return result;
	}

	/**
	 * Target ids are sorted the same way as events, for a stable order.
	 */
	private ArrayList<? extends IJSUIValue> getAllDefinedTargets() {
		ArrayList result = new ArrayList();
		ArrayList ids = new ArrayList();
		for (Iterator iterator = eventHandler.getTargets().iterator(); iterator.hasNext();) {
			String id = (String) iterator.next();
			ids.add(id);
		}

		Collections.sort(ids);

		for (Iterator iterator = ids.iterator(); iterator.hasNext();) {
			String id = (String) iterator.next();
			result.add(new JSNotificationTarget(id));
		}

		return result;
	}

	private ArrayList<JSNotificationTarget> getTargetElements(Element eventCfg) {
		NodeList nodes = eventCfg.getChildNodes();
		ArrayList<JSNotificationTarget> result = new ArrayList<JSNotificationTarget>();

		// Only direct element children become targets; an "except" child is skipped here, and its
		// own children are added below with the "except" flag set.
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if ((node instanceof Element)
					&& !"except".equals(node.getNodeName())) { //$NON-NLS-1$
				JSNotificationTarget target = transformNotificationTarget(node);
				result.add(target);
			}
		}

		// getElementsByTagName searches the whole subtree, so an "except" nested deeper than a
		// direct child is picked up as well; only the first match in document order is read.
		NodeList exceptNodes = eventCfg.getElementsByTagName("except"); //$NON-NLS-1$
		if (exceptNodes.getLength() > 0) {
			// Assuming only one
			Node exceptConfig = exceptNodes.item(0);
			NodeList nodesExcept = exceptConfig.getChildNodes();
			for (int i = 0; i < nodesExcept.getLength(); i++) {
				Node node = nodesExcept.item(i);
				if ((node instanceof Element)) {
					JSNotificationTarget target = transformNotificationTarget(node);
					target.setValue("except", true); //$NON-NLS-1$
					result.add(target);
				}
			}
		}
		return result;
	}

	/**
	 * Every attribute of the target element is copied unchanged as a string value under its own
	 * name.
	 */
	private JSNotificationTarget transformNotificationTarget(Node node) {
		Element el = (Element) node;
		JSNotificationTarget target = new JSNotificationTarget(el.getTagName());
		NamedNodeMap attributes = el.getAttributes();
		if (attributes != null) {
			for (int i = 0; i < attributes.getLength(); i++) {
				Node attNode = attributes.item(i);
				String nodeName = attNode.getNodeName();
				String nodeValue = attNode.getNodeValue();
				target.setValue(nodeName, nodeValue);
			}
		}
		return target;
	}
}
