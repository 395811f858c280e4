package com.cydevia.alm.shared.api.model.wiki;

import com.cydevia.alm.shared.api.model.UpdatableModelObjectBase;

/**
 * Wiki page that can be changed, as returned by getUpdatable within a write transaction.
 */
public interface UpdatableWikiPage extends WikiPage, UpdatableModelObjectBase<WikiPage, WikiPageReference>
{
	/**
	 * Deletes the page.
	 */
	void delete();
}
