/*
 * Serves requests for persistent objects, each forwarded to a provider inside a
 * TransactionalExecuter: allowed values, single and multiple instances, queries, templates, users
 * and plan trees. Deletion runs through PostCommitContextShared and can take two transactions, one
 * that deletes with a check and one that confirms a single deletion. Saving also takes two
 * transactions. The first saves the object, with signing on or off through SignedContext, and
 * stores a SaveResult. The second reloads the saved object by its URI and copies the
 * concurrent-change flag onto it. That SaveResult is the only value passed between the steps.
 */
package com.cydevia.alm.ui.server.model;

import com.cydevia.alm.shared.postcommit.PostCommitActionResultShared;
import com.cydevia.alm.shared.postcommit.PostCommitContextShared;
import com.cydevia.alm.tracker.internal.model.signatures.SignedContext;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkflowObject;
import com.cydevia.alm.tracker.web.internal.shared.tree.PlansTreeTableData;
import com.cydevia.alm.ui.client.model.PObjectDataService;
import com.cydevia.alm.ui.server.rpc.RPCServlet;
import com.cydevia.core.util.RunnableWEx;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.server.PObjectTableDataProvider;
import com.cydevia.portal.server.TransactionalExecuter;
import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.JSUser;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.viewers.treetable.JSUIOTableData;
import com.cydevia.reina.web.shared.IJSAllowedValuesLoader;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PObjectDataServiceImpl extends RPCServlet implements PObjectDataService {

    /**
     * IPObject with some additional information about save result
     */
    public static class SaveResult {
        /**
         * The saved object; saveInstance reloads it by its URI.
         */
        private final IPObject pObject;
        /**
         * True when the save reported a concurrent change, and saveInstance copies it onto the
         * reloaded client object; the single-argument constructor sets it to false.
         */
        private boolean concurrentChange;
        
        public SaveResult(@NotNull IPObject pObject, boolean concurrentChange) {
            this.pObject = pObject;
            this.concurrentChange = concurrentChange;
        }

        public SaveResult(@NotNull IPObject pObject) {
            this(pObject, false);
        }

        public boolean isConcurrentChange() {
            return concurrentChange;
        }

        @NotNull
        public IPObject getPObject() {
            return pObject;
        }
    }
    
    @Override
    public IAllowedValues loadAllowedValues(final IJSAllowedValuesLoader loader) {
        return new TransactionalExecuter<IAllowedValues>() {
            @Override
            public IAllowedValues executeImpl() {
                // Leaves the choice by loader type to AllowedValuesServerLoader, so an unsupported
                // loader gives null here as well.
                return AllowedValuesServerLoader.load(loader);
            }
        }.execute();
    }

    @Override
    public IJSUIObject loadInstance(final String uri, final ArrayList<String> fieldIds, final ArrayList<String> notFieldIds, final ArrayList<String> noValueFieldIds, final boolean readOnly, final boolean addLabels, final String uiRole) {
        return new TransactionalExecuter<IJSUIObject>() {
            @Override
            public IJSUIObject executeImpl() {
                return PObjectDataProvider.loadInstance(uri, fieldIds, notFieldIds, noValueFieldIds, readOnly, addLabels, uiRole);
            }
        }.execute();
    }

    @Override
    public PostCommitActionResultShared<String> deleteInstances(final Set<String> uris) {
        // The deletion is handed over as a RunnableWEx to PostCommitContextShared, and the
        // returned PostCommitActionResultShared carries the String that deleteInstancesImpl
        // produces.
        return PostCommitContextShared.getInstance().execute(new RunnableWEx<String>() {
            @Override
            public String runWEx() throws Exception {
                return deleteInstancesImpl(uris);
            }
        });
    }

    /**
     * Deletes instances or throws an exception if something went wrong.
     *
     * @param uris IDs of the instances to be deleted.
     * @return {@code null} on success; message about instances that cannot be deleted, otherwise.
     */
    @Nullable
    private String deleteInstancesImpl(@NotNull Set<String> uris) {
        // first, check if instances are deletable and delete them if they are
        String cannotDeleteMsg = new TransactionalExecuter<String>() {
            @Override
            public String executeImpl() {
                // The check and the deletion share this one transaction, and the verification
                // below starts only after it has finished.
                return PObjectDataProvider.deleteInstancesWithCheck(uris);
            }
        }.execute();

        // if a single instance was deletable, check that it was really deleted
        if (cannotDeleteMsg == null && uris.size() == 1) {
            // Verification runs in a separate transaction after the first one has finished; for
            // two or more URIs no such check is made.
            new TransactionalExecuter<Void>() {
                @Override
                public Void executeImpl() {
                    if (!PObjectDataProvider.checkInstanceDeleted(uris.iterator().next())) {
                        // A failed check throws instead of returning a message, so the caller gets
                        // an exception carrying the localized "form.message.deletion.error" text
                        // instead of a non-null String.
                        throw new UserFriendlyRuntimeException(Localization.getString("form.message.deletion.error"));
                    }
                    return null;
                }
            }.execute();
        }
        // Null here means either a delete of several instances that raised no message, or a single
        // delete that passed verification.
        return cannotDeleteMsg;
    }

    @Override
    public ArrayList<IJSUIObject> loadInstances(final ArrayList<String> uris, final ArrayList<String> fieldIds, final ArrayList<String> noValueFieldIds, final boolean readOnly) {
        return new TransactionalExecuter<ArrayList<IJSUIObject>>() {
            @Override
            public ArrayList<IJSUIObject> executeImpl() {
                // The provider's result is cast to ArrayList, so it must be an ArrayList at run
                // time or a ClassCastException follows.
                return (ArrayList<IJSUIObject>)PObjectTableDataProvider.loadInstances(uris, fieldIds, noValueFieldIds, readOnly);
            }
        }.execute();
    }

    @Override
    public JSUIOTableData queryInstances(final String prototype, final IScope scope, final String query, final String sorting, final ArrayList<String> fieldIds, final int fullLoadCount, final boolean readOnly) {
        return new TransactionalExecuter<JSUIOTableData>() {
            @Override
            public JSUIOTableData executeImpl() {
                // No extra field ids are requested (an empty list) and the last provider argument
                // is null; scope goes to the provider's eighth parameter.
                return PObjectTableDataProvider.queryInstances(prototype, query, sorting, fieldIds, Collections.EMPTY_LIST, fullLoadCount, readOnly, scope, null);
            }
        }.execute();
    }

    @Override
    public <T extends IJSUIObject> T saveInstance(final T jsObject, final ArrayList<String> fieldIds, final String uiRole) {
        // A one-element array lets the anonymous executor store the SaveResult, because locals
        // captured by an inner class must be final; the second transaction reads it back.
        final SaveResult result[]=new SaveResult[]{null};
        new TransactionalExecuter<Void>() {
            @Override
            public Void executeImpl() {
                // Signing is on only for a JSWorkflowObject whose isSigned() is true; any other
                // object, unsigned workflow objects included, is saved with signed set to false.
                boolean signed=jsObject instanceof JSWorkflowObject && ((JSWorkflowObject)jsObject).isSigned();
                return SignedContext.execute(signed, new RunnableWEx<Void>() {
                    @Override
                    public Void runWEx() throws Exception {
                        // Stores the SaveResult for the reload step; the SignedContext call itself
                        // returns null.
                        result[0]=PObjectDataProvider.saveInstanceWithResult(jsObject);
                        return null;
                    }
                });
            }
          }.execute();
        // Reloads in a new transaction after the save transaction has finished, so the client gets
        // the object loaded back by URI instead of the object it sent.
        return (T)new TransactionalExecuter<T>() {
            @Override
            public T executeImpl() {
                // The reload arguments are fixed: the requested fieldIds, no excluded or
                // value-less fields, editable (readOnly false), labels added, and a null UI role.
                T result2=(T)PObjectDataProvider.loadInstance(result[0].getPObject().getUri().toString(), fieldIds, null, null, false, true, null);
                // Copies the concurrent-change flag from the save result onto the freshly loaded
                // object.
                result2.setConcurrentChange(result[0].isConcurrentChange());
                return result2;
            }
        }.execute();
    }

    @Override
    public ArrayList<JSUser> getAllUsers() {
        return new TransactionalExecuter<ArrayList<JSUser>>(){
            @Override
            public ArrayList<JSUser> executeImpl() {
                return PObjectDataProvider.getAllUsers();
            }}.execute();
    }

    @Override
    public IJSUIObject getTemplate(final String prototypeName, final String projectId, final ArrayList<String> fieldIds, final String uiRole){
        return new TransactionalExecuter<IJSUIObject>(){
            @Override
            public IJSUIObject executeImpl() {
                return PObjectDataProvider.getTemplate(prototypeName, projectId, fieldIds, uiRole);
            }}.execute();
    }

    @Override
    @NotNull
    public PlansTreeTableData queryPlans(@NotNull final IScope scope, @Nullable final String query, @Nullable final String sorting, @Nullable final ArrayList<String> fieldIds, final int fullLoadCount) {
        return new TransactionalExecuter<PlansTreeTableData>() {
            @Override
            public PlansTreeTableData executeImpl() {
                // Each call builds a new PlansTreeTableCreator from the request's arguments, and
                // its create() runs inside the transaction.
                return new PlansTreeTableCreator(scope, query, sorting, fieldIds, fullLoadCount).create();
            }
        }.execute();
    }

}
