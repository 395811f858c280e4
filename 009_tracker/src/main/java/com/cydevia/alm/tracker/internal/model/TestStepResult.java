/*
 * Exposes one test step's result as typed values kept under the keys "result", "comment" and
 * "attachments" in the inherited Structure value map. A result can be set directly as an enum
 * option or by id, which is resolved through the enumeration of the "result" field. Deleting an
 * attachment finds it by file name, removes it from the attachment list and then deletes it
 * through the data service of the owning persistent object.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.tracker.model.ITestRunAttachment;
import com.cydevia.alm.tracker.model.ITestStepResult;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.spi.Structure;
import com.cydevia.subterra.base.data.model.IStructType;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestStepResult extends Structure implements ITestStepResult {

    public TestStepResult(IPObject pobject, IStructType prototype, boolean readOnly, Map data) {
        super(pobject, prototype, readOnly, data);
    }

    @Override
    public IEnumOption getResult() {
        return (IEnumOption) getValue("result");
    }

    @Override
    public void setResult(IEnumOption result) {
        this.setValue("result", result);
    }

    @Override
    public void setResult(String resultId) {
        // An id that ObjectUtils.emptyString reports as empty clears the result instead of being
        // wrapped as an option.
        if (ObjectUtils.emptyString(resultId)) {
            setResult((IEnumOption) null);
        } else {
            // The id is wrapped by the enumeration configured for the "result" field, so it is
            // read against that field's options.
            IEnumeration enumeration = this.getEnumeration("result");
            setResult(enumeration.wrapOption(resultId));
        }
    }

    @Override
    public Text getComment() {
        return (Text) getValue("comment");
    }

    @Override
    public void setComment(Text comment) {
        setValue("comment", comment);
    }

    @Override
    @NotNull
    public List<ITestRunAttachment> getAttachments() {
        return (List<ITestRunAttachment>) getValue("attachments");
    }

    @Override
    public void deleteAttachment(@NotNull String fileName) {
        // An unknown file name is a no-op: nothing is removed from the list and nothing is
        // deleted.
        ITestRunAttachment attachment = findAttachment(fileName);
        if (attachment == null) {
            return;
        }
        // The removal acts on the list that getAttachments returns, and happens before the
        // data-service delete of the attachment object.
        getAttachments().remove(attachment);
        getPObject().getDataSvc().delete(attachment);
    }

    @Nullable
    private ITestRunAttachment findAttachment(@NotNull String fileName) {
        // Linear scan in list order, so with duplicate file names only the first match is handled
        // per call; an attachment whose file name is null never equals the argument.
        for (ITestRunAttachment attachment : getAttachments()) {
            if (fileName.equals(attachment.getFileName())) {
                return attachment;
            }
        }
        return null;
    }

}
