package com.cydevia.alm.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.ui.client.model.UserDataService;
import com.cydevia.alm.ui.client.wiki.WikiDataService;
import com.cydevia.alm.ui.shared.wiki.ldap.WikiLdapSyncReport;
import com.cydevia.alm.ui.shared.wiki.languages.LanguageInfo;
import com.cydevia.alm.ui.shared.wiki.notifications.JSNotificationTarget;
import com.cydevia.alm.ui.shared.wiki.notifications.NotificationsMacroData;
import com.cydevia.alm.ui.shared.wiki.repositories.RepositoriesData;
import com.cydevia.alm.ui.shared.wiki.scheduler.SchedulerMacroData;
import com.cydevia.alm.ui.shared.wiki.useraccountvault.JSUserAccountVaultItem;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.internal.security.UserAccountVault;
import com.cydevia.portal.internal.shared.navigation.ProjectScope;
import com.cydevia.portal.shared.JSUser;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import com.cydevia.alm.shared.api.model.space.SpaceReference;
import com.cydevia.alm.shared.widget.item.SharedModelEntityItem;
import com.cydevia.alm.ui.shared.wiki.WikiIndexData;
import com.cydevia.alm.ui.shared.wiki.WikiIndexDataNode;
import com.cydevia.alm.ui.shared.wiki.WikiResultData;
import com.cydevia.alm.ui.shared.wiki.calculatedfields.CalculatedFieldDetailMacroData;
import com.cydevia.alm.ui.shared.wiki.calculatedfields.JSCalculatedFieldsDetailItem;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The administration pages' service (WikiDataService) and the users' service, called as the client calls them. */
public class Part001WikiAdministrationTest {

    private static GwtRpc rpc;
    private static InMemoryDirectoryServer ldap;

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("alm.ldap.bindPassword", "bind-secret");
        rpc = GwtRpc.start("alm-001-wiki-administration-test");
        rpc.server.createProject("wiki");
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.addAdditionalBindCredentials("cn=admin,dc=example,dc=com", "bind-secret");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
        ldap = new InMemoryDirectoryServer(config);
        ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        ldap.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
        ldap.add("dn: uid=lsmith,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: lsmith", "cn: Lee Smith", "givenName: Lee",
                "sn: Smith", "mail: lee.smith@example.com");
        ldap.add("dn: uid=mnew,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: mnew", "cn: Mia New", "givenName: Mia", "sn: New",
                "mail: mia.new@example.com");
        ldap.startListening();
    }

    @AfterClass
    public static void stop() {
        ldap.shutDown(true);
        System.clearProperty("alm.ldap.bindPassword");
    }

    /**
     * Users made by the users' service, then the LDAP settings saved and the users synchronized: the existing user
     * updated from the directory, the new one not created without a licence.
     */
    @Test
    public void usersSynchronizedWithLdap() {
        UserDataService users = rpc.service(UserDataService.class);
        for (String id : new String[] { "lsmith", "jdoe" }) {
            JSUser user = users.getTemplate((com.cydevia.portal.shared.navigation.IScope) null);
            user.setValue(JSUser.KEY_ID, id);
            user.setValue(JSUser.KEY_NAME, id);
            user.setValue("newPassword", "secret");
            users.saveUser(user, null);
        }
        IProjectService projectService = PlatformContext.getPlatform().lookupService(IProjectService.class);
        assertFalse(projectService.getUser("jdoe").isUnresolvable());

        WikiDataService wiki = rpc.service(WikiDataService.class);
        wiki.saveLdapSync("<ldap><enabled>true</enabled><ldapHost>ldap://127.0.0.1:" + ldap.getListenPort() + "</ldapHost>"
                + "<baseDN>ou=people,dc=example,dc=com</baseDN><userIdAttribute>uid</userIdAttribute><searchSubtree>true</searchSubtree>"
                + "<bindDN>cn=admin,dc=example,dc=com</bindDN><mappings><nameMappings><mapping>%givenName% %sn%</mapping></nameMappings>"
                + "<emailMappings><mapping>%mail%</mapping></emailMappings></mappings></ldap>");
        WikiLdapSyncReport report = wiki.synchronizeUsers(true, true);
        assertEquals(0, report.usersCreated);
        assertEquals("Lee Smith", projectService.getUser("lsmith").getName());
        assertTrue(projectService.getUser("mnew").isUnresolvable());
    }

    /**
     * The project's external repositories: none, as no provider of them is installed; moving or removing one that is not
     * configured leaves none, and without a licence for the administration nobody may modify them.
     */
    @Test
    public void repositories() {
        WikiDataService wiki = rpc.service(WikiDataService.class);
        RepositoriesData repositories = wiki.moveRepository("svn", "wiki", true);
        assertEquals(0, repositories.repositories.size());
        repositories = wiki.removeRepository("svn", "wiki");
        assertFalse(repositories.configurationExists);
        assertFalse(repositories.hasModifyPermission);
    }

    /** The scheduler stopped and started again. */
    @Test
    public void schedulerStoppedAndStarted() {
        WikiDataService wiki = rpc.service(WikiDataService.class);
        assertFalse(((SchedulerMacroData) wiki.startStopScheduler(false).resultData).running);
        assertTrue(((SchedulerMacroData) wiki.startStopScheduler(true).resultData).running);
    }

    /** A type's form filter and read-only fields saved in the project for a UI role (hat), each in its own file. */
    @Test
    public void formFilterAndReadOnlyFields() {
        WikiDataService wiki = rpc.service(WikiDataService.class);
        wiki.saveFormFilter("developer", "task", "wiki", "<actions><action refId=\"resolve\" fieldNames=\"severity\"/></actions>"
                + "<states><state refId=\"open\" fieldNames=\"severity\" readOnly=\"\"/></states>");
        wiki.saveReadOnlyFields("developer", "task", "wiki", "<read-only><state id=\"open\"><field id=\"title\"/></state></read-only>");
        String filter = read("/wiki/.cydevia/hats/developer/tracker/task-form-filter.xml");
        assertTrue(filter, filter.contains("severity"));
        String readOnly = read("/wiki/.cydevia/hats/developer/tracker/task-read-only-fields.xml");
        assertTrue(readOnly, readOnly.contains("title"));
    }

    /**
     * Two languages added to the global languages configuration, project auto-creation with two global roles saved, and two
     * accounts put into the user account vault, one of them removed again.
     */
    @Test
    public void languagesAutocreateAndAccountVault() {
        WikiDataService wiki = rpc.service(WikiDataService.class);
        for (String label : new String[] { "German", "French" }) {
            LanguageInfo language = new LanguageInfo();
            language.label = label;
            language.create = true;
            language.configuration = new ArrayList<>();
            wiki.saveLanguage(new PortalSiteContext(false, null, null, null, null, null), language);
        }
        String languages = read("/.cydevia/portal/languages.xml");
        assertTrue(languages, languages.contains("German") && languages.contains("French"));

        wiki.saveAutocreate("<autocreate><enabled>true</enabled><globalRoles><role name=\"user\"/><role name=\"tester\"/></globalRoles></autocreate>");
        String autocreate = read("/.cydevia/autocreate.xml");
        assertTrue(autocreate, autocreate.contains("tester"));

        List<JSUserAccountVaultItem> items = new ArrayList<>();
        for (String key : new String[] { "ci", "svn" }) {
            JSUserAccountVaultItem item = new JSUserAccountVaultItem(key, key + "-user", "secret");
            item.setAdded(true);
            items.add(item);
        }
        wiki.saveUserAccountVault(items);
        items.get(0).setAdded(false);
        items.get(0).setRemoved(true);
        wiki.saveUserAccountVault(new ArrayList<>(items.subList(0, 1)));
        assertEquals(null, UserAccountVault.getInstance().getRecords().get("ci"));
        assertEquals("svn-user", UserAccountVault.getInstance().getRecords().get("svn").getUser());
    }

    /**
     * The project's notifications (two events) and its automatic assignment saved, each in its own file; the targets
     * offered are those the global notifications name.
     */
    @Test
    public void notificationsAndAutoAssignment() {
        rpc.server.writeRepoFile("/.cydevia/notifications/notifications.xml",
                "<notification-config><workitem-created><assignee/><except><author/></except></workitem-created></notification-config>");
        WikiDataService wiki = rpc.service(WikiDataService.class);
        NotificationsMacroData notifications = wiki.saveNotifications("wiki", "<notification-config><workitem-created><assignee/></workitem-created>"
                + "<workitem-resolved><author/></workitem-resolved></notification-config>");
        assertEquals(2, notifications.elements.size());
        List<String> targets = new ArrayList<>();
        for (Object target : notifications.allowedTargets.get()) {
            targets.add(((JSNotificationTarget) target).getId());
        }
        assertEquals("[assignee, author]", targets.toString());
        assertTrue(read("/wiki/.cydevia/notifications/notifications.xml").contains("workitem-resolved"));

        assertTrue(wiki.saveAutoAssign("<autoassignment><rule><condition>type:task</condition><assignee><project-lead/></assignee></rule>"
                + "<rule><condition>type:defect</condition><assignee><current-user/></assignee></rule></autoassignment>", 0, "wiki").configurationExists);
        assertTrue(read("/wiki/.cydevia/tracker/autoassignment.xml").contains("type:defect"));
    }

    /**
     * Two spaces created with their titles and listed, a wiki page created in one and listed in its index beside the
     * space's Home rich page, the other space deleted again with its Home page and created anew; a page named outside its
     * space is not deleted.
     */
    @Test
    public void spaces() {
        WikiDataService wiki = rpc.service(WikiDataService.class);
        assertTrue(wiki.createSpace("wiki", "Guides", "User guides"));
        assertTrue(wiki.createSpace("wiki", "Notes", "Release notes"));
        List<String> spaces = new ArrayList<>();
        for (SharedModelEntityItem<SpaceReference> space : wiki.getAvailableSpaces(new ProjectScope("wiki"))) {
            spaces.add(space.getReference().spacePath() + ": " + space.getLabel());
        }
        assertTrue(spaces.toString(), spaces.containsAll(Arrays.asList("Guides: User guides", "Notes: Release notes")));
        wiki.createPageFromDefaultTemplate("wiki", "Guides", "Install", "Installing");
        assertTrue(wiki.pageExist("wiki", "Guides", "Install"));
        WikiIndexData index = wiki.loadWikiIndexData(new PortalSiteContext(false, null, null, null, new ProjectScope("wiki"), null), "Guides");
        assertEquals("Install: Installing in User guides", index.nodes.get(0).id + ": " + index.nodes.get(0).name + " in " + index.nodes.get(0).spaceTitle);
        assertEquals("Home: User guides, rich page true", index.nodes.get(1).id + ": " + index.nodes.get(1).name + ", rich page " + index.nodes.get(1).isRichPage);

        assertTrue(wiki.deleteSpace("wiki", "Notes"));
        assertFalse(wiki.spaceExists("wiki", "Notes"));
        assertFalse(rpc.server.asAdmin(() -> rpc.server.trackerService.getRichPageManager().exists().project("wiki").spaceAndName("Notes", "Home")));
        assertTrue(wiki.createSpace("wiki", "Notes", "Release notes"));
        assertTrue(wiki.spaceExists("wiki", "Guides"));
        WikiIndexDataNode outside = new WikiIndexDataNode();
        outside.scope = new ProjectScope("wiki");
        outside.space = "Guides";
        outside.id = "..";
        try {
            wiki.deleteWikiIndexData(new ArrayList<>(Arrays.asList(outside)));
            throw new AssertionError("a page outside its space deleted");
        } catch (GwtRpc.RpcFailure e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Invalid wiki page location: Guides/.."));
        }
        assertTrue(wiki.spaceExists("wiki", "Guides"));
    }

    /** Two spaces of the same title are listed as two items that are not equal, so a list or a selection keeps them apart. */
    @Test
    public void spacesOfTheSameTitle() {
        WikiDataService wiki = rpc.service(WikiDataService.class);
        assertTrue(wiki.createSpace("wiki", "Drafts", "Work in progress"));
        assertTrue(wiki.createSpace("wiki", "Sketches", "Work in progress"));
        List<SharedModelEntityItem<SpaceReference>> sameTitle = new ArrayList<>();
        for (SharedModelEntityItem<SpaceReference> space : wiki.getAvailableSpaces(new ProjectScope("wiki"))) {
            if ("Work in progress".equals(space.getLabel())) {
                sameTitle.add(space);
            }
        }
        assertEquals(2, sameTitle.size());
        assertFalse(sameTitle.get(0).equals(sameTitle.get(1)));
    }

    /**
     * A type's calculated fields saved and read back (a sum of its own and its children's fields, a maximum) and
     * recalculated on a work item with two children; a text that is no XML is not saved.
     */
    @Test
    public void calculatedFields() throws Exception {
        WikiDataService wiki = rpc.service(WikiDataService.class);
        WikiResultData saved = wiki.saveCalculatedFieldsDetail("Task", "task", "<calculated-fields>"
                + "<calculated-field id=\"totalEstimate\"><sum><field>estimate</field><childField>estimate</childField></sum></calculated-field>"
                + "<calculated-field id=\"worstSeverity\"><max><childField>severityRank</childField></max></calculated-field></calculated-fields>", "wiki");
        CalculatedFieldDetailMacroData detail = (CalculatedFieldDetailMacroData) saved.resultData;
        assertTrue(detail.configurationExists);
        List<String> fields = new ArrayList<>();
        for (JSCalculatedFieldsDetailItem item : detail.calculatedFields) {
            fields.add(item.targetField + "=" + item.selectedOperation + item.sourceFields.size());
        }
        assertEquals("[totalEstimate=sum2, worstSeverity=max1]", fields.toString());
        assertTrue(read("/wiki/.cydevia/tracker/fields/task-calculated-fields.xml").contains("severityRank"));

        // a task with two sub-tasks recalculated: its own estimate and its children's, the highest of their ranks
        rpc.server.asAdmin(() -> {
            IProject project = rpc.server.trackerService.getTrackerProject("wiki");
            ILinkRoleOpt parentRole = rpc.server.trackerService.getTrackerProject("wiki").getWorkItemLinkRoleEnum().wrapOption("parent");
            rpc.server.inTx(() -> {
                rpc.server.saveWorkItem(project, "T-1", "Release", "task");
                IWorkItem release = rpc.server.trackerService.getWorkItem("wiki", "T-1");
                release.setValue("estimate", 1.0);
                release.save();
                for (String id : new String[] { "T-2", "T-3" }) {
                    rpc.server.saveWorkItem(project, id, "Part " + id, "task");
                    IWorkItem part = rpc.server.trackerService.getWorkItem("wiki", id);
                    part.setValue("estimate", "T-2".equals(id) ? 2.0 : 4.0);
                    part.setValue("severityRank", "T-2".equals(id) ? 3 : 5);
                    part.addLinkedItem(release, parentRole, null, false);
                    part.save();
                }
            });
            return null;
        });
        assertEquals("ok", wiki.startRecalculatingFields("wiki", null));
        TrackerServerFixture.waitForJobs();
        String values = rpc.server.asAdmin(() -> {
            IWorkItem release = rpc.server.trackerService.getWorkItem("wiki", "T-1");
            return release.getValue("totalEstimate") + " " + release.getValue("worstSeverity");
        });
        assertEquals("7.0 5.0", values);

        // a text that is no XML document is not saved
        assertNull(wiki.saveCalculatedFieldsDetail("Defect", "defect", "<calculated-fields>", "wiki"));
    }

    private static String read(String path) {
        com.cydevia.subterra.base.location.ILocation location = com.cydevia.subterra.base.location.Location.getLocationWithRepository("default", path);
        try (java.io.InputStream in = rpc.server.repositoryService.getReadOnlyConnection(location).getContent(location)) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /**
     * The users file read; writing it is refused without a licence for the administration (the stand-in holds none), and
     * no licence is in use.
     */
    @Test
    public void usersFileAndLicenceUsage() {
        WikiDataService wiki = rpc.service(WikiDataService.class);
        String content = wiki.getUsersFileContent();
        try {
            wiki.updateUsersFile(content + "\njdoe=secret\n");
            throw new AssertionError("the users file written without a licence");
        } catch (GwtRpc.RpcFailure e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Permission denied."));
        }
        assertEquals(content, wiki.getUsersFileContent());
        assertEquals(0, wiki.getLicenseUsage(false).size());
    }
}
