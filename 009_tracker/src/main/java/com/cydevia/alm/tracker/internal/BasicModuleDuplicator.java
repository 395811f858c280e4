package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.internal.model.Module;
import com.cydevia.alm.tracker.internal.model.signatures.DocumentWorkflowSignature;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.model.signatures.IDocumentWorkflowSignature;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.StreamUtils;
import com.cydevia.core.util.StringUtils;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.service.repository.IRepositoryConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.location.ILocation;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Basic module duplication logic.
 * Only creates the module properly without any additional configuration.
 * Can be used for fixed copy operations if nothing else but basic properties should be copied.
 */
public abstract class BasicModuleDuplicator {
	/**
	 * Source and target project are checked as resolvable in the constructor; duplicate stays null
	 * until create() runs.
	 */
	private final IModule source;
	private final IProject targetProject;
	private final ILocation targetLocation;
	private final String targetName;
	private IModule duplicate;

	private IRepositoryService rs;

	private ILocation pageXmlLoc;
	private ILocation attachmentsLoc;
	private ILocation pdfExportConfigLocation;

	public BasicModuleDuplicator(IModule source, IProject targetProject, ILocation targetLocation, String targetName) {
		this.source = source;
		this.targetProject = targetProject;
		this.targetLocation = targetLocation;
		this.targetName = targetName;

		// Fields are assigned before validation, but a failed check throws so no partially built
		// object escapes.
		if (source == null || source.isUnresolvable()) {
			throw new IllegalArgumentException("source is null or unresolvable.");
		}
		if (targetProject == null || targetProject.isUnresolvable()) {
			throw new IllegalArgumentException("targetProject is null or unresolvable.");
		}
		if (ObjectUtils.emptyString(targetName)) {
			throw new IllegalArgumentException("targetName is null or empty.");
		}

		initLocations();
	}

	/**
	 * Source files live beside the module location, in its parent folder; page.xml, attachments
	 * and export.xml are read from there.
	 */
	private void initLocations() {
		rs = PlatformContext.getPlatform().lookupService(IRepositoryService.class);

		ILocation rootLoc = getModuleRootLocation(source);

		pageXmlLoc = rootLoc.append("page.xml");
		attachmentsLoc = rootLoc.append("attachments");
		pdfExportConfigLocation = rootLoc.append("export.xml");

		// For a historical source, all three locations are pinned to its revision so copies read
		// that revision's content.
		if (source.getRevision() != null) {
			pageXmlLoc = pageXmlLoc.setRevision(source.getRevision());
			attachmentsLoc = attachmentsLoc.setRevision(source.getRevision());
			pdfExportConfigLocation = pdfExportConfigLocation.setRevision(source.getRevision());
		}
	}

	/***
	 * Create the new module with given properties. Subclass implements the actual creation.
	 * @param targetProject target project
	 * @param targetLocation target location
	 * @param targetName target name
	 * @param allowedWIs allowed work item types
	 * @param structureLinkRole structure link role
	 * @param isParentToChildDirection source.areLinksFromParentToChild()
	 * @param isPdfExportable whether the module is PDF exportable
	 * @param homePageContent home page content
	 * @param oldStyleModule source.isOldStyleModule()
	 * @param oldStylePageXml page xml content of an old style module
	 * */
	protected abstract IModule createModule(final IProject targetProject, final ILocation targetLocation, final String targetName,
			final List<ITypeOpt> allowedWIs, final ILinkRoleOpt structureLinkRole, final boolean isParentToChildDirection,
			final boolean isPdfExportable, final Text homePageContent, boolean oldStyleModule, InputStream oldStylePageXml);

	/**
	 * Create the copy using the creator.
	 * Subclass may need to initialize some fields 
	 */
	public IModule create() {
		// create() may run only once per instance; a second call throws rather than replacing the
		// duplicate.
		if (duplicate != null) {
			throw new IllegalStateException("Duplicate was already created.");
		}
		copySourceModuleAttributes();
		return duplicate;
	}
	
	private void copySourceModuleAttributes() {
		// PDF exportability is always false and no home page or page xml is passed; those are
		// copied by the separate copy methods.
		duplicate = createModule(targetProject, targetLocation, targetName, 
								source.getAllowedWITypes(), 
								source.getStructureLinkRole(),
								source.areLinksFromParentToChild(),
								false, 
								null,
								source.isOldStyleModule(),
								null);
		if (source.usesOutlineNumbering()) {
			duplicate.setOutlineNumberingPrefix(source.getOutlineNumberingPrefix());
		}

		if (!source.isOldStyleModule()) {
			// Rendering layouts are only cloned for new-style modules; both objects are assumed to
			// be Module.
			ModuleDuplicator.cloneRenderingLayouts((Module) source, (Module) duplicate); // TODO How to avoid this cast?
		}
	}

	/**
	 * Adds type from source to the new module.
	 * Creator may set is to null, so it may be optional. 
	 */
	public void copyTypeAndResetWorkflow() {
		// Every copy method below uses duplicate, so create() must be called first or they fail on
		// null.
		if (source.getType() != null) { // type is allowed to be null, don't copy it otherwise
			duplicate.setType(source.getType());
		}
	}
	
	/**
	 * Adds the type and status from source to the new module,
	 * saves the module and copies the workflow signatures of the source to it.
	 * */
	public void copyTypeWithStatusAndSignatures() {
		Set<String> copyKeys = new HashSet<String>();
		copyKeys.add("type");
		copyKeys.add("status");
		// Copies only type and status.
		source.copyTo(duplicate, copyKeys, null, false, null, null);
		
		//clear references to old signatures, this prevents duplicating signatures stored with DocumentWorkflowSignature#branchTo				
		duplicate.getWorkflowSignatures().clear();
		// Saved before signatures are branched so the branched signatures attach to a persisted
		// module.
		duplicate.save();
		
		List<IDocumentWorkflowSignature> sourceSignatures = source.getWorkflowSignatures();
		for (IDocumentWorkflowSignature sourceSignature : sourceSignatures) {
			((DocumentWorkflowSignature) sourceSignature).branchTo(duplicate).save();
		}
	}
	/**
	 * Adds heading Sidebar fields from source to target
	 * */
	public static void copyHeadingSidebarFields(@NotNull IModule source, @NotNull IModule target) {
		target.setValue("headingSidebarFields", source.getHeadingSidebarFields());
	}

	public void copyHeadingSidebarFields() {
		copyHeadingSidebarFields(source, duplicate);
	}
	
	public Text readHomePageContent() {
		if (source.isOldStyleModule()) {
			// Old-style modules keep their home page in page.xml, read as UTF-8 from the source
			// revision.
			InputStream pageXmlStream = rs.getConnection(pageXmlLoc).getContent(pageXmlLoc);
			try {
				return Text.html(new String(StreamUtils.suckStreamThenClose(pageXmlStream), "UTF-8"));
			} catch (IOException e) {
				// TODO i18n
				throw new RuntimeException("cannot parse the module home page, cause:" + e.getLocalizedMessage(), e);
			}
		} else {
			return source.getHomePageContent();
		}
	}

	public void copyAttachments() {
		final ILocation newAttachLoc = getModuleRootLocation(duplicate).append("attachments");

		// attachments folder may not exist, need to check first
		final IRepositoryConnection conn = rs.getConnection(attachmentsLoc.getRepositoryName());
		// Copy is skipped when the source has no attachments folder.
		if (conn.exists(attachmentsLoc)) {
			conn.copy(attachmentsLoc, newAttachLoc, false);
		}
	}
	
	@NotNull
	private ILocation getModuleRootLocation(@NotNull IModule module) {
		final ILocation moduleLocation = (ILocation) module.getValue("location");
		final ILocation parentLocation = moduleLocation.getParentLocation();
		return parentLocation;
	}

	public void copyPdfExportConfiguration() {
		final ILocation newPdfExportConfig = getModuleRootLocation(duplicate).append("export.xml");

		final IRepositoryConnection connection = rs.getConnection(pdfExportConfigLocation);
		// As with attachments, nothing is copied when the source has no export.xml.
		if (connection.exists(pdfExportConfigLocation)) {
			connection.copy(pdfExportConfigLocation, newPdfExportConfig, false);
		}
	}
	
	/**
	 * copy custom fields
	 * @param duplicatedModule - target module
	 * @return string report in html format
	 */
	@Nullable
	public String duplicateCustomFields(@NotNull IModule duplicatedModule) {
		// Empty key set with the true flag copies custom fields; values that do not fit the target
		// end up in the incompatible list checked below.
		source.copyTo(duplicatedModule, Collections.<String> emptySet(), null, true, null, null);
		String errorReport = "";

		List<String> requiredIncopatibleFields = new LinkedList<String>();
		List<String> requiredEmptyFields = new LinkedList<String>();
		Collection<String> customFieldsList = duplicatedModule.getCustomFieldsList();
		if (customFieldsList != null) {
			for (String customKey : customFieldsList) {
				ICustomField customFieldPrototype = duplicatedModule.getCustomFieldPrototype(customKey);
				if (customFieldPrototype.isRequired()) {
					Object customField = duplicatedModule.getCustomField(customKey);
					boolean requiredEmpty = false;
					// A required collection counts as empty when it has no elements; any other
					// value only when null.
					if (customField instanceof Collection<?>) {
						Collection<?> colCustom = (Collection<?>) customField;
						requiredEmpty = colCustom.isEmpty();
					} else {
						requiredEmpty = (customField == null);
					}
					if (requiredEmpty) {
						// Required field which value was not set. Mark it as incopatible or just missing
						if (duplicatedModule.getIncompatibleCustomFieldsList().contains(customFieldPrototype.getId())) {
							requiredIncopatibleFields.add(customFieldPrototype.getName());
						} else {
							requiredEmptyFields.add(customFieldPrototype.getName());
						}
					}
				}
			}
		}
		if (!requiredEmptyFields.isEmpty()) {
			// One field uses the singular message, several a comma-joined list; the empty-field
			// part ends with a line break.
			if (requiredEmptyFields.size() == 1) {
				errorReport = errorReport + Localization.getString("dialog.reuseDocuments.message.requiredCustomField",
						new String[] { requiredEmptyFields.get(0), source.getModuleName(), targetProject.getName() }) + "<br/>";
			} else {
				errorReport = errorReport + Localization.getString("dialog.reuseDocuments.message.requiredCustomFields",
						new String[] { StringUtils.join(requiredEmptyFields, ", "), source.getModuleName(), targetProject.getName() }) + "<br/>";
			}
		}
		if (!requiredIncopatibleFields.isEmpty()) {
			if (requiredIncopatibleFields.size() == 1) {
				errorReport = errorReport + Localization.getString("dialog.reuseDocuments.message.requiredIncopatibleCustomField",
						new String[] { requiredIncopatibleFields.get(0), source.getModuleName(), targetProject.getName() });
			} else {
				errorReport = errorReport + Localization.getString("dialog.reuseDocuments.message.requiredIncopatibleCustomFields",
						new String[] { StringUtils.join(requiredIncopatibleFields, ", "), source.getModuleName(), targetProject.getName() });
			}
		}
		// Returns null, not an empty string, when every required field has a value.
		return StringUtils.getNullIfEmpty(errorReport);
	}
}
