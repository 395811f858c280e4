/*
 * Finds work items that the index returns for an assignee query on a user, although the loaded
 * item no longer lists that user among its assignees. For each user the data service returns,
 * inspectIndexForUser runs the query for this project and collects the mismatching URIs. Those are
 * reported, refreshed through objectsChanged, and inspected once more, with the remaining count
 * only logged. Unresolvable users are reported and skipped.
 */
package com.cydevia.alm.checker.internal.index;

import com.cydevia.alm.checker.AbstractProjectChecker;
import com.cydevia.alm.checker.IChecker;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.platform.jobs.ILogger;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IObjectId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class IndexOutOfDateChecker extends AbstractProjectChecker
{
	@Override
	protected List/*<Message>*/ checkProject( IProject project, final ILogger logger )
	{
		List/*<Message>*/ messages = new ArrayList();

		IDataService dataService = projectService.getDataService();

		Collection users = dataService.searchInstances( "User", null, null/*sorting*/ );
		for( Iterator iter = users.iterator(); iter.hasNext(); )
		{
			IUser user = (IUser)iter.next();
			if( user.isUnresolvable() )
			{
				// The user is reported at level 2 and skipped, since no assignee query is run for
				// it.
				messages.add( new IChecker.Message( 2, "Unresolvable user " + user.getUri(), null/*link*/) );
				continue;
			}

			Collection outOfDateURIs = inspectIndexForUser( dataService, project, logger, messages, user );
			if( !outOfDateURIs.isEmpty() )
			{
				String scope = "[project:" + project.getId() + "] "; 

				String workItems = workItemsToString( outOfDateURIs, dataService );

				messages.add( new IChecker.Message( 2, scope + outOfDateURIs.size() + " work items are not properly indexed: " + workItems, null/*link*/) );

				{
					StringBuffer buff = new StringBuffer();
					for( Iterator iter2 = outOfDateURIs.iterator(); iter2.hasNext(); )
					{
						SubterraURI uri = (SubterraURI)iter2.next();
						buff.append( "\n" + uri.toString() );
					}

					logger.info( " - refreshing " + outOfDateURIs.size() + " improperly indexed work items: " + buff.toString() );
				}

				try
				{
					dataService.objectsChanged( outOfDateURIs );
				}
				catch( Throwable e )
				{
					logger.error( "failed to refresh index", e );
				}

				// The recheck reuses the messages list, so access errors met again here are added
				// a second time; only the count of items still stale is used.
				int afterRefresh = inspectIndexForUser( dataService, project, logger, messages, user ).size();
				if( afterRefresh > 0 )
				{
					logger.info( " - " + afterRefresh +	" work items are still improperly indexed after refresh" );
				}
			}
		}

		return( messages );
	}

	private Collection inspectIndexForUser( IDataService dataService, IProject project, ILogger logger, List/*<Message>*/ messages, IUser user )
	{
		// Produces a query of the form project.id:P AND assignee.id:U for the current project and
		// user.
		String query = "project.id:" + project.getId() + " AND " + "assignee" + "." + "id" + ":" + user.getId();

		Collection foundWIs = dataService.searchInstances( "WorkItem", query, null/*sorting*/ );
		logger.info( " - found " + foundWIs.size() + " workitems using query '" + query + "'" );

		Collection outOfDateURIs = new ArrayList();
		for( Iterator iter3 = foundWIs.iterator(); iter3.hasNext(); )
		{
			IWorkItem wi = (IWorkItem)iter3.next();

			try
			{
				// The index listed this user as assignee, so a loaded item whose assignees lack
				// the user marks the index entry as out of date.
				if( !wi.getAssignees().contains( user ) )
				{
					outOfDateURIs.add( wi.getUri() );
				}
			}
			catch( Exception e )
			{
				// An error on one work item is logged and reported as a level 2 message, and the
				// loop carries on with the next item.
				String msg = "Error occurred while accessing workitem " + wi.getUri();
				logger.error( msg, e );
				messages.add( new IChecker.Message( 2, msg, null/*link*/) );
			}
		}
		return outOfDateURIs;
	}

	/**
	 * Same joining as in IndexChecker, but object ids are resolved through the data service.
	 */
	private String workItemsToString( Collection/*<SubterraURI>*/uris,	IDataService dataService )
	{
		StringBuffer buff = new StringBuffer();
		for( Iterator iter = uris.iterator(); iter.hasNext(); )
		{
			SubterraURI uri = (SubterraURI)iter.next();
			IObjectId objectId = dataService.getObjectIdForSubterraURI( uri );
			String name = objectId.getLocalId().getObjectName();
			if( buff.length() > 0 )
			{
				buff.append( ", " );
			}
			buff.append( name );
		}
		return( buff.toString() );
	}
}
