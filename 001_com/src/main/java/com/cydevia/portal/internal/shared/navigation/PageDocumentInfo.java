package com.cydevia.portal.internal.shared.navigation;

// SKELETON h001
public class PageDocumentInfo {
}
