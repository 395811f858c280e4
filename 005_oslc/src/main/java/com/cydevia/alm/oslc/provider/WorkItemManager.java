/*
 * Serves OSLC reads and writes for the work items of one project within one HTTP request,
 * translating between Cydevia work items and OSLC resources. Guice builds it with assisted
 * injection: the project and JAX-RS Request are passed per call, the shared services arrive as a
 * Services bundle, and the project's mapping configuration and the semantic configuration are
 * loaded once in the constructor. Reads go through loadWorkItem and evaluate HTTP preconditions
 * against the item's update time and data-revision ETag, building a full resource or compact form
 * only when that check lets the request proceed. Updates run the same check inside a transaction
 * and write the incoming resource through IRelationMapper.
 */
package com.cydevia.alm.oslc.provider;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.cydevia.alm.oslc.configuration.IOslcMappingConfiguration;
import com.cydevia.alm.oslc.configuration.IOslcSemanticConfiguration;
import com.cydevia.alm.oslc.internal.IOslcService;
import com.cydevia.alm.oslc.internal.model.BaseResource;
import com.cydevia.alm.tracker.model.ICategory;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.config.Configuration;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.persistence.ICustomFieldsService;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.IListType;
import com.cydevia.subterra.base.data.model.IReferenceType;
import com.cydevia.subterra.base.data.model.IType;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.xml.namespace.QName;

import org.eclipse.lyo.oslc4j.core.model.AbstractResource;
import org.eclipse.lyo.oslc4j.core.model.AnyResource;
import org.eclipse.lyo.oslc4j.core.model.Compact;
import org.eclipse.lyo.oslc4j.core.model.Preview;
import org.jetbrains.annotations.NotNull;

public class WorkItemManager implements IWorkItemManager {

  private final @NotNull ITransactionService transactionService;

  private final @NotNull ITrackerProject project;

  private final @NotNull IWorkItemPreviewProvider previewProvider;

  private final @NotNull IRelationMapper relationMapper;

  /**
   * The conditional-request checks read this request's If-Match, If-None-Match and modified-since
   * headers, so an instance belongs to a single request.
   */
  private final @NotNull Request request;

  private final @NotNull IOslcMappingConfiguration oslcMappingConfiguration;

  private final @NotNull IOslcSemanticConfiguration oslcSemanticConfiguration;

  /**
   * Bundles the injected services so the constructor takes a single non-assisted parameter; the
   * outer class reads its private fields directly.
   */
  public static class Services {
    private final @NotNull ITransactionService transactionService;
    private final @NotNull IWorkItemPreviewProvider previewProvider;
    private final @NotNull IRelationMapper relationMapper;
    private final @NotNull IOslcService oslcService;

    @Inject
    public Services(final @NotNull ITransactionService transactionService,
                    final @NotNull IWorkItemPreviewProvider previewProvider,
                    final @NotNull IRelationMapper relationMapper,
                    final @NotNull IOslcService oslcService) {
      this.transactionService = transactionService;
      this.previewProvider = previewProvider;
      this.relationMapper = relationMapper;
      this.oslcService = oslcService;
    }
  }

  @Inject
  public WorkItemManager(final @Assisted @NotNull ITrackerProject project,
                         final @Assisted @NotNull Request request,
                         final @NotNull Services services) {
    this.project = project;
    this.request = request;

    previewProvider = services.previewProvider;
    transactionService = services.transactionService;
    relationMapper = services.relationMapper;

    // Both configurations are fetched once here and reused by every call on this instance; the
    // mapping configuration is chosen by the project's context id.
    oslcMappingConfiguration = services.oslcService.loadOslcMappingConfiguration(project.getContextId());
    oslcSemanticConfiguration = services.oslcService.loadOslcSemanticConfiguration();

  }

  @Override
  public @NotNull Response loadResource(final @NotNull String id) throws URISyntaxException {
    final IWorkItem workItem = loadWorkItem(id);
    final Date updated = workItem.getUpdated();
    final EntityTag tag = getETag(workItem);

    // evaluatePreconditions returns null when the request should proceed; otherwise its builder,
    // such as 304 Not Modified for a matching If-None-Match, is returned without building the
    // resource.
    final Response.ResponseBuilder evaluationResult = request.evaluatePreconditions(updated, tag);

    // The 200 response carries the same ETag and last-modified values, so a client can make its
    // next request or update conditional on them.
    return evaluationResult == null ?
            Response.ok()
                    .entity(createResource(workItem))
                    .tag(tag)
                    .lastModified(updated)
                    .build()
            : evaluationResult.build();
  }

  private @NotNull EntityTag getETag(final @NotNull IWorkItem workItem) {
    // Reads and updates derive the tag the same way, so an If-Match taken from a GET is checked
    // against the same value when the item is updated.
    return new EntityTag(workItem.getDataRevision());
  }

  @Override
  public @NotNull Response updateWorkItem(final @NotNull String id,
                                          final @NotNull AbstractResource resource,
                                          final @NotNull Set<QName> propertiesToUpdate) throws Exception {
    Response.ResponseBuilder preconditions = null;
    // The load, the precondition check, the sync and the save all happen inside one transaction.
    transactionService.beginTx();
    // Starts as true and is cleared only after save returns, so endTx receives true when
    // preconditions fail or when loading, syncing or saving throws, and false only after a
    // successful save.
    boolean isTransactionBroken = true;
    try {
      final IWorkItem workItem = loadWorkItem(id);

      preconditions = request.evaluatePreconditions(workItem.getUpdated(), getETag(workItem));
      if (preconditions == null) {
        relationMapper.syncToWorkItem(resource, workItem, propertiesToUpdate, oslcSemanticConfiguration.getNamespaces());
        workItem.save();

        isTransactionBroken = false;
      }
    } finally {
      transactionService.endTx(isTransactionBroken);
    }

    // A failed precondition, such as a stale If-Match giving 412, is returned instead of 200;
    // exceptions from the try block propagate after endTx has run.
    return preconditions == null ? Response.ok().build() : preconditions.build();
  }

  @Override
  public @NotNull Response loadCompact(final @NotNull String id) throws URISyntaxException {
    final IWorkItem workItem = loadWorkItem(id);
    final Date updated = workItem.getUpdated();
    final EntityTag tag = getETag(workItem);

    final Response.ResponseBuilder evaluationResult = request.evaluatePreconditions(updated, tag);

    return evaluationResult == null ?
            Response.ok()
                    .entity(createCompact(workItem))
                    .tag(tag)
                    .lastModified(updated)
                    .build()
            : evaluationResult.build();
  }

  private @NotNull Compact createCompact(final @NotNull IWorkItem workItem) throws URISyntaxException {
    final Compact compact = new Compact();

    // This URI is the compact's about and also the base of both preview documents, which append
    // /smallPreview and /largePreview to it.
    final URI changeRequestUri = IOslcService.getWorkItemOslcUri(project.getId(), workItem.getId());
    compact.setAbout(changeRequestUri);

    final ITypeOpt type = workItem.getType();
    if (type != null) {
      // The type's iconURL property, or the default heading image when absent, is resolved against
      // the base URL; an item without a type gets no icon.
      final String iconUrl = type.getProperty("iconURL");
      final URI iconUri = Configuration.getInstance().getBaseURL().toURI()
              .resolve(iconUrl != null ? iconUrl : "/cydevia/ria/images/enums/type_heading.png");
      compact.setIcon(iconUri);
    }

    compact.setShortTitle(workItem.getId());
    // With id WI-1 and title Fix login the title reads "WI-1: Fix login"; a null title is
    // formatted as the text null.
    compact.setTitle(String.format("%s: %s", workItem.getId(), workItem.getTitle()));

    compact.setSmallPreview(createPreview(new URI(changeRequestUri.toString() + "/smallPreview")));
    compact.setLargePreview(createPreview(new URI(changeRequestUri.toString() + "/largePreview")));

    return compact;
  }

  private @NotNull Preview createPreview(final @NotNull URI document) {
    final Preview preview = new Preview();
    preview.setDocument(document);
    // Small and large previews get identical size hints; only their document URIs differ.
    preview.setHintHeight("25em");
    preview.setHintWidth("60em");
    preview.setInitialHeight("25em");
    return preview;
  }

  private @NotNull IWorkItem loadWorkItem(final @NotNull String id) {
    final IWorkItem workItem = project.getWorkItem(id);
    // An unresolvable id becomes a 404 through WebApplicationException, so every caller of this
    // method receives an item that resolved.
    if (workItem.isUnresolvable()) {
      throw new WebApplicationException(Response.Status.NOT_FOUND);
    }

    return workItem;
  }

  private @NotNull BaseResource createResource(final @NotNull IWorkItem workItem) throws URISyntaxException {
    final ITypeOpt cydeviaType = workItem.getType();
    // The OSLC type URI comes from the mapping for the item's Cydevia type; identifier and
    // shortTitle both carry the item id, and the service provider URI links the resource back to
    // its project.
    if (cydeviaType != null) {
      // A type with no mapping has no OSLC representation and is reported as not found.
      if (oslcMappingConfiguration.getTypeMappingByCydeviaType(cydeviaType.getId()) == null) {
        throw new WebApplicationException(Response.Status.NOT_FOUND);
      }
      // The OSLC type's namespace and local part are joined into the type URI, for example the rm
      // namespace followed by Requirement.
      final QName oslcType = oslcMappingConfiguration.getTypeMappingByCydeviaType(cydeviaType.getId()).getOslcType();

      final BaseResource resource = new BaseResource(
              IOslcService.getWorkItemOslcUri(project.getId(), workItem.getId()),
              new URI(oslcType.getNamespaceURI() + oslcType.getLocalPart()));

      resource.getExtendedProperties().put(new QName(DCTerms.identifier.getNameSpace(), DCTerms.identifier.getLocalName()),
              workItem.getId());
      resource.getExtendedProperties().put(new QName("http://open-services.net/ns/core#", "shortTitle"),
              workItem.getId());

      // A null title is exported as an empty string rather than omitted.
      resource.getExtendedProperties().put(new QName(DCTerms.title.getNameSpace(), DCTerms.title.getLocalName()),
              workItem.getTitle() != null ? workItem.getTitle() : "");
      resource.getExtendedProperties().put(new QName("http://open-services.net/ns/core#", "serviceProvider"),
              IOslcService.getServiceProviderUri(project.getId()));

      final Text description = workItem.getDescription();
      // The description property is set only when the item has one and is exported as HTML.
      if (description != null) {
        resource.getExtendedProperties().put(new QName(DCTerms.description.getNameSpace(), DCTerms.description.getLocalName()),
                description.convertToHTML().getContent());
      }
      resource.getExtendedProperties()
              .put(new QName(DCTerms.type.getNameSpace(), DCTerms.type.getLocalName()),
                      cydeviaType.getName() != null ? cydeviaType.getName() : cydeviaType.getId());

      // Relations are added before enum fields, so an enum property written later replaces one the
      // relation mapper stored under the same QName.
      relationMapper.syncToResource(workItem, resource, oslcSemanticConfiguration.getNamespaces());

      addEnumFiledsToResource(workItem, resource);

      return resource;
    } else {
      // An item without a type cannot be mapped, so an unchecked exception is thrown instead of a
      // 404.
      throw new RuntimeException("Cydevia work item type should not be null.");
    }
  }

  private void addEnumFiledsToResource(@NotNull final IWorkItem workItem, @NotNull final BaseResource resource) {
    // Exports the item's category list, enum list and single enum fields, drawing field
    // definitions from custom fields of the item's type, custom fields with no type, and the
    // WorkItem prototype's standard keys. Fields of any other type, and fields whose value is
    // null, add nothing.
    final ICustomFieldsService customFieldsService = workItem.getTrackerService().getDataService().getCustomFieldsService();

    final Collection<ICustomField> customFields = customFieldsService.getCustomFields(
            "WorkItem",
            project.getContextId(),
            ObjectUtils.notNull(workItem.getType()).getId());

    // Custom fields with no type are appended after the type-specific ones, so the merge function
    // below keeps the type-specific definition when an id occurs in both lists.
    customFields.addAll(customFieldsService.getCustomFields("WorkItem", project.getContextId(), null));

    final IPrototype workItemProto = workItem.getTrackerService().getDataService().getPrototype("WorkItem");
    final Collection<String> standardFields = workItemProto.getKeyNames();

    // A custom field id repeated between the type-specific and global lists is exported once.
    Stream
            .concat(
                    customFields.stream().collect(Collectors.toMap(ICustomField::getId, ICustomField::getType, (first, second) -> first)).entrySet().stream(),
                    standardFields.stream()
                            .collect(Collectors.toMap(key -> key, key -> workItemProto.getKeyType(key))).entrySet().stream())
            .forEach(entry -> {
              final String fieldId = entry.getKey();
              final IType fieldType = entry.getValue();

              Object fieldValue;
              // Short-circuit && reads the value only after the type tests pass, so each field's
              // value is read at most once, and a null value falls to the next branch, whose type
              // test then fails.
              if (fieldType instanceof IListType
                      && ((IListType)fieldType).getItemType() instanceof IReferenceType
                      && "Category".equals(((IReferenceType)((IListType)fieldType).getItemType()).getPrototype())
                      && (fieldValue = workItem.getValue(fieldId)) != null) {
                // categories

                resource.getExtendedProperties()
                        .put(new QName("http://cydevia.plm.automation.siemens.com/oslc#", "categories",
                                        "oslc_pol"),
                                ((IPObjectList)fieldValue).stream()
                                        .map(object -> {
                                          final ICategory category = (ICategory)object;
                                          return createEnumResource(category.getUri().toString(), category.getName());
                                        })
                                        .collect(Collectors.toList()));
              } else if (fieldType instanceof IListType
                      && ((IListType)fieldType).getItemType() instanceof IEnumType
                      && (fieldValue = workItem.getValue(fieldId)) != null) {
                // Multi-enum fields

                final Collection customTypedList = (Collection)fieldValue;
                // A multi-enum field is written under its own field id as a list, one entry per
                // selected option, in the collection's order.
                resource.getExtendedProperties()
                        .put(new QName("http://cydevia.plm.automation.siemens.com/oslc#", fieldId,
                                        "oslc_pol"),
                                customTypedList.stream()
                                        .map(value -> {
                                          final IEnumOption enumOption = (IEnumOption)value;
                                          return createEnumResource(enumOption.getId(), enumOption.getName());
                                        })
                                        .collect(Collectors.toList()));
              } else if (fieldType instanceof IEnumType && (fieldValue = workItem.getValue(fieldId)) != null) {
                // Single-enum fields

                final IEnumOption enumOption = (IEnumOption)fieldValue;
                // A single enum field becomes one entry, a name or an AnyResource, under its field
                // id.
                resource.getExtendedProperties()
                        .put(new QName("http://cydevia.plm.automation.siemens.com/oslc#", fieldId, "oslc_pol"),
                                createEnumResource(enumOption.getId(), enumOption.getName()));
              }
            });
  }

  private @NotNull Object createEnumResource(final @NotNull String id, final @NotNull String name) {
    // In simple mode only the display name is returned and the id is dropped: an option with id
    // open and name Open exports as "Open". Complex mode returns an AnyResource whose identifier
    // is open and whose title is Open.
    if (!Configuration.getInstance().oslc().enumFieldsDataComplexModeEnabled()) {
      return name;
    }

    final AnyResource anyResource = new AnyResource();
    anyResource.addType(URI.create("http://open-services.net/ns/core#AnyResource"));
    anyResource.getExtendedProperties().put(new QName(DCTerms.identifier.getNameSpace(), DCTerms.identifier.getLocalName()), id);
    anyResource.getExtendedProperties().put(new QName(DCTerms.title.getNameSpace(), DCTerms.title.getLocalName()), name);
    return anyResource;
  }

  @Override
  public @NotNull String renderPreview(final @NotNull String id,
                                       final boolean filter) {
    // Loading through loadWorkItem makes an unknown id answer 404 before the preview provider
    // runs; no precondition check is made here.
    return previewProvider.renderPreview(loadWorkItem(id), filter);
  }

  @Override
  public @NotNull Collection<ITypeOpt> getTypes() {
    // Every option of the project's work item type enum; ServiceProviderResource builds its TcCore
    // dialogs from this collection.
    return project.getWorkItemTypeEnum().getAllOptions();
  }

  @Override
  public @NotNull String getProjectId() {
    return project.getId();
  }

  @Override
  public @NotNull String getProjectName() {
    return project.getName();
  }

  @Override
  public @NotNull IOslcMappingConfiguration getOslcMappingConfiguration() {
    // The configuration loaded in the constructor; ServiceProviderResource reads its type mappings
    // to build dialogs.
    return oslcMappingConfiguration;
  }
}
