package com.cydevia.alm.portal.web.announcements.internal.server.portlets;

// SKELETON h001
public class PermissionException {
}
