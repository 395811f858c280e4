package com.cydevia.alm.tracker.model;

import com.cydevia.core.util.types.Text;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.model.IStructure;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Test Step Result ..
 */
public interface ITestStepResult extends IStructure {

    /**
     * Field names of a test step result structure.
     */
    String KEY_RESULT = "result";
    String KEY_COMMENT = "comment";
    String KEY_ATTACHMENTS = "attachments";

    /**
     * Outcome of a test
     * @return null if no result selected
     */
    IEnumOption getResult();
    
    /**
     * Null clears the result of the step.
     */
    void setResult(IEnumOption result);

    /**
     * Sets the new result of this step.
     * @param result - can be null, empty or equal to already set result
     */
    void setResult(String result);

    /**
     * Short description or log.
     * @return text or null if no log recorded.
     */
    Text getComment();

    /**
     * 
     * @param comment to log.
     */
    void setComment(Text comment);

    /**
     * @return A list of all attachments special for this step.
     */
    @NotNull
    List<ITestRunAttachment> getAttachments();

    /**
     * Delete one test record attachment.
     * @param id
     */
    void deleteAttachment(@NotNull String id);
}
