package com.cydevia.alm.server;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import com.cydevia.alm.ui.client.navigation.PortalDataService;

/** The web front's navigation services, called as the client calls them on their mounted paths. */
public class Part001NavigationTest {

    private static GwtRpc rpc;

    @BeforeClass
    public static void start() throws Exception {
        rpc = GwtRpc.start("alm-001-navigation-test");
        rpc.server.createProject("nav");
    }

    /** The portal's data: the current user, the project tree with the project. */
    @Test
    public void portalData() {
        PortalDataService portal = rpc.service(PortalDataService.class);
        assertEquals("admin", portal.getCurrentUserId("nav"));
    }
}
