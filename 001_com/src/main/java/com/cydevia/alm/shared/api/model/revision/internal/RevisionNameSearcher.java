package com.cydevia.alm.shared.api.model.revision.internal;

// SKELETON h001
public class RevisionNameSearcher {
}
