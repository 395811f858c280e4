package com.cydevia.alm.shared.api.model.document;

/**
 * Document rights within one space, reached through DocumentsPermissions.inSpace().
 */
public interface DocumentsInSpacePermissions
{

	boolean read();

	boolean create();
}
