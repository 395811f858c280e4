package com.cydevia.alm.server;

import com.cydevia.alm.tracker.internal.Activator;
import com.cydevia.alm.tracker.internal.ExternallyLinkedWorkItemFactory;
import com.cydevia.alm.tracker.internal.HyperlinkFactoryStructFactory;
import com.cydevia.alm.tracker.internal.LinkedOslcResourceFactory;
import com.cydevia.alm.tracker.internal.LinkedRevisionStructFactory;
import com.cydevia.alm.tracker.internal.PlanningConstraintStructFactory;
import com.cydevia.alm.tracker.internal.PriorityEnumerationFactory;
import com.cydevia.alm.tracker.internal.WiLinkRoleEnumerationFactory;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.core.IPlatform;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumFactory;
import com.cydevia.platform.persistence.spi.DataService;
import com.cydevia.platform.persistence.spi.DefaultStructureFactory;
import com.cydevia.platform.persistence.spi.RepoBasedEnumeration;
import com.cydevia.platform.persistence.spi.StructureRegistry;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.model.TypeFactory;

import org.apache.catalina.Context;
import org.apache.log4j.Logger;

/**
 * Joins part 009 to the host stand-in: creates its classes and registers them where the host would.
 * Only the classes of 009 that compile so far are joined (see the README); the tracker service and
 * the objects of work items join once their files compile.
 */
final class Part009 {

    private static final Logger log = Logger.getLogger(Part009.class);

    /** The folder below a context's .cydevia folder that holds the tracker's enumeration files. */
    static final String FIELDS_CONFIG_PATH = "tracker/fields";

    private Part009() {
    }

    static void start(Context web) {
        IPlatform platform = PlatformContext.getPlatform();
        DataService dataService = (DataService) platform.lookupService(IDataService.class);
        IRepositoryConfigService configService = platform.lookupService(IRepositoryConfigService.class);

        try {
            new Activator().start(null);
        } catch (Exception e) {
            throw new IllegalStateException("The tracker's activator did not start", e);
        }
        log.info("started activator of " + Activator.getPluginId());

        registerStructures();
        registerFields(dataService);
        registerEnumerations(dataService, configService);
    }

    /** The structures the fields of work items hold, each made by its factory. */
    private static void registerStructures() {
        structure("linkedRevisions.LIST", "LinkedRevision", new LinkedRevisionStructFactory());
        structure("linkedOslcResources.LIST", "LinkedOslcResource", new LinkedOslcResourceFactory());
        structure("externallyLinkedWorkItems.LIST", "ExternallyLinkedWorkItem", new ExternallyLinkedWorkItemFactory());
        structure("hyperlinks.LIST", "Hyperlink", new HyperlinkFactoryStructFactory());
        structure("planningConstraints.LIST", "PlanningConstraint", new PlanningConstraintStructFactory());
    }

    private static void structure(String key, String structTypeId, DefaultStructureFactory factory) {
        StructureRegistry.registerField("WorkItem", key, structTypeId);
        StructureRegistry.registerFactory(structTypeId, factory);
        log.info("registered structure factory " + factory.getClass().getSimpleName() + " for WorkItem." + key);
    }

    /** The fields of work items, as the host's prototype definition gives them. */
    private static void registerFields(DataService dataService) {
        TypeFactory types = TypeFactory.getInstance();
        IType string = types.getPrimitiveType(String.class);
        for (String key : new String[] { "id", "title", "outlineNumber" }) {
            dataService.registerKeyType("WorkItem", key, string);
        }
        dataService.registerKeyType("WorkItem", "description", types.getPrimitiveType(Text.class));
        for (String key : new String[] { "type", "status", "priority", "severity", "resolution" }) {
            dataService.registerKeyType("WorkItem", key, types.getEnumType(key));
        }
        dataService.registerKeyType("WorkItem", "linkedWorkItems.LIST.role", types.getEnumType("workitem-link-role"));
        dataService.registerKeyType("WorkItem", "hyperlinks.LIST.role", types.getEnumType("hyperlink-role"));
        dataService.registerKeyType("WorkItem", "approvals.LIST.status", types.getEnumType("approval-status"));
        log.info("registered fields of WorkItem");
    }

    /** The enumerations of work item fields: files <context>/.cydevia/tracker/fields/<id>-enum.xml. */
    private static void registerEnumerations(DataService dataService, final IRepositoryConfigService configService) {
        dataService.registerEnumFactory("workitem-link-role", new WiLinkRoleEnumerationFactory(configService, FIELDS_CONFIG_PATH));
        log.info("registered enumeration factory WiLinkRoleEnumerationFactory for workitem-link-role");
        dataService.registerEnumFactory("priority", new PriorityEnumerationFactory(configService, FIELDS_CONFIG_PATH));
        log.info("registered enumeration factory PriorityEnumerationFactory for priority");
        IEnumFactory plain = (enumId, contextId) -> new RepoBasedEnumeration(configService, FIELDS_CONFIG_PATH, enumId, contextId);
        dataService.registerEnumFactory("*", plain);
        log.info("registered enumeration factory RepoBasedEnumeration for the other enumerations (type, status, severity, resolution …)");
    }
}
