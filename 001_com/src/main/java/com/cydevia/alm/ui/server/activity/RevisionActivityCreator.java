/*
 * Listens for persistence events and turns newly created revision objects into revision
 * activities. Each event is handled inside a transaction. Created objects are kept only if they
 * use the Revision prototype, and those with a "fake" message outside the default cluster are
 * dropped. Revisions that also pass the Cydevia-commit flag go to RevisionActivitySource.process
 * with the configured location sets, and a failure on one revision is logged without stopping the
 * others.
 */
package com.cydevia.alm.ui.server.activity;

import com.cydevia.core.util.RunnableWEx;
import com.cydevia.platform.TransactionExecuter;
import com.cydevia.platform.internal.service.repository.RevisionMetaData;
import com.cydevia.platform.persistence.events.IPersistenceEvent;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IRevision;
import com.cydevia.platform.service.repository.IRevisionMetaData;
import com.cydevia.subterra.base.location.ILocation;

import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class RevisionActivityCreator extends ActivityPersistenceListener {
	private static final Logger log = Logger.getLogger(RevisionActivityCreator.class);

	private RevisionActivitySource source;
	private Boolean includeByCydevia;
	private Set<ILocation> mustHaveLocs;
	private Set<ILocation> mustNotHaveLocs;

	public RevisionActivityCreator(RevisionActivitySource source, Boolean includeByCydevia, Set<ILocation> mustHaveLocs, Set<ILocation> mustNotHaveLocs) {
		this.source = source;
		this.includeByCydevia = includeByCydevia;
		this.mustHaveLocs = mustHaveLocs;
		this.mustNotHaveLocs = mustNotHaveLocs;
	}

	@Override
	protected void handleEventInternal(final IPersistenceEvent event) {
		// Runs the whole event in one TransactionExecuter transaction, so all created revisions
		// are read inside it.
		TransactionExecuter.execute(new RunnableWEx<Object>() {
			@Override
			public Object runWEx() throws Exception {
				handleEventTx(event);
				return null;
			}
		});
	}

	/**
	 * The "fake" check applies only outside the default cluster; in the default cluster a revision
	 * with message "fake" still passes the prototype check.
	 */
	private boolean isProtoHandled(@NotNull IPObject obj) {
		// revisions outside the default cluster marked as "fake" are skipped
		if (!"default".equals(obj.getContextId().getClusterName())) {
			if (obj instanceof IRevision) {
				IRevision rev = (IRevision) obj;
				String message = (String) rev.getValue("message");
				if ("fake".equals(message)) {
					return false;
				}
			}
		}
		return "Revision".equals(obj.getPrototype().getName());
	}

	private boolean isMadeByCydevia(IRevision rev) {
		String mess = rev.getMessage();
		if (mess != null) {
			// Messages starting with "Cydevia commit" count as commits made by Cydevia; a null
			// message never does.
			if (mess.startsWith("Cydevia commit")) {
				return true;
			}
		}
		return false;
	}

	private void handleEventTx(IPersistenceEvent event) {

		// Only created objects are looked at; updated and deleted objects in the event are
		// ignored.
		Iterator iter = event.getCreated().iterator();
		while (iter.hasNext()) {
			IPObject obj = (IPObject) iter.next();
			if (isProtoHandled(obj)) {
				try {
					// The cast relies on objects with the Revision prototype being IRevision
					// instances.
					IRevision rev = (IRevision) obj;
					handleCreation(rev, new RevisionMetaData(rev.getName(), rev.getStringAuthor(), rev.getMessage(), rev.getCreated()));
					// forget is reached only after handleCreation returns normally; when it
					// throws, the catch below logs the error and skips it.
					rev.forget();
				} catch (Exception ex) {
					log.error("Error while creating activity", ex);
				}

			}
		}
	}

	private void handleCreation(IRevision revision, IRevisionMetaData revMeta) {

		// A null flag accepts all revisions; otherwise only revisions whose Cydevia-made state
		// matches the flag pass.
		if (includeByCydevia == null || includeByCydevia.booleanValue() == isMadeByCydevia(revision)) {
			source.process(revision, revMeta, mustHaveLocs, mustNotHaveLocs);
		}

	}

}
