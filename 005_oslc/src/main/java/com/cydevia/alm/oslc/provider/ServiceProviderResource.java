/*
 * Builds the OSLC service provider document for one project from an IWorkItemManager. The
 * constructor sets the provider's about URI, title and a details link, and initializeServices then
 * adds one Service for each domain switched on in the OSLC configuration. Each service carries
 * selection and creation dialogs whose URLs point at Cydevia JSP pages, with resource types taken
 * from the project's OSLC type mappings. The TcCore domain is handled last and checks the dialogs
 * of services already added, so the cm and rm services must exist first for that check to see
 * them. Two sub-resource locators hand work item requests to WorkItemResource.
 */
package com.cydevia.alm.oslc.provider;

import com.cydevia.alm.oslc.configuration.IOslcMappingConfiguration;
import com.cydevia.alm.oslc.configuration.IOslcTypeMapping;
import com.cydevia.alm.oslc.internal.IOslcService;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.core.config.Configuration;
import com.cydevia.platform.i18n.Localization;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.Path;
import javax.xml.namespace.QName;

import org.eclipse.lyo.oslc4j.core.annotation.OslcName;
import org.eclipse.lyo.oslc4j.core.annotation.OslcNamespace;
import org.eclipse.lyo.oslc4j.core.annotation.OslcResourceShape;
import org.eclipse.lyo.oslc4j.core.model.Dialog;
import org.eclipse.lyo.oslc4j.core.model.Service;
import org.eclipse.lyo.oslc4j.core.model.ServiceProvider;
import org.jetbrains.annotations.NotNull;

@OslcName("ServiceProvider")
@OslcNamespace("http://open-services.net/ns/core#")
@OslcResourceShape(title = "OSLC Service Provider Resource Shape", describes = "http://open-services.net/ns/core#ServiceProvider")
public class ServiceProviderResource extends ServiceProvider {

  /**
   * Source of the project id, name, work item types and OSLC mapping configuration; every dialog
   * builder below reads from it.
   */
  private final @NotNull IWorkItemManager workItemManager;

  /**
   * No services are created here; callers must invoke initializeServices afterwards, and the
   * TcCore checks rely on getServices returning what that method has already added.
   */
  public ServiceProviderResource(final @NotNull IWorkItemManager workItemManager) {

    this.workItemManager = workItemManager;

    final String projectId = workItemManager.getProjectId();
    final URI aboutURI = IOslcService.getServiceProviderUri(projectId);
    setAbout(aboutURI);

    final String projectName = workItemManager.getProjectName();
    setTitle(projectName);
    try {
      // The leading slash makes resolve replace any path of the base URL, keeping only its scheme
      // and authority; for project id p1 the link becomes /cydevia/#/project/p1/home on that host.
      setDetails(new URI[]{Configuration
                       .getInstance()
                       .getBaseURL()
                       .toURI()
                       .resolve("/cydevia/#/project/" + projectId + "/home")
      });
    } catch (final URISyntaxException e) {
      // toURI throws URISyntaxException when the configured base URL is not a valid URI; it is
      // rethrown unchecked, so construction fails.
      throw new RuntimeException(e);
    }
  }

  /**
   * The three checks run in a fixed order and each enabled domain adds exactly one service; with
   * all flags off the provider has no services. The TcCore block must stay last because its
   * dialogs skip types already covered by the cm and rm services.
   */
  public void initializeServices() {
    if (Configuration.getInstance().oslc().cmProvider()) {
      addService(prepareService("http://open-services.net/ns/cm#"));
    }
    if (Configuration.getInstance().oslc().rmProvider()) {
      addService(prepareService("http://open-services.net/ns/rm#"));
    }
    if (Configuration.getInstance().oslc().coreTeamcenterProvider()) {
      addService(prepareService("http://www.plm.automation.siemens.com/ldf#"));
    }
  }

  /**
   * Both branches give the service the core default usage. Outside the TcCore domain, the resource
   * type is looked up for the domain, the selection dialog lists the Cydevia types mapped to it,
   * and creation dialogs come one per mapping.
   */
  private @NotNull Service prepareService(final @NotNull String domain) {
    try {
      final Service service = new Service();
      service.setDomain(new URI(domain));

      service.setUsages(new URI[]{new URI("http://open-services.net/ns/core#default")});

      // The Teamcenter domain has no single resource type; its dialogs are built per Cydevia type
      // instead.
      if ("http://www.plm.automation.siemens.com/ldf#".equals(domain)) {
        addSelectionDialogsForTcCoreDomain(service);
        addCreationDialogsForTcCoreDomain(service);
      } else {
        // The domain string is the lookup key, so it must match the key in resourceTypeByDomain
        // exactly, trailing # included.
        final QName resourceType = CydeviaOSLCConstants.resourceTypeByDomain.get(domain);
        final Dialog selectionDialog = createSelectionDialog(resourceType);
        selectionDialog.setUsages(new URI[] {new URI("http://open-services.net/ns/core#default")});
        service.addSelectionDialog(selectionDialog);
        addCreationDialogsForResourceType(resourceType, service);
      }

      return service;
    } catch (final URISyntaxException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Adds one creation dialog per Cydevia type not already covered by a creation dialog from an
   * earlier service, all typed as BaseResource.
   */
  private void addCreationDialogsForTcCoreDomain(final @NotNull Service service) throws URISyntaxException {
    final Map<String, ITypeOpt> cydeviaTypeMap = getTypeMap(workItemManager.getTypes());
    for (final Map.Entry<String, ITypeOpt> cydeviaTypeEntry : cydeviaTypeMap.entrySet()) {
      // Passing true compares only against creation dialogs, so a type covered by an earlier
      // selection dialog alone still gets a creation dialog here.
      if (isDialogForCydeviaTypeAlreadyAdded(cydeviaTypeEntry.getValue(), true)) {
        continue;
      }
      // The dialog URL still names the specific Cydevia type, so each uncovered type gets its own
      // creation page even though all of them share this resource type.
      final QName resourceType = new QName("http://open-services.net/ns/core#", "BaseResource");
      final Dialog creationDialog = createCreationDialog(cydeviaTypeEntry.getValue(), resourceType);
      creationDialog.setUsages(new URI[] {new URI("http://open-services.net/ns/core#default")});
      service.addCreationDialog(creationDialog);
    }
  }

  /**
   * Adds at most one selection dialog: the loop stops at the first type without an existing
   * selection dialog, and since createSelectionDialog depends only on the resource type, which
   * type triggered it makes no difference. If every type is covered, or the project has no types,
   * no selection dialog is added.
   */
  private void addSelectionDialogsForTcCoreDomain(final @NotNull Service service) throws URISyntaxException {
    final Map<String, ITypeOpt> cydeviaTypeMap = getTypeMap(workItemManager.getTypes());
    for (final Map.Entry<String, ITypeOpt> cydeviaTypeEntry : cydeviaTypeMap.entrySet()) {
      if (isDialogForCydeviaTypeAlreadyAdded(cydeviaTypeEntry.getValue(), false)) {
        continue;
      }
      final QName resourceType = new QName("http://open-services.net/ns/core#", "BaseResource");
      // The dialog's types parameter lists the Cydevia types mapped to BaseResource in the mapping
      // configuration, not the uncovered types found in this loop.
      service.addSelectionDialog(createSelectionDialog(resourceType));
      break;
    }
  }

  /**
   * True if any OSLC type mapped to this Cydevia type already appears among the resource types of
   * a dialog of the requested kind in any service added so far. A type with no mapping is never
   * considered covered.
   */
  private boolean isDialogForCydeviaTypeAlreadyAdded(final @NotNull ITypeOpt cydeviaType,
                                                      final boolean isCreationDialog) {
    final IOslcMappingConfiguration oslcMappingConfiguration = workItemManager.getOslcMappingConfiguration();
    final Collection<IOslcTypeMapping> oslcTypeMappings = oslcMappingConfiguration.getTypeMappingsByCydeviaType(cydeviaType.getId());
    if (!oslcTypeMappings.isEmpty()) {
      for (final IOslcTypeMapping typeMapping : oslcTypeMappings) {
        for (final Service existingService : getServices()) {
          for (final Dialog dialog : isCreationDialog
                  ? existingService.getCreationDialogs()
                  : existingService.getSelectionDialogs()) {
            // Each mapped OSLC type is turned into a URI by joining namespace and local part, the
            // same form createDialog stores in a dialog's resource types, so the cm namespace plus
            // ChangeRequest matches a ChangeRequest dialog.
            if (Stream.of(dialog.getResourceTypes()).anyMatch(rt ->
              URI.create(typeMapping.getOslcType().getNamespaceURI() + typeMapping.getOslcType().getLocalPart()).equals(rt))) {
              return true;
            }
          }
        }
      }
    }
    return false;
  }

  /**
   * Creation dialogs are only offered for mapped Cydevia types that still exist in the project;
   * mappings to removed types are skipped.
   */
  private void addCreationDialogsForResourceType(final QName resourceType, final Service service)
          throws URISyntaxException {
    final Map<String, ITypeOpt> cydeviaTypeMap = getTypeMap(workItemManager.getTypes());
    final IOslcMappingConfiguration oslcMappingConfiguration = workItemManager.getOslcMappingConfiguration();
    for (final IOslcTypeMapping typeMapping : oslcMappingConfiguration.getTypeMappingsByOslcType(resourceType)) {
      if (cydeviaTypeMap.get(typeMapping.getCydeviaType()) != null) {
        final Dialog creationDialog = createCreationDialog(cydeviaTypeMap.get(typeMapping.getCydeviaType()), resourceType);
        final QName usage = typeMapping.getOslcUsage();
        // Without a usage in the mapping the dialog gets no usages here, unlike the TcCore
        // creation dialogs, which always get the default usage.
        if (usage != null) {
          creationDialog.setUsages(new URI[] {new URI(usage.getNamespaceURI() + usage.getLocalPart())});
        }
        service.addCreationDialog(creationDialog);
      }
    }
  }

  /**
   * Keys are type ids; if two types share an id the later one wins. An empty collection yields an
   * empty map, and callers then add no dialogs.
   */
  private @NotNull Map<String, ITypeOpt> getTypeMap(final @NotNull Collection<ITypeOpt> types) {
    final Map<String, ITypeOpt> map = new HashMap<>();
    for (final ITypeOpt type : types) {
      map.put(type.getId(), type);
    }
    return map;
  }

  private @NotNull Dialog createCreationDialog(final @NotNull ITypeOpt type,
                                               final @NotNull QName resourceType) throws URISyntaxException {
    // For project p1 and type defect the resolved path is
    // /cydevia/workItemCreationDialog.jsp?project=p1&type=defect; the ids go in unencoded, so a
    // character illegal in a URI makes resolve throw IllegalArgumentException.
    final URI uri = Configuration
        .getInstance()
        .getBaseURL()
        .toURI()
        .resolve(
            String.format("/cydevia/workItemCreationDialog.jsp?project=%s&type=%s",
                workItemManager.getProjectId(),
                type.getId())
        );
    final String name = type.getName();
    // The type's display name fills the single argument of the oslc.createWorkItem message and
    // also serves as the dialog label.
    final String title = Localization.getString("oslc.createWorkItem", new String[]{name});
    final Dialog createDialog = createDialog(uri, name, title, resourceType);

    return createDialog;
  }

  private @NotNull Dialog createSelectionDialog(final @NotNull QName resourceType) throws URISyntaxException {
    final IOslcMappingConfiguration mappingConfiguration = workItemManager.getOslcMappingConfiguration();
    final Collection<IOslcTypeMapping> oslcTypeMappings = mappingConfiguration.getTypeMappingsByOslcType(resourceType);
    // The types parameter joins every Cydevia type mapped to this OSLC type in the collection's
    // order: mappings to defect and task give types=defect,task, and no mappings leave types=
    // empty.
    final String cydeviaTypes = String.join(",",
        oslcTypeMappings
            .stream()
            .map(IOslcTypeMapping::getCydeviaType)
            .collect(Collectors.toList()));
    final URI uri =
        Configuration.getInstance().getBaseURL().toURI()
            .resolve(String.format("/cydevia/workItemSelectionDialog.jsp?project=%s&types=%s",
                workItemManager.getProjectId(), cydeviaTypes));
    String title = Localization.getString("oslc.selectWorkItem");
    String label = Localization.getString("definition.workItem");

    // Namespace and local part are joined directly, so the comparisons below match only because
    // both namespaces end in #.
    final String resourceTypeName = resourceType.getNamespaceURI() + resourceType.getLocalPart();

    // Only ChangeRequest and Requirement get specific wording; any other type, BaseResource
    // included, keeps the generic work item title and label.
    if ("http://open-services.net/ns/cm#ChangeRequest".equals(resourceTypeName)) {
      title = Localization.getString("oslc.selectChangeRequest");
      label = Localization.getString("definition.changeRequest");
    } else if ("http://open-services.net/ns/rm#Requirement".equals(resourceTypeName)) {
      title = Localization.getString("oslc.selectRequirement");
      label = Localization.getString("definition.requirement");
    }

    final Dialog dialog = createDialog(uri, label, title, resourceType);
    dialog.setUsages(new URI[]{new URI("http://open-services.net/ns/core#default")});
    return dialog;
  }

  private @NotNull Dialog createDialog(final @NotNull URI uri,
                                       final @NotNull String label,
                                       final @NotNull String title,
                                       final @NotNull QName resourceType) throws URISyntaxException {
    // Every dialog gets the same fixed size hints, and its resource types array holds exactly one
    // URI, the QName's namespace followed by its local part.
    final Dialog dialog = new Dialog(title, uri);
    dialog.setLabel(label);
    dialog.setHintHeight("500px");
    dialog.setHintWidth("1000px");
    dialog.setResourceTypes(
            new URI[]{new URI(resourceType.getNamespaceURI() + resourceType.getLocalPart())});

    return dialog;
  }

  /**
   * JAX-RS sub-resource locator: requests under changeRequests are served by a new
   * WorkItemResource using this provider's manager, exactly as for workitems below.
   */
  @Path("changeRequests")
  @Deprecated
  public @NotNull WorkItemResource getChangeRequestResource() {
    return new WorkItemResource(workItemManager);
  }

  @Path("workitems")
  public @NotNull WorkItemResource getWorkItemResource() {
    return new WorkItemResource(workItemManager);
  }

}
