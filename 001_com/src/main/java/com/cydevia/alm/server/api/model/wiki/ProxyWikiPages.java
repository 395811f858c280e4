/*
 * Provides the wiki page collection API on top of the tracker service: listing the pages of a
 * space, loading a page by reference, checking whether a page exists and creating one. Each
 * operation returns a selector object, and its reference method does the work when given a space
 * or page reference, so nothing is fetched before that call. Listing, loading and creation turn a
 * reference into a cross-context object id through constructObjectId. They then fetch the legacy
 * page from the data service and wrap it in a ProxyWikiPage that shares this instance's
 * transaction. The existence check goes through WikiPageManager instead.
 */
package com.cydevia.alm.server.api.model.wiki;

import com.cydevia.alm.server.api.model.ProxyModelObjectsBase;
import com.cydevia.alm.server.api.model.space.SpaceSelectorImpl;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.model.space.SpaceReference;
import com.cydevia.alm.shared.api.model.space.SpaceSelector;
import com.cydevia.alm.shared.api.model.wiki.UpdatableWikiPage;
import com.cydevia.alm.shared.api.model.wiki.WikiPage;
import com.cydevia.alm.shared.api.model.wiki.WikiPageReference;
import com.cydevia.alm.shared.api.model.wiki.WikiPageSelector;
import com.cydevia.alm.shared.api.model.wiki.WikiPages;
import com.cydevia.alm.shared.api.transaction.WriteTransaction;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.WikiPageManager;
import com.cydevia.alm.tracker.model.IWikiPage;
import com.cydevia.alm.ui.server.wiki.WikiDataServiceImpl;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.portal.internal.server.navigation.WikiTreeProvider;
import com.cydevia.portal.internal.shared.navigation.PageDocumentInfo;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.base.data.identification.ObjectId;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class ProxyWikiPages extends
		ProxyModelObjectsBase<WikiPage, WikiPageReference> implements WikiPages {

	/**
	 * The tracker service is looked up from the platform once per instance, when the instance is
	 * constructed.
	 */
	private final @NotNull ITrackerService trackerService = (ITrackerService) PlatformContext
			.getPlatform().lookupService(ITrackerService.class);
	private final @NotNull InternalReadOnlyTransaction transaction;

	public ProxyWikiPages(@NotNull InternalReadOnlyTransaction transaction) {
		this.transaction = transaction;
	}

	@Override
	public @NotNull PrototypeEnum prototype() {
		return PrototypeEnum.WikiPage;
	}

	@Override
	public @NotNull String getOldApiPrototype() {
		// This literal matches the type name used for page local ids in constructObjectId.
		return "WikiPage";
	}

	
	@Override
	public @NotNull SpaceSelector<IterableWithSize<WikiPage>> getWikiPages() {
		return new SpaceSelectorImpl<IterableWithSize<WikiPage>>() {

			@Override
			public @NotNull IterableWithSize<WikiPage> reference(@NotNull SpaceReference reference) {
				// The result follows the order of the provider's collection. Each entry triggers
				// its own data-service lookup, so a space with N pages costs N fetches.
				StrictListImpl<WikiPage> wikiPages = new StrictListImpl<WikiPage>();
				Collection<PageDocumentInfo> wikiInfos = WikiTreeProvider.getWikiPages(reference.projectId(), reference.spacePath());
				for (PageDocumentInfo info : wikiInfos) {
					// The id from each tree entry is used as the page name when the object id is
					// built.
					IObjectId objId = constructObjectId(reference, info.getId());
					// getInstance is used here, so listed pages are current versions, while getBy
					// asks for the reference's requested revision.
					IWikiPage page = (IWikiPage) trackerService.getDataService().getInstance(objId);
					ProxyWikiPage wiki = new ProxyWikiPage(page, transaction);
					wikiPages.add(wiki);
				}
				return wikiPages;
			}
		}; 
	}
	
	/**
	 * Builds the id in three layers: a context, a space local id and a page local id contained in
	 * the space id. For example, project "p1", space path "Specs" and page "Home" give a
	 * "WikiPage" id "Home" inside a "moduleFolder" id "Specs", within the context of project p1.
	 */
	private @NotNull IObjectId constructObjectId(@NotNull SpaceReference space, @NotNull String pageName) {
		String project = space.projectId();
		IContextId contextId;
		// A null project id selects the global context named "default"; otherwise the context
		// comes from the project looked up by that id.
		if (project != null) {
			// project context
			contextId = trackerService.getProjectsService().getProject(project).getContextId();
		} else {
			// global context
			contextId = ContextId.getGlobalContextId("default");
		}
		ILocalId spaceId = LocalId.getLocalId("moduleFolder", space.spacePath());
		ILocalId pageId = LocalId.getLocalIdWithContainer("WikiPage", spaceId, pageName);
		return ObjectId.getCrossContextObjectId(contextId, pageId);
	}
	
	@Override
	public @NotNull WikiPageSelector<WikiPage> getBy() {
		return new WikiPageSelectorImpl<WikiPage>() {

			@Override
			public @NotNull WikiPage reference(
					@NotNull WikiPageReference selectedPage) {
				SpaceReference space = selectedPage.spaceReference();
				IObjectId objectId = constructObjectId(space, selectedPage.name());
				// The requested revision from the reference decides which stored version is
				// loaded.
				IWikiPage wikiPage = (IWikiPage) trackerService.getDataService().getVersionedInstance(objectId, selectedPage.requestedRevision());
				return new ProxyWikiPage(wikiPage, transaction);
			}
		};
	}

	@Override
	public @NotNull WikiPageSelector<Boolean> exists() {
		return new WikiPageSelectorImpl<Boolean>() {

			@Override
			public @NotNull Boolean reference(
					@NotNull WikiPageReference selectedPage) {
				// A new manager is created for each check. The query is narrowed by project, then
				// by revision, then by space path and page name, and the last call yields the
				// Boolean.
				WikiPageManager wikiPageManager = WikiPageManager.create(trackerService);
				SpaceReference space = selectedPage.spaceReference();
				return wikiPageManager.exists()
						.project(selectedPage.projectId())
						.revision(selectedPage.requestedRevision())
						.spaceAndName(space.spacePath(), selectedPage.name());
			}
		};
	}
	
	@Override
	public @NotNull WikiPageSelector<UpdatableWikiPage> create(@NotNull WriteTransaction writeTransaction) {
		return new WikiPageSelectorImpl<UpdatableWikiPage>() {

			@Override
			public @NotNull UpdatableWikiPage reference(
					@NotNull WikiPageReference selectedPage) {
				// The page is created from the default template, and the page name is passed for
				// both of the last two arguments.
				WikiDataServiceImpl wikiDataService = new WikiDataServiceImpl();
				wikiDataService.createPageFromDefaultTemplate(selectedPage.projectId(), 
						selectedPage.spaceReference().spacePath(), selectedPage.name(), selectedPage.name());
				// After creation, the page is fetched through the same object id path as a
				// listing, as its current version.
				IObjectId objId = constructObjectId(selectedPage.spaceReference(), selectedPage.name());
				IWikiPage page = (IWikiPage) trackerService.getDataService().getInstance(objId);
				ProxyWikiPage wiki = new ProxyWikiPage(page, transaction);
				return wiki;
			}
		};
	}
	

}
