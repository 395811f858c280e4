package com.cydevia.alm.projects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cydevia.alm.projects.model.IUser;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Synchronizing users with an in-memory LDAP server: existing users are updated, new ones need a licence. */
public class LDAPUserSynchronizationTest {

    private static InMemoryDirectoryServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // This must be the same password TestPlatform gives the LDAP data handler, because
        // ldap.xml below names only the bind DN.
        config.addAdditionalBindCredentials("cn=admin,dc=example,dc=com", TestPlatform.LDAP_BIND_PASSWORD);
        // Port 0 lets the system pick a free port, which the test reads back through
        // getListenPort.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
        server = new InMemoryDirectoryServer(config);
        server.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        server.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
        // lsmith also exists locally, so synchronization must update that user.
        server.add("dn: uid=lsmith,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: lsmith", "cn: Lee Smith",
                "givenName: Lee", "sn: Smith", "mail: lee.smith@example.com");
        // mnew exists only in LDAP, so synchronization would have to create it, which needs a
        // licence.
        server.add("dn: uid=mnew,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: mnew", "cn: Mia New",
                "givenName: Mia", "sn: New", "mail: mia.new@example.com");
        server.startListening();
    }

    @AfterClass
    public static void stopServer() {
        server.shutDown(true);
    }

    @Test
    public void existingUserIsUpdatedAndNewUserIsNotCreatedWithoutLicence() throws Exception {
        TestPlatform platform = TestPlatform.get();
        // A null password writes no line to the users file; the user record alone is created.
        platform.createUser("lsmith", null);
        platform.writeRepoFile("/.cydevia/ldap.xml", "<ldap><enabled>true</enabled>"
                + "<ldapHost>ldap://127.0.0.1:" + server.getListenPort() + "</ldapHost>"
                + "<baseDN>ou=people,dc=example,dc=com</baseDN><userIdAttribute>uid</userIdAttribute><searchSubtree>true</searchSubtree>"
                + "<bindDN>cn=admin,dc=example,dc=com</bindDN>"
                + "<mappings><nameMappings><mapping>%givenName% %sn%</mapping></nameMappings>"
                + "<emailMappings><mapping>%mail%</mapping></emailMappings></mappings></ldap>");

        ILDAPUserSynchronization.ILDAPUserSynchronizationReport report = platform.as("admin",
                () -> platform.projectService.getLDAPUserSynchronization().synchronizeUsers(true, true));

        IUser updated = platform.projectService.getUser("lsmith");
        assertEquals("Lee Smith", updated.getName());
        assertEquals("lee.smith@example.com", updated.getEmail());
        assertTrue(report.getLDAPUserIds().contains("mnew"));
        // Accepts both null and an empty list as "no users created".
        assertTrue(report.getCreatedUsers() == null || report.getCreatedUsers().isEmpty());
        // A user that was never created comes back as an unresolvable object, not as null.
        assertTrue(platform.projectService.getUser("mnew").isUnresolvable());
    }
}
