/*
 * Signals a project-creation failure that is both a ProjectCreationException and an
 * IUserFriendlyException, so callers can catch it as either.
 */
package com.cydevia.alm.projects;

import com.cydevia.core.util.exceptions.IUserFriendlyException;

public class UserProjectCreationException extends ProjectCreationException
		implements IUserFriendlyException
{
	/**
	 * A fixed serial version keeps the serialized form stable.
	 */
	private static final long serialVersionUID = -6288388196821030108L;

	public UserProjectCreationException()
	{
		super();
	}

	public UserProjectCreationException( String message )
	{
		super( message );
	}

	public UserProjectCreationException( Throwable cause )
	{
		super( cause );
	}

	public UserProjectCreationException( String message, Throwable cause )
	{
		super( message, cause );
	}
}
