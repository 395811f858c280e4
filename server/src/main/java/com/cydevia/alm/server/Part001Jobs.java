package com.cydevia.alm.server;

import com.cydevia.alm.server.api.model.rp.widget.RecentlyUpdatedPagesWidget;
import com.cydevia.alm.server.rp.RichPageWidgetContribution;
import com.cydevia.alm.server.rp.RichPageWidgetContributionImpl;
import com.cydevia.alm.shared.api.model.rp.internal.RichPageVelocityContextProvider;
import com.cydevia.alm.shared.api.model.rp.internal.RichPageVelocityContextProviderImpl;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.core.IPlatform;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.jobs.IJobService;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.internal.EnumerationRefreshJob;
import com.cydevia.platform.persistence.internal.CalculatedFieldsRecalculationJob;
import com.cydevia.alm.ui.server.wiki.WikiDataServiceImpl;
import com.cydevia.portal.internal.server.navigation.WikiTreeProvider;
import com.cydevia.platform.persistence.spi.DataService;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.repository.internal.config.RepositoryConfigService;
import com.cydevia.platform.repository.spi.config.DOMDataHandler;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.psvn.core.notifications.INotificationEventHandler;
import com.cydevia.psvn.core.notifications.internal.NotificationEventHandler;
import com.cydevia.subterra.base.data.model.TypeFactory;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.apache.catalina.Context;
import org.apache.log4j.Logger;

/**
 * Joins what the web front's services (001_com) start or look up: the job that refreshes the objects showing an
 * enumeration ("cydevia.jobs.refresh.enumeration", the host's EnumerationRefreshJob) and the one that recalculates
 * calculated fields ("cydevia.jobs.calculatedfields.recalculate", the host's CalculatedFieldsRecalculationJob), the rich page widgets contributed
 * beside the built-in ones (RichPageWidgetContribution: "com.cydevia.recentlyUpdatedPages"; the built-in widgets and the
 * scripted ones under .cydevia/pages/widgets/ the registry finds itself, as it does the wiki macro renderers) and the
 * provider of what scripted widgets' templates find in their context beside the standard objects (nothing contributed
 * here); the host's
 * notification event handler the administration's service lists the notification targets of; the types of the users'
 * fields the users' service shows (id, name, e-mail, initials, description); the global permissions (/.cydevia/security/permissions.xml of the
 * default repository, which the permissions' service reads and projects copy their custom sets from), in their plainest
 * form where there are none: the root permission "com.cydevia" alone; the data handlers of the configurations the
 * administration's service saves: the notifications (.cydevia/notifications/notifications.xml) and the automatic
 * assignment of work items (.cydevia/tracker/autoassignment.xml).
 */
final class Part001Jobs {

    private static final Logger log = Logger.getLogger(Part001Jobs.class);

    /** The global permissions in the default repository. */
    static final String PERMISSIONS_FILE = "/.cydevia/security/permissions.xml";

    /** The notifications below a .cydevia folder (of the repository or a project). */
    static final String NOTIFICATIONS_FILE = "notifications/notifications.xml";

    /** The automatic assignment of work items below a .cydevia folder. */
    static final String AUTO_ASSIGNMENT_FILE = "tracker/autoassignment.xml";

    private Part001Jobs() {
    }

    /**
     * Part001Rpc.start must run first, because the wiki storage step casts the wiki service that
     * Part001Rpc.start puts into WikiTreeProvider to PlainWikiService. Otherwise that cast fails.
     */
    static void start(Context web) {
        IPlatform platform = PlatformContext.getPlatform();
        // Each job unit gets its own fresh instance. The job service is looked up again for each
        // of the two.
        Registration.jobUnit(log, platform.lookupService(IJobService.class), new EnumerationRefreshJob());
        Registration.jobUnit(log, platform.lookupService(IJobService.class), new CalculatedFieldsRecalculationJob());

        // The map is a singleton, so this contribution holds exactly one widget:
        // RecentlyUpdatedPagesWidget under its ID. Adding a second widget needs a different map.
        Registration.service(log, platform, RichPageWidgetContribution.class, new RichPageWidgetContributionImpl(
                Collections.singletonMap(RecentlyUpdatedPagesWidget.ID, new RecentlyUpdatedPagesWidget())));
        Registration.service(log, platform, RichPageVelocityContextProvider.class, new RichPageVelocityContextProviderImpl());

        // This cast throws ClassCastException if the platform serves another
        // IRepositoryConfigService implementation.
        RepositoryConfigService configService = (RepositoryConfigService) platform.lookupService(IRepositoryConfigService.class);
        // The file names are relative to a .cydevia folder, unlike PERMISSIONS_FILE, which is
        // absolute in the default repository.
        configService.registerDataHandler("com.cydevia.psvn.event.notification.targets", NOTIFICATIONS_FILE, new DOMDataHandler(), false);
        configService.registerDataHandler("com.cydevia.alm.tracker.autoassignment", AUTO_ASSIGNMENT_FILE, new DOMDataHandler(), false);
        log.info("registered data handlers DOMDataHandler (notifications, " + NOTIFICATIONS_FILE + "; automatic assignment, " + AUTO_ASSIGNMENT_FILE + ")");
        Registration.service(log, platform, INotificationEventHandler.class, new NotificationEventHandler(platform.lookupService(IRepositoryService.class)));

        DataService dataService = (DataService) platform.lookupService(IDataService.class);
        // id, name and email of User are registered by Part010
        dataService.registerKeyType("User", "initials", TypeFactory.getInstance().getPrimitiveType(String.class));
        // description is typed Text, not String, as Project's is below.
        dataService.registerKeyType("User", "description", TypeFactory.getInstance().getPrimitiveType(Text.class));
        dataService.registerKeyType("User", "disabledNotifications", TypeFactory.getInstance().getPrimitiveType(Boolean.class));
        log.info("registered fields of User initials, description, disabledNotifications");
        // id and name of Project are registered by Part010
        dataService.registerKeyType("Project", "description", TypeFactory.getInstance().getPrimitiveType(Text.class));
        // lead is a reference to the User type, not a plain id string.
        dataService.registerKeyType("Project", "lead", TypeFactory.getInstance().getReferenceType("User"));
        dataService.registerKeyType("Project", "active", TypeFactory.getInstance().getPrimitiveType(Boolean.class));
        dataService.registerKeyType("Project", "start", TypeFactory.getInstance().getPrimitiveType(DateOnly.class));
        dataService.registerKeyType("Project", "finish", TypeFactory.getInstance().getPrimitiveType(DateOnly.class));
        dataService.registerKeyType("Project", "trackerPrefix", TypeFactory.getInstance().getPrimitiveType(String.class));
        dataService.registerKeyType("Project", "location", TypeFactory.getInstance().getPrimitiveType(ILocation.class));
        log.info("registered fields of Project description, lead, active, start, finish, trackerPrefix, location");

        // The location is absolute from the root of the default repository. The file is the one
        // projects copy their custom permission sets from.
        ILocation permissions = Location.getLocationWithRepository("default", PERMISSIONS_FILE);
        IRepositoryService repositoryService = platform.lookupService(IRepositoryService.class);
        // Existence is checked on a read-only connection and the content written through a
        // writable one. The file is written only when absent, so existing permissions are never
        // replaced.
        if (!repositoryService.getReadOnlyConnection(permissions).exists(permissions)) {
            // The smallest valid file: one root element holding only the root permission
            // "com.cydevia", encoded as UTF-8.
            repositoryService.getConnection(permissions).setContent(permissions,
                    new ByteArrayInputStream("<permissions><permission name=\"com.cydevia\"/></permissions>\n".getBytes(StandardCharsets.UTF_8)));
            log.info("created " + PERMISSIONS_FILE);
        }
        // the host wiki's page storage (of the wiki service Part001Rpc set), once the services the wiki's service reads when loaded are registered
        WikiDataServiceImpl.wikiStorageAccessor = ((PlainWikiService) WikiTreeProvider.wikiServiceAccessor).storage();
        log.info("set the wiki storage accessor of WikiDataServiceImpl (PlainWikiService)");
    }
}
