/*
 * Registers a job factory under JOB_NAME whose units generate a variant document from a source
 * document. Callers must set the source document, variant, target location and target name on the
 * unit before activate. Activate rejects the first unset value with a GenericJobException.
 * runInternal looks up IVariantManagementService inside TransactionExecuter and calls
 * generateSpecificationsForVariant. On any exception it marks the transaction rollback-only and
 * returns a cancelled or failed status; otherwise it returns OK.
 */
package com.cydevia.alm.tracker.internal.variantmanagement;

import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.variantmanagement.IVariantManagementService;
import com.cydevia.core.util.RunnableWEx;
import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.TransactionExecuter;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IJobDescriptor;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.jobs.IJobUnit;
import com.cydevia.platform.jobs.IJobUnitFactory;
import com.cydevia.platform.jobs.IProgressMonitor;
import com.cydevia.platform.jobs.spi.AbstractJobUnit;
import com.cydevia.platform.jobs.spi.BasicJobDescriptor;
import com.cydevia.platform.jobs.spi.service.JobStatus;
import com.cydevia.subterra.base.location.ILocation;

import org.jetbrains.annotations.NotNull;

public class VariantManagementJob implements IJobUnitFactory {

    @NotNull
    public static final String JOB_NAME = "cydevia.jobs.variant_management";
    /**
     * Localized once at class load, using the job name itself as the message key.
     */
    @NotNull
    public static final String JOB_LABEL = Localization.getString(JOB_NAME);

    @Override
    public String getName() {
        return JOB_NAME;
    }

    public IJobDescriptor getJobDescriptor(IJobUnit jobUnit) {
        // Every descriptor for this job shows the localized label, not the raw job name.
        return new BasicJobDescriptor(JOB_LABEL, jobUnit);
    }

    @Override
    public IJobUnit createJobUnit(String name) throws GenericJobException {
        // Each call creates a fresh unit bound to this factory, so parameters set on one unit
        // never leak into another.
        return new VariantManagementJob.VariantManagementJobUnit(name, this);
    }

    public static class VariantManagementJobUnit extends AbstractJobUnit {

        /**
         * The four fields stay null until their setters are called; activate enforces that all
         * four are set.
         */
        IModule sourceDocument;
        IWorkItem variant;
        ILocation targetLocation;
        String targetName;

        public VariantManagementJobUnit(@NotNull String name, @NotNull VariantManagementJob creator) {
            super(name, creator);
        }

        public void setSourceDocument(@NotNull IModule sourceDocument) {
            this.sourceDocument = sourceDocument;
        }

        public void setVariant(@NotNull IWorkItem variant) {
            this.variant = variant;
        }

        public void setTargetLocation(@NotNull ILocation targetLocation) {
            this.targetLocation = targetLocation;
        }

        public void setTargetName(@NotNull String targetName) {
            this.targetName = targetName;
        }

        @Override
        public void activate() throws GenericJobException {
            // Checks run in declaration order, so when several values are missing only the source
            // document is reported first.
            if (sourceDocument == null) {
                throw new GenericJobException("Source document was not set");
            }
            if (variant == null) {
                throw new GenericJobException("Variant was not set");
            }
            if (targetLocation == null) {
                throw new GenericJobException("Target location was not set");
            }
            if (targetName == null) {
                throw new GenericJobException("Target name was not set");
            }
        }

        @Override
        protected IJobStatus runInternal(IProgressMonitor progress) {
            return TransactionExecuter.execute(new RunnableWEx<IJobStatus>() {
                @Override
                public IJobStatus runWEx() throws Exception {
                    // The service is looked up on every run rather than cached in the factory.
                    IVariantManagementService vms = PlatformContext.getPlatform().lookupService(IVariantManagementService.class);
                    try {
                        getLogger().info("Generating Variant specifications for document: " + sourceDocument.getTitleWithSpace() + " from project " + sourceDocument.getProject().getName());
                        IModule result = vms.generateSpecificationsForVariant(sourceDocument, variant, targetLocation, targetName);
                        // The target project is taken from the variant because the service
                        // branches the document into the variant's project.
                        getLogger().info("The generated document is: " + result.getTitleWithSpace() + " in project " + variant.getProject().getName());
                    } catch (Exception ex) {
                        // The changes the service made before it failed are rolled back.
                        PlatformContext.getPlatform().lookupService(ITransactionService.class).setRollbackOnly(ex);
                        // After rollback has been requested, the monitor's cancel flag decides
                        // whether a cancelled or failed status is reported; the exception message
                        // may be null in either case.
                        if (progress.isCanceled()) {
                            return getStatusCancelled(ex.getMessage());
                        }
                        return new JobStatus(IJobStatus.JobStatusType.STATUS_TYPE_FAILED,
                                getJob(),
                                ex.getMessage(),
                                ex);
                    }
                    // A successful run carries neither a message nor an exception.
                    return new JobStatus(IJobStatus.JobStatusType.STATUS_TYPE_OK,
                            getJob(),
                            null,
                            null);
                }
            });
        }
    }
}
