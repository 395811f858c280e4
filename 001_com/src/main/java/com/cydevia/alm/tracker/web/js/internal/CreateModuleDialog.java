/*
 * Dialog that collects the details for a new module or document. All input is handled by a
 * CreateModuleDialogPage, which reports the result through IModuleDialogConfirmedCallback as a
 * ModuleDetails object, while the dialog itself only sets the title and a fixed 460 by 530 size.
 */
package com.cydevia.alm.tracker.web.js.internal;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.reina.web.js.widgets.dialogs.Dialog;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CreateModuleDialog extends Dialog {

    public interface IModuleDialogConfirmedCallback {
        void dialogConfirmed(ModuleDetails moduleDetails);
    };
    
    /**
     * Plain public-field holder; IsSerializable lets it pass through GWT RPC.
     */
    public static class ModuleDetails implements IsSerializable {
        public String title;
        public String name;
        public JSEnumOption documentType;
        public ArrayList<JSEnumOption> allowedWiTypes;
        public JSEnumOption linkRole;
        public boolean usesOutlineNumbering;
        public String outlineNumbPrefix;
        public String spaceId;
        public String spaceTitle;
    }

    public CreateModuleDialog(String projectId, String spaceId, @Nullable String documentName, boolean documentsTitle,
            IModuleDialogConfirmedCallback callback) {
        // Passes a null title, so getTitle falls back to a localized default.
        this(projectId, spaceId, documentName, documentsTitle, callback, null);
    }

    public CreateModuleDialog(@Nullable String projectId, @Nullable String spaceId, @Nullable String documentName, boolean documentsTitle,
            @NotNull IModuleDialogConfirmedCallback callback, @Nullable String title) {
        super(new CreateModuleDialogPage(projectId, spaceId, documentName, documentsTitle, callback), getTitle(documentsTitle, title), true);
        setWidth(460);
        setHeight(530);
    }

    private static String getTitle(boolean documentsTitle, String title) {
        // An explicit title is used unchanged; with a null title and documentsTitle true the
        // "dialog.createNewDocument" string is used, otherwise "dialog.createNewModule".
        return title == null ? (documentsTitle ? Localization.getString("dialog.createNewDocument") : Localization.getString("dialog.createNewModule")) : title;
    }

}
