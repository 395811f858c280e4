/*
 * Wraps a persistent object in a transformer chosen by two things: the transformer interface the
 * caller requests and the object's runtime type. adapt first tests whether the requested type is a
 * time-matrix or matrix transformer. It then falls back to the general transformer interface and
 * dispatches on the object's type through an instanceof chain. It returns null when no combination
 * matches. getSupportedTargetClasses reports the three interfaces that adapt tests.
 */
package com.cydevia.portal.internal.server.transformer;

import com.cydevia.alm.builder.model.IBuild;
import com.cydevia.alm.builder.model.IBuildArtifact;
import com.cydevia.alm.builder.web.server.transformer.BuildArtifactTransformer;
import com.cydevia.alm.builder.web.server.transformer.BuildTransformer;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.model.IAttachment;
import com.cydevia.alm.tracker.model.ICategory;
import com.cydevia.alm.tracker.model.IComment;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IModuleAttachment;
import com.cydevia.alm.tracker.model.IModuleComment;
import com.cydevia.alm.tracker.model.IPlan;
import com.cydevia.alm.tracker.model.IRichPageAttachment;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.tracker.model.ITestRunAttachment;
import com.cydevia.alm.tracker.model.ITestRunComment;
import com.cydevia.alm.tracker.model.ITimePoint;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.model.IWorkRecord;
import com.cydevia.alm.tracker.web.internal.server.transformer.IJSMatrixObjectTransformer;
import com.cydevia.alm.tracker.web.internal.server.transformer.IJSTimeMatrixObjectTransformer;
import com.cydevia.alm.tracker.web.internal.server.transformer.MatrixRevisionTransformer;
import com.cydevia.alm.tracker.web.internal.server.transformer.MatrixWorkItemTransformer;
import com.cydevia.alm.tracker.web.internal.server.transformer.TimeMatrixWorkItemTransformer;
import com.cydevia.alm.tracker.web.server.transformer.AttachmentTransformer;
import com.cydevia.alm.tracker.web.server.transformer.CategoryTransformer;
import com.cydevia.alm.tracker.web.server.transformer.CommentTransformer;
import com.cydevia.alm.tracker.web.server.transformer.ModuleAttachmentTransformer;
import com.cydevia.alm.tracker.web.server.transformer.ModuleCommentTransformer;
import com.cydevia.alm.tracker.web.server.transformer.ModuleTransformer;
import com.cydevia.alm.tracker.web.server.transformer.PlanTransformer;
import com.cydevia.alm.tracker.web.server.transformer.TestRunTransformer;
import com.cydevia.alm.tracker.web.server.transformer.TimePointTransformer;
import com.cydevia.alm.tracker.web.server.transformer.WorkRecordTransformer;
import com.cydevia.alm.tracker.web.server.transformer.WorkitemTransformer;
import com.cydevia.platform.persistence.model.IAdapterFactory;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IRevision;
import com.cydevia.portal.server.IJSObjectTransformer;
import com.cydevia.portal.server.transformer.ProjectTransformer;
import com.cydevia.portal.server.transformer.RevisionTransformer;
import com.cydevia.portal.server.transformer.UserTransformer;

public class AdapterFactory implements IAdapterFactory {

    /**
     * These are the same three interfaces that adapt tests with isAssignableFrom. A target class
     * that is not one of them, or a subtype of one, always gets null from adapt.
     */
    private static final Class[] supported = new Class[] {
            IJSObjectTransformer.class, IJSMatrixObjectTransformer.class, IJSTimeMatrixObjectTransformer.class};

    public Object adapt(IPObject adaptable, Class targetClass) {
        // isAssignableFrom is true when targetClass is this interface or a subtype of it. Because
        // this test comes first, a target that is both a time-matrix and a matrix transformer gets
        // the time-matrix one. The object is cast to IWorkItem without a check, so any other type
        // throws ClassCastException.
        if (IJSTimeMatrixObjectTransformer.class.isAssignableFrom(targetClass)) {
            return new TimeMatrixWorkItemTransformer((IWorkItem) adaptable);
        } else if (IJSMatrixObjectTransformer.class.isAssignableFrom(targetClass)) {
            // For matrix targets only work items and revisions are handled. Any other object falls
            // through to the general check below, which applies only if targetClass is also
            // assignable to IJSObjectTransformer.
            if (adaptable instanceof IWorkItem) {
                return new MatrixWorkItemTransformer((IWorkItem) adaptable);
            } else if (adaptable instanceof IRevision) {
                return new MatrixRevisionTransformer((IRevision) adaptable);
            }
        }
        if (IJSObjectTransformer.class.isAssignableFrom(targetClass)) {
            // The first matching branch wins, so an object that implements several of these
            // interfaces gets the transformer of the earliest one. For example, an object that is
            // both an IWorkItem and an IComment gets a WorkitemTransformer, so moving a branch can
            // change the result.
            if (adaptable instanceof IWorkItem) {
                return new WorkitemTransformer((IWorkItem) adaptable);
            } else if (adaptable instanceof IAttachment) {
                return new AttachmentTransformer((IAttachment) adaptable);
            } else if (adaptable instanceof IModuleAttachment) {
                return new ModuleAttachmentTransformer((IModuleAttachment) adaptable);
            } else if (adaptable instanceof IRichPageAttachment) {
                // Rich-page attachments and test-run attachments reuse AttachmentTransformer,
                // while module attachments get a class of their own.
                return new AttachmentTransformer((IRichPageAttachment) adaptable);
            } else if (adaptable instanceof ICategory) {
                return new CategoryTransformer((ICategory) adaptable);
            } else if (adaptable instanceof IComment) {
                // CommentTransformer serves both work-item and test-run comments, which are told
                // apart only by the string passed as the second argument.
                return new CommentTransformer((IComment) adaptable, "workItem");
            } else if (adaptable instanceof IModuleComment) {
                return new ModuleCommentTransformer((IModuleComment) adaptable);
            } else if (adaptable instanceof IWorkRecord) {
                return new WorkRecordTransformer((IWorkRecord) adaptable);
            } else if (adaptable instanceof IProject) {
                return new ProjectTransformer((IProject) adaptable);
            } else if (adaptable instanceof IRevision) {
                return new RevisionTransformer((IRevision) adaptable);
            } else if (adaptable instanceof ITimePoint) {
                return new TimePointTransformer((ITimePoint) adaptable);
            } else if (adaptable instanceof IUser) {
                return new UserTransformer((IUser) adaptable);
            } else if (adaptable instanceof IBuild) {
                return new BuildTransformer((IBuild) adaptable);
            } else if (adaptable instanceof IBuildArtifact) {
                return new BuildArtifactTransformer((IBuildArtifact) adaptable);
            } else if (adaptable instanceof ITestRun) {
                return new TestRunTransformer((ITestRun) adaptable);
            } else if (adaptable instanceof IPlan) {
                return new PlanTransformer((IPlan) adaptable);
            } else if (adaptable instanceof ITestRunAttachment) {
                return new AttachmentTransformer((ITestRunAttachment) adaptable);
            } else if (adaptable instanceof ITestRunComment) {
                return new CommentTransformer((ITestRunComment) adaptable, "testRun");
            } else if (adaptable instanceof IModule) {
                return new ModuleTransformer((IModule) adaptable);
            }
        }
        // Reached when no branch matched. This includes matrix requests for other object types
        // whose target is not also a general transformer.
        return null;
    }

    public Class[] getSupportedTargetClasses() {
        // Returns the static array itself, listing the three interfaces in the order declared
        // above.
        return supported;
    }

}
