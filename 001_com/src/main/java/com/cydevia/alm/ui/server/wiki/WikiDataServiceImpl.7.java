package com.cydevia.alm.ui.server.wiki;
import com.cydevia.alm.administration.web.server.security.IAdministrationPolicy;
import com.cydevia.alm.server.api.transaction.ReadOnlyTransactionImpl;
import com.cydevia.alm.shared.api.model.space.Space;
import com.cydevia.alm.shared.api.model.space.SpaceReference;
import com.cydevia.alm.shared.api.model.space.internal.InternalSpace;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.postcommit.PostCommitActionResultShared;
import com.cydevia.alm.shared.postcommit.PostCommitContextShared;
import com.cydevia.alm.shared.tracker.create.NewArtifactDialogConfiguration;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.item.SharedModelEntityItem;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IRichPage;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.ITrackerUser;
import com.cydevia.alm.tracker.model.IWikiPage;
import com.cydevia.alm.tracker.web.internal.server.ModulesDataProvider;
import com.cydevia.alm.ui.client.wiki.WikiDataService;
import com.cydevia.alm.ui.server.rpc.RPCServlet;
import com.cydevia.alm.ui.shared.wiki.WikiIndexData;
import com.cydevia.alm.ui.shared.wiki.WikiIndexDataNode;
import com.cydevia.alm.ui.shared.wiki.WikiResultData;
import com.cydevia.alm.ui.shared.wiki.useraccountvault.JSUserAccountVaultItem;
import com.cydevia.alm.ui.shared.wiki.useraccountvault.UserAccountVaultMacroData;
import com.cydevia.core.util.RunnableWEx;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.internal.security.UserAccountVault;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IPersistencePolicy;
import com.cydevia.platform.service.repository.IRepositoryConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.platform.spi.cache.InternalROTxContext;
import com.cydevia.portal.internal.server.navigation.PortalDataProvider;
import com.cydevia.portal.internal.server.navigation.WikiTreeProvider;
import com.cydevia.portal.internal.shared.navigation.JSPage;
import com.cydevia.portal.internal.shared.navigation.JSWikiSpaceNode;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.server.TransactionalExecuter;
import com.cydevia.portal.server.transformer.UserTransformer;
import com.cydevia.portal.shared.JSUser;
import com.cydevia.portal.shared.navigation.IPage;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.base.data.identification.ObjectId;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;
import com.cydevia.subterra.index.ModuleReuseDeleteContext;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WikiDataServiceImpl extends RPCServlet implements WikiDataService {
	
	private static final Logger logger = Logger.getLogger(WikiDataServiceImpl.class);
	
	private static IDataService dataService = (IDataService)PlatformContext.getPlatform().lookupService(IDataService.class);
	
	private static ITrackerService trackerService = (ITrackerService)PlatformContext.getPlatform().lookupService(ITrackerService.class);
	
	private static IRepositoryService repoService = (IRepositoryService)PlatformContext.getPlatform().lookupService(IRepositoryService.class);
	
	private IAdministrationPolicy administrationPolicy = (IAdministrationPolicy)PlatformContext.getPlatform().lookupService(IAdministrationPolicy.class);
	
	public UserAccountVaultMacroData getUserAccountVaultMacroData() {
		UserAccountVaultMacroData data = new UserAccountVaultMacroData();
		data.hasModifyPermission = administrationPolicy.canModify(null);
		data.items = new ArrayList<JSUserAccountVaultItem>();
		UserAccountVault vault = UserAccountVault.getInstance();
		for (Map.Entry<String, UserAccountVault.Credentials> record : vault.getRecords().entrySet()) {
			data.items.add(new JSUserAccountVaultItem(record.getKey(), record.getValue().getUser(), null));
		}
		return data;
	}
	
	@Override
	public WikiResultData saveAutocreate(final String xml) {
		final IContextId contextId = ContextId.getGlobalContextId("default");
		return new TransactionalExecuter<WikiResultData>() {
			
			@Override
			public WikiResultData executeImpl() {
				try {
					saveXMLToRepo(xml, null, "autocreate", contextId);
				} catch (Exception e) {
					logger.error("Error during parsing document", e);
					return null;
				}
				WikiResultData resultData = new WikiResultData();
				resultData.resultData = getWikiAutocreateMacroData(contextId);
				resultData.message = CONFIGURATION_HAS_BEEN_SAVED;
				return resultData;
			}
		}.execute();
	}

	
	private IContextId getContextId(String projectId) {
		return projectId != null ? trackerService.getTrackerProject(projectId).getContextId() : ContextId.getGlobalContextId("default");
	}
	
	@Override
	public WikiIndexData loadWikiIndexData(final PortalSiteContext context, final String spaceId) {
		return new TransactionalExecuter<WikiIndexData>() {
			
			@Override
			public WikiIndexData executeImpl() {
				ArrayList<JSWikiSpaceNode> spacesAndPages = WikiTreeProvider.getSpacesAndPages(context);
				WikiIndexData result = new WikiIndexData();
				result.nodes = suckPagesAndModules(spacesAndPages, spaceId);
				IContextId contextId = PObjectDataProvider.scopeToContextId(context.getScope());
				result.canImportModule = trackerService.getTrackerPolicy().canImportModule(contextId);
				IPersistencePolicy policy = trackerService.getDataService().getPersistencePolicy();
				String projectId = context.getScope().getProjectId();
				result.newArtifactDialogConfiguration = new NewArtifactDialogConfiguration.Factory(trackerService).create(projectId, spaceId);
				IRichPage richPage = (IRichPage)trackerService.getRichPageManager().getRichPage().project(projectId).spaceAndName(spaceId, "Home");
				String prototypeToModify = richPage.isUnresolvable() ? "WikiPage" : "RichPage";
				result.canChangeSpaceTitle = policy.canModifyInstances(prototypeToModify, contextId);
				result.canReadDocuments = policy.canReadInstances("Module", contextId);
				result.cannotUseReqIfExportReason = trackerService.getTrackerPolicy().getCannotUseReqIfReason(contextId, false);
				result.cannotUseReqIfImportReason = trackerService.getTrackerPolicy().getCannotUseReqIfReason(contextId, true);
				
				boolean canDeleteSpace = administrationPolicy.canModify(contextId);
				if (canDeleteSpace){
					boolean containsWiki = false;
					boolean containsModule = false;
					boolean canDeleteModules = true;
					boolean canDeleteWikiPages = true;
					for (WikiIndexDataNode node: result.nodes){
						if (node.isModule) {
							containsModule = true;
							canDeleteModules = canDeleteModules && node.canBeDeleted;
						} else if (node.isWikiPage) {
							canDeleteWikiPages = canDeleteWikiPages && node.canBeDeleted;
						} else {
							containsWiki = true;
						}
					}
					canDeleteSpace = (!containsWiki || canDeleteWikiPages) && 
						  (!containsModule || canDeleteModules);
				}
				result.canDeleteSpace = canDeleteSpace;
				return result;
			}
		}.execute();
	}
	
	private ArrayList<WikiIndexDataNode> suckPagesAndModules(ArrayList<JSWikiSpaceNode> spacesAndPages, String spaceId) {
		ArrayList<WikiIndexDataNode> result = new ArrayList<WikiIndexDataNode>();
		if (spaceId == null || spaceId.trim().isEmpty()) {
			spaceId = "_default";
		}
		for (Object rawSpace : spacesAndPages) {
			JSWikiSpaceNode spaceNode = (JSWikiSpaceNode)rawSpace;
			if (spaceNode.id.equals(spaceId)) {
				for (Object rawPage : spaceNode.pages) {
					IPage page = (IPage)rawPage;
					if ("_index".equals(page.getID())) {
						continue;
					}
					WikiIndexDataNode dataNode = new WikiIndexDataNode();
					dataNode.id = page.getName();
					dataNode.name = page.getTitleOrName();
					dataNode.urlHash = page.getUrlHash();
					dataNode.iconUrl = page.getIconUrl();
					dataNode.space = spaceNode.id;
					dataNode.scope = page.getPortalSite().getContext().getScope();
					if (page instanceof JSPage) {
						convertModule(page, dataNode);
						convertRichPage(page, dataNode);
					} else {
						convertPage(spaceNode, page, dataNode);
					}
					result.add(dataNode);
				}
			}
		}
		Collections.sort(result, new Comparator<WikiIndexDataNode>() {
			
			@Override
			public int compare(WikiIndexDataNode o1, WikiIndexDataNode o2) {
				return o1.name.toLowerCase().compareTo(o2.name.toLowerCase());
			}
		});
		return result;
	}
	
	private void convertPage(JSWikiSpaceNode spaceNode, IPage page, WikiIndexDataNode dataNode) {
		String projectId = page.getPortalSite().getContext().getScope().getProjectId();
		Map<String, Object> pageParameters = WikiTreeProvider.wikiServiceAccessor.getPage(projectId, spaceNode.id, page.getName());
		dataNode.created = (Date)pageParameters.get("created");
		dataNode.updated = (Date)pageParameters.get("updated");
		dataNode.spaceTitle = (String)pageParameters.get("spaceTitle");
		String author = (String)pageParameters.get("author");
		if (author != null) {
			ITrackerUser authorrUser = trackerService.getTrackerUser(author);
			UserTransformer authorTr = new UserTransformer(authorrUser);
			dataNode.author = (JSUser)authorTr.transformToJS(null, true, null, null, true, true, null);
		}
		String updatedBy = (String)pageParameters.get("updatedBy");
		if (updatedBy != null) {
			ITrackerUser apdatedByUser = trackerService.getTrackerUser(updatedBy);
			UserTransformer updatedByTr = new UserTransformer(apdatedByUser);
			dataNode.updatedBy = (JSUser)updatedByTr.transformToJS(null, true, null, null, true, true, null);
		}
		dataNode.revision = (String)pageParameters.get("revision");
		IWikiPage wikiPage = getWikiPage(dataNode, projectId);
		dataNode.canBeDeleted = wikiPage == null || wikiPage.can().delete();
	}
	
	@Nullable
	private IWikiPage getWikiPage(@NotNull WikiIndexDataNode dataNode, @Nullable String projectId) {
		ILocalId wikiId = getWikiLocalId(dataNode.getSpaceTitleOrName(), dataNode.name, dataNode.revision);
		IContextId ctxId = projectId == null ? ContextId.getGlobalContextId() : trackerService.getProjectsService().getProject(projectId).getContextId();
		IObjectId id = ObjectId.getCrossContextObjectId(ctxId, wikiId);
		return (IWikiPage)dataService.getInstance(id);
	}
	
	@NotNull
	private ILocalId getWikiLocalId(@Nullable String spaceId, @NotNull String wikiName, @Nullable String revision) {
		ILocalId lid;
		if (spaceId != null) {
			lid = LocalId.getLocalIdWithContainer("WikiPage", LocalId.getLocalId("spaceId", spaceId), wikiName);
		} else {
			lid = LocalId.getLocalId("WikiPage", wikiName);
		}
		if (revision != null) {
			lid = lid.setRevision(revision);
		}
		return lid;
	}
	
	private void convertModule(IPage page, WikiIndexDataNode dataNode) {
		IModule module = ModulesDataProvider.getModule(page.getPortalSite().getContext().getScope());
		if (module == null || module.isUnresolvable() || !module.can().read()) {
			return;
		}
		dataNode.created = module.getCreated();
		dataNode.updated = module.getUpdated();
		dataNode.spaceTitle = module.getFolder().getTitle();
		if (module.getAuthor() != null) {
			UserTransformer authorTr = new UserTransformer(module.getAuthor());
			dataNode.author = (JSUser)authorTr.transformToJS(null, true, null, null, true, true, null);
		}
		if (module.getUpdatedBy() != null) {
			UserTransformer updatedByTr = new UserTransformer(module.getUpdatedBy());
			dataNode.updatedBy = (JSUser)updatedByTr.transformToJS(null, true, null, null, true, true, null);
		}
		dataNode.isModule = true;
		dataNode.hasDerived = !module.getDerivedModules().isEmpty();
		dataNode.revision = module.getDataRevision();
		dataNode.canManageDoc = module.can().manageDocument();
		dataNode.canBeDeleted = module.can().delete();
	}

	
	private void convertRichPage(IPage page, WikiIndexDataNode dataNode) {
		IScope scope = page.getPortalSite().getContext().getScope();
		String projectId = scope.getProjectId();
		String pagePath = scope.getDSPath();
		if(PortalDataProvider.richPageExists(projectId, pagePath,  null)) {
			IRichPage richPage = (IRichPage)trackerService.getRichPageManager().getRichPage().project(projectId).path(pagePath);
			if(!richPage.can().read()) {
				return;
			}
			dataNode.isRichPage = true;
			dataNode.created = richPage.getCreated();
			dataNode.updated = richPage.getUpdated();
			dataNode.spaceTitle = richPage.getFolder().getTitle();
			if (richPage.getAuthor() != null) {
				UserTransformer authorTr = new UserTransformer(richPage.getAuthor());
				dataNode.author = (JSUser)authorTr.transformToJS(null, true, null, null, true, true, null);
			}
			if (richPage.getUpdatedBy() != null) {
				UserTransformer updatedByTr = new UserTransformer(richPage.getUpdatedBy());
				dataNode.updatedBy = (JSUser)updatedByTr.transformToJS(null, true, null, null, true, true, null);
			}
			dataNode.revision = richPage.getDataRevision();
			dataNode.canBeDeleted = richPage.can().delete();
		}
		
		
	}
	
	@Override
	@NotNull
	public ArrayList<SharedModelEntityItem<SpaceReference>> getAvailableSpaces(
			@NotNull final IScope scope) {
		return new TransactionalExecuter<ArrayList<SharedModelEntityItem<SpaceReference>>>() {
			
			@Override
			public ArrayList<SharedModelEntityItem<SpaceReference>> executeImpl() {
				return getAvailableSpacesOutOfTransaction(scope);
			}
		}.execute();
	}
	
	@NotNull
	public static ArrayList<SharedModelEntityItem<SpaceReference>> getAvailableSpacesOutOfTransaction(
			@NotNull IScope scope) {
		
		ReadOnlyTransactionImpl transaction = new ReadOnlyTransactionImpl();
		//noinspection unchecked
		IterableWithSize<Space> spaces = (IterableWithSize<Space>)transaction.spaces().getSpaces().project(scope.getProjectId()).path(null);
		ArrayList<SharedModelEntityItem<SpaceReference>> result = new ArrayList<SharedModelEntityItem<SpaceReference>>();
		for (Space space : spaces) {
			result.add(((InternalSpace)space).asSharedItem());
		}
		return result;
	}
	
	@Override
	public boolean pageExist(final String projectId, final String spaceId, final String pageName) {
		return new TransactionalExecuter<Boolean>() {
			
			@Override
			public Boolean executeImpl() {
				ReadOnlyTransactionImpl transaction = new ReadOnlyTransactionImpl();
				return ((InternalSpace)transaction.spaces().getBy().project(projectId).space(spaceId)).pageOrDocumentExists(pageName);
			}
		}.execute();
	}
	
	@Override
	public PostCommitActionResultShared<String> deleteWikiIndexData(final ArrayList<WikiIndexDataNode> data) {
		return PostCommitContextShared.getInstance().execute(new RunnableWEx<String>() {
			@Override
			public String runWEx() throws Exception {
				List<WikiIndexDataNode> datas = new ArrayList<WikiIndexDataNode>(data);
				List<WikiIndexDataNode> modules = new ArrayList<WikiIndexDataNode>();
				List<WikiIndexDataNode> richPages = new ArrayList<WikiIndexDataNode>();
				Iterator<WikiIndexDataNode> i = datas.iterator();
				while (i.hasNext()) {
					WikiIndexDataNode widn = i.next();
					if (widn.isModule) {
						modules.add(widn);
						i.remove();
					} else if (widn.isRichPage) {
						richPages.add(widn);
						i.remove();
					}
				}
				deleteModules(modules);
				deleteRichPages(richPages);
				deleteObjects(datas);
				
				return Localization.getString("form.documentsAndWiki.message.itemsDeleted");
			}
		});
	}
	
	private void deleteRichPages(@NotNull final List<WikiIndexDataNode> richPageNodes) {
		new TransactionalExecuter<String>() {
			
			@Override
			public String executeImpl() {
				for (WikiIndexDataNode richPageNode : richPageNodes) {
					String projectId = richPageNode.scope.getProjectId();
					String pagePath = richPageNode.scope.getDSPath();
					IRichPage richPage = (IRichPage)trackerService.getRichPageManager().getRichPage().project(projectId).path(pagePath);
					richPage.delete();
				}
				return null;
			}
		}.execute();
	}
	
	private void deleteObjects(@NotNull final List<WikiIndexDataNode> datas) {
		new TransactionalExecuter<String>() {
			
			@Override
			public String executeImpl() {
				for (WikiIndexDataNode widn : datas) {
					if (!isSinglePathSegment(widn.space) || !isSinglePathSegment(widn.id)) {
						throw new IllegalArgumentException("Invalid wiki page location: " + widn.space + "/" + widn.id);
					}
					IScope scope = widn.scope;
					ILocation loc = getSpaceRepositoryLocation(scope.getProjectId(), widn.space);
					loc = loc.append(widn.id);
					IRepositoryConnection connection = repoService.getConnection(loc);
					connection.delete(loc);
				}
				return null;
			}
		}.execute();
	}
	
	private static boolean isSinglePathSegment(@Nullable String name) {
		return name != null && !name.isEmpty() && !".".equals(name) && !"..".equals(name)
				&& name.indexOf('/') < 0 && name.indexOf('\\') < 0;
	}
	
	private void deleteModules(@NotNull final List<WikiIndexDataNode> modules) {
		try {
			try (ModuleReuseDeleteContext moduleReuseDeleteContext = new ModuleReuseDeleteContext(ModuleReuseDeleteContext.ModuleAction.DELETE); 
					InternalROTxContext internalROTxContext = new InternalROTxContext()) {
				new TransactionalExecuter<Object>() {
					
					@Override
					public Object executeImpl() {
						for (WikiIndexDataNode widn : modules) {
							IModule moduleToDelete = ModulesDataProvider.getModule(widn.scope);
							moduleToDelete.delete();
						}
						return null;
					}
				}.execute();
			}
		} catch (Throwable thrown) {
			throw rethrow$(thrown);
		}
	}
	
	@Override
	public boolean spaceExists(String projectId, String spaceId) {
		Collection<String> spaceIds = WikiTreeProvider.getSpaces(projectId);
		for (String id: spaceIds) {
			if (id != null && id.equals(spaceId)) {
				return true;
			}
		}
		if (projectId != null) {
			ITrackerProject project = trackerService.getTrackerProject(projectId);
			ILocation location = Location.getLocation(spaceId);
			IModule module = trackerService.getModuleManager().getModule(project, location);
			if (!module.isUnresolvable()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean createSpace(@NotNull final String projectId, @NotNull final String spaceId, @Nullable final String spaceTitle) {
		return new TransactionalExecuter<Boolean>() {
			@Override
			public Boolean executeImpl() {
				ILocation location = getSpaceRepositoryLocation(projectId, spaceId);
				IRepositoryConnection connection = repoService.getConnection(location);
				connection.makeFolders(location);
				IRichPage page = (IRichPage)trackerService.getRichPageManager().createRichPage().project(StringUtils.getNullOrNotEmpty(projectId)).spaceAndName(spaceId, "Home");
				page.setTitle(spaceTitle);
				page.save();
				return Boolean.valueOf(true);
			}
		}.execute().booleanValue();
	}
}
