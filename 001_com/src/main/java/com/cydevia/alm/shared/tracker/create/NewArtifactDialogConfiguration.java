/*
 * Carries the flags that decide which kinds of new artifact a user may create in a project or
 * space. It turns them either into a javascript: call or into yes/no answers per artifact type.
 * The nested Factory fills an instance on the server from the tracker and persistence policies.
 * The public fields and no-arg constructor let the object pass through GWT RPC and Java
 * serialization. Each artifact type needs both a license flag and a permission flag, while ReqIF
 * import is tracked separately as a reason string that is null when import is allowed.
 */
package com.cydevia.alm.shared.tracker.create;

import com.google.gwt.core.shared.GwtIncompatible;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.ITrackerPolicy;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.IRichPage;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.IWikiPage;
import com.cydevia.platform.persistence.IPersistencePolicy;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.Location;

import java.io.Serializable;
import java.security.PrivilegedAction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NewArtifactDialogConfiguration implements IsSerializable, Serializable {
	/**
	 * Null when no project is in scope; document creation and the document option are then
	 * unavailable, whatever the other flags say.
	 */
	@Nullable
	public String projectId;
	public String spaceId;
	/**
	 * All license and permission flags default to true, so an instance built with the no-arg
	 * constructor allows everything until the Factory or a caller lowers them.
	 */
	public boolean hasLicenseCreateDocument = true;
	public boolean hasLicenseCreateLivePage = true;
	public boolean hasLicenseCreateInfoPage = true;
	public boolean hasLicenseCreateWiki = true;
	public boolean hasPermitionCreateDocument = true;
	/**
	 * Null means ReqIF import is usable and any non-null value marks it unavailable. toJavascript
	 * passes this on as its last argument, and shouldBeShown reads it as one ground for showing
	 * the dialog in a project.
	 */
	public String cannotUseReqIfReason = null;
	public boolean hasPermitionCreatePage = true;
	public boolean hasPermitionCreateWiki = true;
	
	public NewArtifactDialogConfiguration() {
	}

	public NewArtifactDialogConfiguration(String projectId, String spaceId, 
			boolean hasLicenseCreateDocument, 
			boolean hasLicenseCreateLivePage,
			boolean hasLicenseCreateInfoPage,
			boolean hasLicenseCreateWiki,
			boolean hasPermitionCreateDocument, 
			boolean hasPermitionCreatePage,
			boolean hasPermitionCreateWiki,
			boolean hasPermissionToImportReqIF) {
		this.projectId = projectId;
		this.spaceId = spaceId;
		this.hasLicenseCreateDocument = hasLicenseCreateDocument;
		this.hasLicenseCreateLivePage = hasLicenseCreateLivePage;
		this.hasLicenseCreateInfoPage = hasLicenseCreateInfoPage;
		this.hasLicenseCreateWiki = hasLicenseCreateWiki;
		this.hasPermitionCreateDocument = hasPermitionCreateDocument;
		this.hasPermitionCreatePage = hasPermitionCreatePage;
		this.hasPermitionCreateWiki = hasPermitionCreateWiki;
		
		// The boolean is folded into the reason string: without import permission a non-null
		// reason is stored, so every null check on it reports ReqIF as unavailable.
		if(!hasPermissionToImportReqIF){
			this.cannotUseReqIfReason = "";
		}
	}

	/**
	 * Builds a javascript: URL that calls createNewArtifact with ten arguments in fixed order:
	 * project and space ids as quoted strings or null, the seven flags, then whether ReqIF is
	 * usable. For projectId p'1, no space and all flags true, the result starts
	 * javascript:createNewArtifact('p\'1', null, true, and ends with true);
	 */
	public String toJavascript() {
		StringBuilder result = new StringBuilder();
		result.append("javascript:createNewArtifact(");
		// Ids that StringUtils.isEmptyTrimmed reports as empty become the bare literal null
		// instead of a quoted string.
		result.append(StringUtils.isEmptyTrimmed(projectId) ? "null" : "'"+escapeJsString(projectId)+"'").append(", ");
		result.append(StringUtils.isEmptyTrimmed(spaceId) ? "null" : "'"+escapeJsString(spaceId)+"'").append(", ");
		result.append(Boolean.toString(hasLicenseCreateDocument)).append(", ");
		result.append(Boolean.toString(hasLicenseCreateLivePage)).append(", ");
		result.append(Boolean.toString(hasLicenseCreateInfoPage)).append(", ");
		result.append(Boolean.toString(hasLicenseCreateWiki)).append(", ");
		result.append(Boolean.toString(hasPermitionCreateDocument)).append(", ");
		result.append(Boolean.toString(hasPermitionCreatePage)).append(", ");
		result.append(Boolean.toString(hasPermitionCreateWiki)).append(", ");
		result.append(Boolean.toString(cannotUseReqIfReason == null));
		result.append(");");
		return result.toString();
	}

	// escapes a value placed inside a single-quoted JavaScript string literal
	private static String escapeJsString(String value) {
		// Backslashes are doubled before quotes are escaped; in the reverse order the backslash
		// added for a quote would itself be doubled. Example: a\b becomes a\\b and it's becomes
		// it\'s.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * The dialog is offered when a project is present and either document permission or ReqIF
	 * import is available, or when page or wiki permission is held. License flags are not
	 * consulted here, only in the can methods below.
	 */
	public boolean shouldBeShown() {
		if((projectId != null && (hasPermitionCreateDocument || cannotUseReqIfReason==null)) || hasPermitionCreatePage || hasPermitionCreateWiki) {
			return true;
		}		
		return false;
	}

	/**
	 * Document creation is the only type tied to a project: a null projectId makes this false even
	 * with both flags set.
	 */
	public boolean canCreateDocument() {
		if(projectId != null && hasLicenseCreateDocument && hasPermitionCreateDocument) {
			return true;
		}
		return false;
	}

	public boolean canCreateLivePage() {
		if(hasLicenseCreateLivePage && hasPermitionCreatePage) {
			return true;
		}
		return false;
	}

	public boolean canCreateInfoPage() {
		if(hasLicenseCreateInfoPage && hasPermitionCreatePage) {
			return true;
		}
		return false;
	}

	public boolean canCreateWiki() {
		if(hasLicenseCreateWiki && hasPermitionCreateWiki) {
			return true;
		}
		return false;
	}
	
	/**
	 * Depends on wiki permission alone, with no license check.
	 */
	public boolean canCreateSpace() {
		return hasPermitionCreateWiki;
	}

	/**
	 * True when at least one of the four artifact checks passes; space creation is not counted.
	 */
	public boolean canCreateAnyArtifact() {
		if(!canCreateDocument() && !canCreateInfoPage() && !canCreateLivePage() && !canCreateWiki()) {
			return false;
		}
		return true;
	}

	/**
	 * Server-only builder, left out of GWT client compilation, that derives every flag from the
	 * tracker service's policies for the given project and space.
	 */
	@GwtIncompatible
	public static class Factory {

		@NotNull
		ITrackerService trackerService;

		public Factory(@NotNull ITrackerService trackerService) {
			this.trackerService = trackerService;
		}

		@NotNull
		public NewArtifactDialogConfiguration create(@Nullable String projectId, @Nullable final String spaceId) {

			ITrackerPolicy trackerPolicy = this.trackerService.getTrackerPolicy();
			IPersistencePolicy policy = trackerService.getDataService().getPersistencePolicy();

			// Policies are asked in the project's context when an id is given, otherwise in the
			// global context; both use the cluster name default.
			IContextId contextId;
			if (projectId == null) {
				contextId = ContextId.getGlobalContextId("default");
			} else {
				contextId = ContextId.getContextIdFromClusterAndContext("default", projectId);
			}

			// An empty projectId still gets a project context above but no project object, so it
			// takes the policy-based branches below just like a null id.
			ITrackerProject project = (projectId == null || projectId.isEmpty()) ? null : trackerService.getTrackerProject(projectId);

			NewArtifactDialogConfiguration result = new NewArtifactDialogConfiguration();
			result.spaceId = spaceId;
			result.projectId = projectId;
			result.hasLicenseCreateDocument = trackerPolicy.canUseModules();
			result.hasPermitionCreateDocument = (project == null) ? trackerPolicy
					.canCreateDocument(contextId) : project.can().createDocument(spaceId);
			// Copied as is, so the policy's null or non-null answer directly decides ReqIF
			// availability.
			result.cannotUseReqIfReason = trackerPolicy.getCannotUseReqIfReason(contextId, true);
			
			result.hasLicenseCreateInfoPage = trackerPolicy.canModifyRichPages();
			// Live pages need both the rich page and the widget modification license, info pages
			// only the first; wiki creation is always licensed.
			result.hasLicenseCreateLivePage = trackerPolicy.canModifyRichPages() && trackerPolicy.canModifyRichPageWidgets();
			result.hasLicenseCreateWiki = true;			
			
			boolean canCreatePage;
			// Without a project, a missing space is checked by whether the type may be created at
			// all in the context. A given space is checked against a probe object placed in that
			// space, so the policy can judge that location.
			if(project == null) {
				result.hasPermitionCreateWiki = (spaceId == null)?policy.canCreateInstances("WikiPage", contextId):policy.canCreateInstance(createFakeWikiPage(spaceId));
				canCreatePage = (spaceId == null)?policy.canCreateInstances(PrototypeEnum.RichPage.oldApiPrototype(), contextId):policy.canCreateInstance(createFakeRichPage(spaceId));
			} else {
				result.hasPermitionCreateWiki = project.can().createWikiPage(spaceId);
				canCreatePage = project.can().createRichPage(spaceId);
			}
			// Page permission also requires canModifyRichPages, so it is false whenever the info
			// page license is false.
			result.hasPermitionCreatePage = trackerPolicy.canModifyRichPages() && canCreatePage;
			
			return result;
		}

		/**
		 * Builds a rich page whose location and spaceId point at the space, used only as input to
		 * canCreateInstance; it is constructed inside doAsSystemUser, so it runs as the system
		 * user.
		 */
		private IPObject createFakeRichPage(@NotNull final String spaceId) {
			return (IRichPage) trackerService.getDataService().getSecurityService().doAsSystemUser(new PrivilegedAction<IRichPage>() {
				@Override
				public IRichPage run() {
					IRichPage page = trackerService.getRichPageManager().createRichPage().path(spaceId);
					page.setValue("location", Location.getLocation(spaceId));
					page.setValue("spaceId", spaceId);
					return page;
				}
			});
		}

		@NotNull
		private IWikiPage createFakeWikiPage(@NotNull final String spaceId) {
			return (IWikiPage) trackerService.getDataService().getSecurityService().doAsSystemUser(new PrivilegedAction<IWikiPage>() {
				@Override
				public IWikiPage run() {
					IWikiPage page = (IWikiPage) trackerService.getDataService().createInstance("WikiPage");
					page.setValue("location", Location.getLocation(spaceId));
					page.setValue("spaceId", spaceId);
					return page;
				}
			});
		}

	}
}
