/*
 * Tree-tab builder; its query, resolution and personal setters return this type, so calls chain.
 */
package com.cydevia.alm.shared.api.utils.links;

public interface DocumentTreeLinkBuilder extends WorkItemsQueryPartsLinkBuilder<DocumentTreeLinkBuilder> {
}
