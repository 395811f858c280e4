/*
 * Describes the ReqIF file side of a transfer: the package file, the ReqIF file inside it, an
 * optional specification id and the format version, plus a lazily built view for entering a new
 * file name and version. The data fields travel over GWT RPC and Java serialization, but the view
 * is transient. getUiProxy must create the view before any method that goes through getView runs:
 * the validation methods, checkFile, showValidationError and setDocumentTypeChangeCallback. Edits
 * in the view flow back into the fields through setVersion and setPackageName, and
 * ReqIfDocumentItem exposes the same object as a selectable item.
 */
package com.cydevia.alm.shared.reqif;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.reqif.validation.CanValidate;
import com.cydevia.alm.shared.reqif.validation.ValidationHandler;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedInputValidation;
import com.cydevia.alm.shared.widget.composite.SharedCompositePanel;
import com.cydevia.alm.shared.widget.input.SharedCombo;
import com.cydevia.alm.shared.widget.item.SharedItem;
import com.cydevia.alm.shared.widget.simple.SharedLabel;
import com.cydevia.alm.shared.widget.simple.SharedSimpleWidgetFactory;
import com.cydevia.alm.ui.client.InvalidChars;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.shared.ICallback;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ReqIfConfigurationData implements IsSerializable, Serializable, CanValidate {
    private static final long serialVersionUID = 1L;
    public static final String DEBUG_FILE_INPUT_ID = "newFileInput";
    public static final String DEBUG_VERSION_COMBO_ID = "versionSelect";
    
    /**
     * Nullable even though getPackageFile promises a value, because the no-argument constructor
     * leaves it unset until setPackageName or setPackageFile runs.
     */
    @Nullable private String packageFile;
    private String reqIfFile;
    private String specificationId;
    /**
     * Defaults to the ReqIF format, which matches the extension label and the combo selection the
     * view starts with.
     */
    @NotNull private ReqIfVersionData version = ReqIfVersionData.REQIF;
    
    /**
     * Not serialized, so a copy received over RPC or deserialized has no view, and getView throws
     * until getUiProxy is called on that copy.
     */
    private transient View view;
    
    public ReqIfConfigurationData() {
        // nothing to do
    }
    
    /**
     * Leaves the version at its ReqIF default, whatever extensions the given file names carry.
     */
    public ReqIfConfigurationData(@NotNull String packageFile, @NotNull String reqIfFile, @Nullable String specificationId) {
        this.reqIfFile = reqIfFile;
        this.specificationId = specificationId;
        this.packageFile = packageFile;
    }
    
    /**
     * Derives both file names from one base name and the current version, so the version must be
     * set first. For example, "spec" gives "spec.reqif" and "spec.reqifz" in ReqIF mode, and
     * "spec.xml" and "spec.zip" when isRif is true.
     */
    public void setPackageName(String packageName) {
        this.reqIfFile = packageName + (this.isRif() ? ".xml" : ".reqif");
        this.packageFile = packageName + this.getExtension();
    }
    
    /**
     * Returns the package extension only; setPackageName chooses the inner file's extension
     * itself.
     */
    private String getExtension() {
        return this.isRif() ? ".zip" : ".reqifz";
    }
    
    @NotNull
    public String getPackageFile() {
        return ObjectUtils.notNull(this.packageFile);
    }
    
    public void setPackageFile(@NotNull String packageFile) {
        this.packageFile = packageFile;
    }
    
    @NotNull
    public String getReqIfFile() {
        return ObjectUtils.notNull(this.reqIfFile);
    }
    
    @Nullable
    public String getSpecificationId() {
        return this.specificationId;
    }
    
    public void setReqIfFile(@NotNull String reqIfFile) {
        this.reqIfFile = reqIfFile;
    }
    
    /**
     * The callback runs after each version change in the view's combo; the view must already
     * exist.
     */
    public void setDocumentTypeChangeCallback(@NotNull ICallback<Void> callback) {
        this.getView().documentTypeChangedCallback = callback;
    }
    
    /**
     * Uses only reqIfFile and specificationId, the same fields that equals compares, so
     * configurations that differ only in package file or version are equal and hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.reqIfFile == null) ? 0 : this.reqIfFile.hashCode());
        result = prime * result + ((this.specificationId == null) ? 0 : this.specificationId.hashCode());
        return result;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        ReqIfConfigurationData other = (ReqIfConfigurationData) obj;
        if (this.reqIfFile == null) {
            if (other.reqIfFile != null) {
                return false;
            }
        } else if (!this.reqIfFile.equals(other.reqIfFile)) {
            return false;
        }
        if (this.specificationId == null) {
            if (other.specificationId != null) {
                return false;
            }
        } else if (!this.specificationId.equals(other.specificationId)) {
            return false;
        }
        return true;
    }
    
    /**
     * Delegates to the view's server check of the package file, so the view must already exist.
     */
    public void checkFile(boolean shouldExist, ICallback<Boolean> callback) {
        this.getView().checkFile(shouldExist, callback);
    }
    
    /**
     * Guards every view-backed method against use before getUiProxy has run.
     */
    private View getView() {
        if (this.view == null) {
            throw new IllegalStateException("Initialize view first.");
        }
        return this.view;
    }
    
    /**
     * An inner, non-static class, so each item reads its enclosing configuration's current file
     * names at the moment the label is requested.
     */
    public class ReqIfDocumentItem implements SharedItem {
        
        private static final long serialVersionUID = 1L;
        
        private final UiContext context;
        
        public ReqIfDocumentItem(UiContext context) {
            this.context = context;
        }
        
        @Override
        @Nullable
        public String getIcon() {
            return null;
        }
        
        /**
         * Shows only the ReqIF file name when the package is that same file or that name with a
         * trailing "z", e.g. "a.reqif" inside "a.reqifz". Otherwise the localized label names both
         * files, e.g. "a.xml" and "a.zip".
         */
        @Override
        @NotNull
        public String getLabel() {
            String packageFile = ReqIfConfigurationData.this.getPackageFile();
            if (packageFile.equals(ReqIfConfigurationData.this.getReqIfFile()) || packageFile.equals(ReqIfConfigurationData.this.getReqIfFile() + "z")) {
                return ReqIfConfigurationData.this.getReqIfFile();
            } else {
                return this.context.localization().getString("dialog.reqif.packageLabel",
                        ReqIfConfigurationData.this.getReqIfFile(), ReqIfConfigurationData.this.getPackageFile());
            }
        }
        
        /**
         * The tooltip repeats the label.
         */
        @Override
        @Nullable
        public String getTooltip() {
            return this.getLabel();
        }
        
        public ReqIfConfigurationData getConfiguration() {
            return ReqIfConfigurationData.this;
        }
    }
    
    public ReqIfDocumentItem getSharedItem(UiContext context) {
        return new ReqIfDocumentItem(context);
    }
    
    /**
     * Builds the view only on the first call and returns the same content afterwards, so
     * canUseRif11a takes effect only the first time.
     */
    @NotNull
    public SharedWidget<?> getUiProxy(@NotNull UiContext context, boolean canUseRif11a) {
        if (this.view == null) {
            this.view = new View(context, canUseRif11a);
        }
        return this.view.content;
    }
    
    /**
     * Owns the widgets and the validation handler; as an inner class, its handlers write straight
     * into the enclosing configuration.
     */
    private class View {
        
        @NotNull private final UiContext context;
        @NotNull private final SharedInputValidation fileNameInput;
        @NotNull private final SharedCompositePanel content;
        
        /**
         * Optional; while it is null, version changes notify nobody.
         */
        public ICallback<Void> documentTypeChangedCallback;
        
        @NotNull private final ValidationHandler validationHandler = new ValidationHandler();
        
        public View(UiContext context, boolean canUseRif11a) {
            this.context = context;
            SharedSimpleWidgetFactory simple = context.create().simple();
            
            this.fileNameInput = this.createFileInput(context);
            // Starts with the ReqIF package extension; the version handler replaces this text on
            // every change.
            SharedLabel extensionLabel = simple.labelInline(".reqifz");
            
            // Lays out one line with the start text, the version combo and the end text, and below
            // it the file name input followed by the extension label.
            this.content = context.create().composite().flowPanel()
                .add(context.create().composite().horizontalPanel().add(
                        simple.label(context.localization().getString("dialog.reqif.exportToNewStart")))
                    .add(this.createVersionCombo(context, extensionLabel, canUseRif11a))
                    .add(simple.label(context.localization().getString("dialog.reqif.exportToNewEnd"))))
                .add(
                    context.create().composite().flowPanel().addStyleName("cydevia-reqif-fileLine")
                        .add(this.fileNameInput)
                        .add(extensionLabel));
        }
        
        /**
         * RIF 1.1a is offered only when canUseRif11a is true; REQIF and RIF 1.2 are always listed.
         */
        private SharedCombo<ReqIfVersionData> createVersionCombo(UiContext context, final SharedLabel extensionLabel, boolean canUseRif11a) {
            ImmutableStrictList<ReqIfVersionData> items = canUseRif11a
                ? new ImmutableStrictList<ReqIfVersionData>(ReqIfVersionData.REQIF, ReqIfVersionData.RIF_12, ReqIfVersionData.RIF_11A)
                : new ImmutableStrictList<ReqIfVersionData>(ReqIfVersionData.REQIF, ReqIfVersionData.RIF_12);
            final SharedCombo<ReqIfVersionData> versionCombo = context.create().input().combo();
            versionCombo.setItems(items).setWidth(100);
            
            versionCombo.addSelectionChangedHandler(new SharedEventHandler() {
                @Override
                public void handle(@Nullable SharedEvent event) {
                    ReqIfVersionData selected = versionCombo.getSelectedItem();
                    
                    // The version is stored before setPackageName runs so that both file names
                    // pick up the new extensions, and the label is then updated from the same
                    // version.
                    ReqIfConfigurationData.this.setVersion(ObjectUtils.notNull(selected));
                    ReqIfConfigurationData.this.setPackageName(View.this.fileNameInput.getValue());
                    extensionLabel.setLabel(ReqIfConfigurationData.this.getExtension());
                    
                    if (View.this.documentTypeChangedCallback != null) {
                        View.this.documentTypeChangedCallback.callback(null);
                    }
                }
            }).addStyleName("cydevia-reqif-versionCombo").ensureDebugId(DEBUG_VERSION_COMBO_ID);
            // Preselects ReqIF so the combo agrees with the default version field.
            versionCombo.select(ReqIfVersionData.REQIF);
            return versionCombo;
        }
        
        private SharedInputValidation createFileInput(UiContext context) {
            SharedInputValidation fileNameInput = context.create().input().inputValidation(new SharedInputValidation.ValueValidator() {
                
                @Override
                public boolean validate(@Nullable String value) {
                    // Rejects null, empty names and names that InvalidChars.FILE does not accept.
                    return value != null && !value.isEmpty() && InvalidChars.FILE.isValidName(value);
                }
                
                @Override
                @NotNull
                public String getInvalidSymbolValidationMessage(@NotNull UiContext context) {
                    return context.localization().getString("dialog.reqif.exportInvalidDocumentName");
                }
            }).ensureDebugId(DEBUG_FILE_INPUT_ID);
            
            // Keeps the shared validation handler in step with the input's valid state, and
            // recomputes both file names on every value change.
            fileNameInput.addValidStateChangeHandler(new Runnable() {
                @Override
                public void run() {
                    View.this.validationHandler.setValid(fileNameInput.isValueValid());
                }
            }).setValueChangeHandler(new SharedEventHandler() {
                @Override
                public void handle(@Nullable SharedEvent event) {
                    ReqIfConfigurationData.this.setPackageName(fileNameInput.getValue());
                }
            }).setWidth(200);
            
            return fileNameInput;
        }
        
        /**
         * Asks the server whether the package file exists in the current project and reports
         * through the callback. It passes true when existence matches shouldExist. A required but
         * missing file passes false and then a RuntimeException is thrown. A file that exists but
         * must not passes false and shows a browser alert naming it.
         */
        public void checkFile(final boolean shouldExist, final ICallback<Boolean> callback) {
            this.context.service().reqIfService().reqIfFileExists(this.context.currentProjectId(), ReqIfConfigurationData.this.getPackageFile(), new RPCCallback<Boolean>() {
                @Override
                public void callback(Boolean result) {
                    if (shouldExist && !result) {
                        callback.callback(false);
                        throw new RuntimeException("Selected file does not exist.");
                    } else if (!shouldExist && result) {
                        callback.callback(false);
                        View.this.context.browserProxy().alert(View.this.context.localization().getString("dialog.reqif.fileExists", ReqIfConfigurationData.this.getPackageFile()));
                    } else {
                        callback.callback(true);
                    }
                }
            });
        }
    }
    
    /**
     * Validation state lives in the view's handler, so these three methods need getUiProxy to have
     * run first.
     */
    @Override
    public void registerValidationListener(@NotNull ICallback<Boolean> validationCallback) {
        this.getView().validationHandler.registerValidationListener(validationCallback);
    }
    
    @Override
    public boolean isValid() {
        return this.getView().validationHandler.isValid();
    }
    
    @Override
    public void enableValidation() {
        this.getView().validationHandler.enableValidation();
    }
    
    /**
     * Forces the file name input to validate, fire its handlers and update its icon.
     */
    public void showValidationError() {
        this.getView().fileNameInput.validateFireHandlersAndUpdateIcon();
    }
    
    /**
     * Delegates to the version; the result drives the extensions chosen in setPackageName and
     * getExtension.
     */
    public boolean isRif() {
        return this.version.isRif();
    }
    
    @NotNull
    public ReqIfVersionData getVersion() {
        return this.version;
    }
    
    /**
     * Leaves the file names untouched; call setPackageName afterwards, as the view does, to keep
     * the extensions consistent.
     */
    public void setVersion(@NotNull ReqIfVersionData version) {
        this.version = version;
    }
    
}
