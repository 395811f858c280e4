/*
 * Decides which work item fields can be edited through a Word round trip, finds and stores the
 * round-trip .docx template for a module, and checks whether an incoming Word document may be
 * imported. Template lookup tries up to three repository locations in turn: beside the module,
 * under the project's configuration folder, then in the "default" repository. Each lookup uses the
 * module's revision when it has one. Writing or deleting a template only touches the module-level
 * location, after a permission check on persisted modules. The tracker and repository services
 * come in through setters and must be set before the methods that use them run.
 */
package com.cydevia.alm.tracker.internal.roundtrip;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.roundtrip.wml.RoundtripWmlDocument;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.roundtrip.IWordRoundTripService;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.core.util.types.Text;
import com.cydevia.ooxml.wml.WmlDocument;
import com.cydevia.platform.persistence.ICustomFieldsService;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.internal.ManageDocumentPermission;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.service.repository.IRepositoryConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.IPrimitiveType;
import com.cydevia.subterra.base.data.model.IReferenceType;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.io.InputStream;

import org.docx4j.docProps.extended.Properties;
import org.docx4j.openpackaging.parts.DocPropsExtendedPart;
import org.jetbrains.annotations.NotNull;

public class WordRoundTripService implements IWordRoundTripService
{

    /**
     * Resolved against the module location's parent folder, so each module folder can hold its own
     * template.
     */
    private static final String MODULE_TEMPLATE_PATH = "templates/roundtrip.docx";

    /**
     * Shared by the project-level and global lookups; the global lookup prefixes it with "/" to
     * make it absolute in the repository.
     */
    private static final String CONTEXT_TEMPLATE_PATH = ".cydevia/tracker/templates/roundtrip.docx";

    private ITrackerService trackerService;

    private IRepositoryService repoService;

    public void setTrackerService(ITrackerService trackerService)
    {
        this.trackerService = trackerService;
    }

    public void setRepoService(IRepositoryService repoService)
    {
        this.repoService = repoService;
    }

    /**
     * Checks the arguments and the prototype first, then can only return true for "WorkItem"; any
     * other known prototype gives false. A built-in key is editable if it is "description", or if
     * it is not a blocked field, not read-only and of an editable type. Any other name is resolved
     * as a custom field through the control value and context, and only its type is checked. An
     * unknown custom field throws instead of returning false.
     */
    @Override
    public boolean isEditableInRoundTrip(String proto, String field, Object controlValue, IContextId contextId)
    {
        if (ObjectUtils.emptyString(proto))
            throw new IllegalArgumentException("proto is null or empty");
        if (ObjectUtils.emptyString(field))
            throw new IllegalArgumentException("field is null or empty");
        if (contextId == null)
            throw new IllegalArgumentException("contextId is null");

        IDataService dataService = trackerService.getDataService();
        IPrototype prototype = dataService.getPrototype(proto);
        if (prototype == null)
            throw new IllegalArgumentException("unknown prototype: " + proto);

        boolean editable = false;
        if ("WorkItem".equals(proto))
        {
            if (prototype.isKeyDefined(field))
            {
                editable = "description".equals(field)
                        || (isFieldEditable(field) &&
                                !prototype.isKeyReadOnly(field) &&
                                isFieldTypeEditable(prototype.getKeyType(field)));
            }
            else
            {
                ICustomFieldsService customFieldsService = dataService.getCustomFieldsService();
                ICustomField customField = customFieldsService.getCustomField(field, "WorkItem", contextId,
                        controlValue);
                if (customField == null)
                    throw new IllegalArgumentException(String.format(
                            "Unknown field: %s (proto=%s, controlValue=%s, context=%s)", field, proto, controlValue,
                            contextId.getContextName()));

                editable = isFieldTypeEditable(customField.getType());
            }
        }
        return editable;
    }

    /**
     * These fields are refused here even when the prototype does not mark them read-only.
     */
    private boolean isFieldEditable(String field)
    {
        if ("status".equals(field)
                || "previousStatus".equals(field)
                || "resolution".equals(field)
                || "type".equals(field))
            return false;
        return true;
    }

    /**
     * Enums are always accepted and references only to the "TimePoint" prototype. Primitives are
     * accepted unless they are Text with subtype "text/html". For example, a Text field with
     * subtype "text/plain" gives true, a Text field with "text/html" gives false, and any non-Text
     * primitive gives true. Every other type kind gives false.
     */
    private boolean isFieldTypeEditable(IType type)
    {
        if (type instanceof IEnumType)
            return true;
        if (type instanceof IPrimitiveType)
        {
            IPrimitiveType primitiveType = (IPrimitiveType)type;
            if (Text.class.getName().equals(((IPrimitiveType)type).getTypeName()))
                return !"text/html".equals(primitiveType.getSubtype());
            return true;
        }
        if (type instanceof IReferenceType)
        {
            IReferenceType referenceType = (IReferenceType)type;
            return "TimePoint".equals(referenceType.getPrototype());
        }
        return false;
    }

    @Override
    public IRoundTripTemplate createTemplateFromDocument(InputStream content)
    {
        return new TemplateCreator().createTemplateFromDocument(content);
    }

    /**
     * Any exception from getting the connection or checking the path is logged and turned into
     * false, so an unreadable location counts as no template rather than failing the caller.
     */
    private boolean exists(ILocation location)
    {
        try
        {
            IRepositoryConnection connection = repoService.getConnection(location);
            return connection.exists(location);
        }
        catch(Exception e) // NOSONAR
        {
            Logger.getLogger(this).error("Failed to read template location: " + location, e);
            return false;
        }
    }

    @Override
    public boolean hasCustomRoundTripTemplate(IModule module)
    {
        // Only the module-level location counts as custom.
        return exists(getModuleTemplateLocation(module));
    }

    @Override
    public boolean hasNonCustomRoundTripTemplate(IModule module)
    {
        // True if either the global or the project template exists; the module-level one is not
        // considered.
        if (exists(getGlobalTemplateLocation(module)) || exists(getProjectTemplateLocation(module)))
            return true;

        return false;
    }

    /**
     * Order sets precedence: module, then project, then global, with the first existing one used.
     * Returns null when none exists.
     */
    @Override
    public IRoundTripTemplate getRoundTripTemplate(IModule module)
    {
        IRoundTripTemplate template = getTemplate(getModuleTemplateLocation(module));
        if (template == null)
            template = getTemplate(getProjectTemplateLocation(module));

        if (template == null)
            template = getTemplate(getGlobalTemplateLocation(module));

        return template;
    }

    private IRoundTripTemplate getTemplate(ILocation loc)
    {
        // The template only wraps the location; no content is read here.
        return exists(loc) ? new RoundTripTemplate(loc) : null;
    }

    @Override
    public void setRoundTripTemplate(IModule module, IRoundTripTemplate template) //NOSONAR
    { 
        // A null template deletes the module-level template file.
        checkManageDocumentPermission(module);
        setTemplate(getModuleTemplateLocation(module), template != null ? template.getContent() : null);
    }

    private ILocation getModuleTemplateLocation(IModule module)
    {
        // The revision is set on the module location before the parent folder is taken and the
        // template path appended.
        ILocation moduleLocation = (ILocation)module.getValue("location");
        String revision = module.getRevision();
        if (revision != null)
            moduleLocation = moduleLocation.setRevision(revision);
        return moduleLocation.getParentLocation().append(MODULE_TEMPLATE_PATH);
    }

    private ILocation getProjectTemplateLocation(IModule module)
    {
        // The revision is applied after the path is appended, so the project template is read at
        // the module's revision.
        ILocation loc = module.getProject().getLocation().append(CONTEXT_TEMPLATE_PATH);
        String revision = module.getRevision();
        if (revision != null)
            loc = loc.setRevision(revision);
        return loc;
    }

    private ILocation getGlobalTemplateLocation(IModule module)
    {
        // Fixed repository "default", independent of the module's project. Only the revision comes
        // from the module.
        ILocation loc = Location.getLocation("default", "/" + CONTEXT_TEMPLATE_PATH, null);
        String revision = module.getRevision();
        if (revision != null)
            loc = loc.setRevision(revision);

        return loc;
    }

    /**
     * Null content deletes the file. Otherwise the file is overwritten if present and created if
     * not. Unlike exists, repository errors here reach the caller.
     */
    private void setTemplate(ILocation location, InputStream content)
    {
        IRepositoryConnection connection = repoService.getConnection(location);
        if (content == null)
        {
            connection.delete(location);
        }
        else
        {
            if (connection.exists(location))
                connection.setContent(location, content);
            else
                connection.create(location, content);
        }
    }
    
    private void checkManageDocumentPermission(@NotNull IModule module)
    { 
        // Modules not yet persisted skip the check. For persisted ones without manage-document
        // rights, an error is logged and a denial exception is thrown with the current user and
        // the module's context.
        if (module.isPersisted() && !module.can().manageDocument())
        {
            Logger.getLogger(this)
                    .error("Unable to set the round trip template. User does not have permission to manage documents. ");
            throw new ManageDocumentPermission(module).denied(module.getDataSvc().getSecurityService().getCurrentUser(),
                    null, module.getContextId());
        }
    }

    @Override
    public void setRoundTripTemplate(IModule module, InputStream content)
    {
        // Same permission check and target as the template overload, but takes the raw stream;
        // null content also deletes.
        checkManageDocumentPermission(module);
        setTemplate(getModuleTemplateLocation(module), content);
    }

    @Override
    public boolean isSafeFormatForImport(InputStream content)
    {
        // Parses the whole stream into a document model before delegating to the static check.
        WmlDocument wmlDocument = WmlDocument.fromInputStream(content);
        return isSafeFormatForImport(wmlDocument);
    }

    public static boolean isSafeFormatForImport(WmlDocument wmlDocument)
    {
        // A document starts under suspicion if round-trip data was newly created for it or it is
        // not locked. Only that case consults the extended properties. For example, an unlocked
        // document whose Application contains "Word" and whose Template is "Normal.dotm" is
        // accepted. The same document with a Template containing "Wordconv", or with no extended
        // properties part, is rejected.
        RoundtripWmlDocument rtWmlDocument = new RoundtripWmlDocument(wmlDocument, null, null);
        boolean suspected = false;
        if (wmlDocument.getRoundTripDataManager().isCreated() || !rtWmlDocument.isDocumentLocked())
        {
            suspected = true;

            // a document saved by Word itself (not by the Wordconv converter) is trusted
            DocPropsExtendedPart propsPart = wmlDocument.getPackage().getDocPropsExtendedPart();
            if (propsPart != null)
            {
                Properties properties = propsPart.getJaxbElement();
                if (properties != null)
                {
                    String application = properties.getApplication();
                    String template = properties.getTemplate();
                    if (application != null && application.contains("Word")
                            && template != null && !template.contains("Wordconv"))
                    {
                        suspected = false;
                    }
                }
            }
        }
        // Inverted so that true means the import may proceed.
        return !suspected;
    }
}
