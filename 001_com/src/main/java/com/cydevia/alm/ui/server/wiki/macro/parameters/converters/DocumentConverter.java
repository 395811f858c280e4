/*
 * Resolves a document parameter to a module in a fixed project. The splitter reads a space name
 * and a document name from the raw value, and the module is looked up at the revision the base
 * class picks. With no project, or when the lookup finds nothing, the result is a localized "not
 * specified" error; with no document name it is a null value.
 */
package com.cydevia.alm.ui.server.wiki.macro.parameters.converters;

import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.ui.server.wiki.macro.MacroContext;
import com.cydevia.alm.ui.server.wiki.macro.PlainMacroParameter;
import com.cydevia.core.util.SingleSlashSplitter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DocumentConverter extends AbstractConverter<IModule> {
    private final String projectId;

    public DocumentConverter(@NotNull MacroContext context, @Nullable String projectId) {
        super(context, null);
        this.projectId = projectId;
    }

    /* (non-Javadoc)
     * @see com.cydevia.alm.ui.server.wiki.macro.MacroParameterValueConverter#convert(com.cydevia.alm.ui.server.wiki.macro.PlainMacroParameter)
     */
    @Override
    @NotNull
    public Result<IModule> convert(@NotNull PlainMacroParameter value) {
        // Without a project id no lookup is possible, so this is reported as an error rather than
        // as a null value.
        if (projectId == null) {
            return error();
        }

        SingleSlashSplitter modInfo = new SingleSlashSplitter(value.getValue(), null, null);
        String spaceName = modInfo.getValue1();
        String documentName = modInfo.getValue2();
        if (documentName == null) {
            return Result.value(null);
        }

        String revision = getRevision();
        IModule value2 = context.getObjectResolver().getDocument(projectId, spaceName, documentName, revision);

        if (value2 == null) {
            return error();
        } else {
            return Result.value(value2);
        }
    }

    @NotNull
    private Result<IModule> error() {
        return Result.error(localization().getString("macroParameter.document.notSpecified"));
    }
}
