package com.cydevia.portal.shared.importer;

// SKELETON h001
public class JSHeading {
}
