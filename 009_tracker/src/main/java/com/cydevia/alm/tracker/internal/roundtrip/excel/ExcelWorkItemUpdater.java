/*
 * Applies one Excel round-trip row to a work item on top of the base updater's field handling.
 * update() runs the base update first, then saves the row's new comments and, where the item has a
 * test steps field the user may modify, replaces its test steps. createWorkItem() runs only for
 * new items and appends sheet images to rich text and test steps fields. addImage() is shared by
 * both paths: it stores each image as an attachment and adds an img tag or a notice to the field's
 * HTML. The test management service must be injected before test steps can be written.
 */
package com.cydevia.alm.tracker.internal.roundtrip.excel;

import com.google.inject.Inject;
import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.alm.tracker.importer.docanalysis.rules.InvalidArgumentException;
import com.cydevia.alm.tracker.importer.excel.IExcelImportService;
import com.cydevia.alm.tracker.internal.TestStepsUtils;
import com.cydevia.alm.tracker.internal.TypeHelper;
import com.cydevia.alm.tracker.internal.importers.excel.TestStepData;
import com.cydevia.alm.tracker.internal.roundtrip.BasicWorkItemUpdater;
import com.cydevia.alm.tracker.internal.roundtrip.ConflictRoundTripException;
import com.cydevia.alm.tracker.internal.roundtrip.IWorkItemUpdater;
import com.cydevia.alm.tracker.internal.roundtrip.excel.importer.ExcelWorkItemData;
import com.cydevia.alm.tracker.model.IAttachment;
import com.cydevia.alm.tracker.model.IComment;
import com.cydevia.alm.tracker.model.ITestStepKeyOpt;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.EscapeChars;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.xml.HtmlConstants;
import com.cydevia.ooxml.sml.ImageInfo;
import com.cydevia.ooxml.sml.SmlCell;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.subterra.base.data.model.IType;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExcelWorkItemUpdater extends BasicWorkItemUpdater {

    /**
     * Optional: when null, image links fall back to the "workitemimg:" scheme built from the
     * attachment id.
     */
    private IExcelImportService.IImageHandler imageHandler;

    private ITestManagementService testingService;

    public ExcelWorkItemUpdater(IExcelImportService.IImageHandler imageHandler) {
        this.imageHandler = imageHandler;
        // Runs the global injector on this instance, which calls the @Inject setter below so
        // testingService is set before any update.
        GuicePlatform.getGlobalInjector().injectMembers(this);
    }

    @Inject
    public void setTestingService(ITestManagementService testingService) {
        this.testingService = testingService;
    }

    @Override
    protected boolean isEditableField(String fieldId, IWorkItem workItem, IWorkItemUpdater.IWorkItemData workItemData) {
        // The cast assumes every item passed to this updater comes from the Excel importer;
        // anything else throws ClassCastException.
        ExcelWorkItemData data = (ExcelWorkItemData) workItemData;
        // A comments-only row makes every field read-only, so the row can add comments but change
        // no field.
        if (data.isCommentsOnly()) {
            return false;
        }
        return super.isEditableField(fieldId, workItem, workItemData);
    }

    /**
     * Html values that differ only by the Excel round trip are not treated as changed.
     */
    @Override
    protected boolean changedOnClient(Object oldValue, Object currentValue, Object newValue, String fieldId) {
        // The round-trip check only runs when the base comparison already reports a change, so it
        // can only turn a change into no change.
        boolean superChanged = super.changedOnClient(oldValue, currentValue, newValue, fieldId);
        if (superChanged) {
            if (oldValue instanceof Text && newValue instanceof Text) {
                Text textOld = (Text) oldValue;
                Text textNew = (Text) newValue;
                if (textOld.isHtml() && textNew.isHtml()) {
                    // The old value is passed through SmlCell.roundTrip and then compared with the
                    // value read back from the sheet.
                    Text textOldAfterRoundTrip = SmlCell.roundTrip(textOld);
                    return !super.equalValues(textOldAfterRoundTrip, textNew, fieldId);
                }
            }
        }
        return superChanged;
    }

    @Override
    public IWorkItemUpdater.IUpdateInfo update(IWorkItemUpdater.IWorkItemData workItemData) throws ConflictRoundTripException {
        // The base update decides create versus edit and conflicts; a null work item afterwards
        // means the steps below have nothing to work on.
        BasicWorkItemUpdater.UpdateInfo updateInfo = (BasicWorkItemUpdater.UpdateInfo) super.update(workItemData);
        IWorkItem workItem = updateInfo.getWorkItem();

        if (workItem != null) {
            ExcelWorkItemData data = (ExcelWorkItemData) workItemData;

            // create comments
            for (ExcelWorkItemData.CommentData commentData : data.getCreatedComments(workItem.getTrackerService())) {
                Text text = commentData.getText();
                String title = commentData.getTitle();

                IComment comment = workItem.createComment(text, title, null);
                comment.save();
                // Marks the result as having added a comment, once per created comment.
                updateInfo.setCommentAdded();
            }

            if (TestStepsUtils.getTestStepsCustomField(workItem) == null) {
                // do not update test steps
                return updateInfo;
            }

            String fieldId = TestStepsUtils.getTestStepsCustomField(workItem).getId();
            // Without permission to modify the test steps field, the sheet's steps are ignored and
            // the field id is reported as skipped instead of failing the update.
            if (workItem.can().modifyKey(fieldId)) {
                updateTestSteps(data, workItem);
            } else {
                updateInfo.addSkippedField(fieldId);
            }
        }
        return updateInfo;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void createWorkItem(IWorkItemUpdater.IWorkItemData workItemData, BasicWorkItemUpdater.UpdateInfo updateInfo) {
        super.createWorkItem(workItemData, updateInfo);

        IWorkItem workItem = updateInfo.getWorkItem();
        ExcelWorkItemData data = (ExcelWorkItemData) workItemData;

        // Images are grouped by field id; fields that are neither rich text nor test steps leave
        // their images unused.
        for (Map.Entry<String, List<ImageInfo>> entry : data.getImages().entrySet()) {
            String fieldId = entry.getKey();
            List<ImageInfo> images = entry.getValue();

            for (ImageInfo image : images) {
                IType fieldType = workItem.getFieldType(fieldId);
                if (TypeHelper.isRichText(fieldType) || TypeHelper.isTestSteps(fieldType)) {
                    Text value = (Text) workItem.getValue(fieldId);
                    // Each image is written back at once, so the next image in the same field is
                    // appended after it.
                    workItem.setValue(fieldId, addImage(value, image, workItem));
                }
            }
        }
    }

    /**
     * Returns the field's HTML with a line break and an image or notice appended. Example: value
     * "<p>a</p>", recognised type, no handler, attachment id "att 1" gives "<p>a</p><br/><img
     * src="workitemimg:att+1"/>".
     */
    private Text addImage(Text value, ImageInfo image, IWorkItem workItem) {
        InputStream content = image.getContent();
        // An image without content leaves the value unchanged and creates no attachment.
        if (content == null) {
            return value;
        }

        // The work item is saved first when it is not yet persisted, so the attachment is created
        // against a stored item.
        if (!workItem.isPersisted()) {
            workItem.save();
        }

        String fileName = image.getPrettyFileName();
        HtmlConstants.ImgContentType htmlContentType = getHtmlContentType(image.getContentType());
        // The extension is adjusted only when the content type maps to a known HTML image type;
        // otherwise the pretty file name is kept.
        fileName = (htmlContentType != null) ? htmlContentType.fixFileExtension(fileName) : fileName;
        IAttachment attachment = workItem.createAttachment(fileName, null, content);
        // The attachment is saved even for unsupported image types, where the HTML gets only a
        // notice.
        attachment.save();

        StringBuilder html = new StringBuilder();
        if (value != null) {
            html.append(value.convertToHTML().getContent());
        }
        html.append("<br/>");
        if (htmlContentType != null) {
            html.append("<img src=\"");
            String src;
            if (imageHandler != null) {
                src = imageHandler.createImageUrl(workItem.getId(), attachment.getId(), image.getContent());
            } else {
                src = "workitemimg:" + encodeForUrl(attachment.getId());
            }
            // The URL is HTML-escaped because it is placed inside a double-quoted attribute.
            html.append(EscapeChars.forHTMLTag(src));
            html.append("\"");
            if (image.getShape() != null) {
                // Size comes from the sheet shape in pixels; without a shape the tag has no width
                // or height.
                html.append(" width=\"" + image.getShape().getWidth().getPixels() + "px\"");
                html.append(" height=\"" + image.getShape().getHeight().getPixels() + "px\"");
            }
            html.append("/>");
        } else {
            // Unrecognised or missing content types get a localised notice naming the file instead
            // of an img tag.
            html.append(Localization.getString("core.import.excel.unsupportedImage", new String[] { fileName }));
        }
        return Text.html(html.toString());
    }

    private String encodeForUrl(String s) {
        try {
            // URLEncoder turns spaces into "+" and escapes other reserved characters; UTF-8 is
            // always available in Java, so the catch is not expected to run.
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            //TODO: should I use TEncodingUtils here?
            throw new RuntimeException(e);
        }
    }

    private HtmlConstants.ImgContentType getHtmlContentType(final String contentType) {
        // A null content type yields null, which addImage treats as an unsupported image.
        return (contentType != null) ? HtmlConstants.ImgContentType.fromContentType(contentType) : null;
    }

    private void updateTestSteps(ExcelWorkItemData data, IWorkItem workItem) {
        List<TestStepData> testStepsData = data.getTestStepsData();
        // An empty list keeps the item's current test steps untouched rather than clearing them.
        if (testStepsData.isEmpty()) {
            return;
        }

        // The project's test step keys define both the allowed columns and the order of values in
        // each step.
        List<ITestStepKeyOpt> keys = testingService.getTestStepsKeys(workItem.getProjectId());
        List<Object> steps = new ArrayList<Object>();
        for (TestStepData testStepData : testStepsData) {
            steps.add(createTestStep(testStepData, keys, workItem));
        }

        List<String> keyIds = new ArrayList<String>();
        for (ITestStepKeyOpt key : keys) {
            keyIds.add(key.getId());
        }

        // The new steps replace the whole test steps value, and the item is saved at once.
        testingService.setTestSteps(workItem, TestStepsUtils.createTestSteps(workItem, keyIds, steps));
        workItem.save();
    }

    private Set<String> getTestStepKeyIds(List<ITestStepKeyOpt> testStepLabels) {
        Set<String> ids = new HashSet<String>();
        for (ITestStepKeyOpt testStepLabel : testStepLabels) {
            ids.add(testStepLabel.getId());
        }
        return ids;
    }

    /**
     * Builds one step with one HTML value per project key, in key order. Example: keys [step,
     * result] with columns [step, note] throws for unknown column "note".
     */
    private Object createTestStep(TestStepData testStepData, List<ITestStepKeyOpt> testStepLabels, IWorkItem workItem) {
        List<String> columnIds = testStepData.getColumnIds();
        Set<String> knownIds = getTestStepKeyIds(testStepLabels);
        if (!knownIds.containsAll(columnIds)) {
            Set<String> unknownColumns = new HashSet<String>(columnIds);
            unknownColumns.removeAll(knownIds);
            throw new InvalidArgumentException("testStepData contains unknown columns: " + unknownColumns);
        }

        List<String> values = new ArrayList<String>();
        for (ITestStepKeyOpt testStepLabel : testStepLabels) {
            Text value = testStepData.getValue(testStepLabel.getId());
            if (value == null) {
                // A key missing from the row gets empty HTML, so every step has as many values as
                // there are keys.
                value = Text.html("");
            }
            List<ImageInfo> images = testStepData.getImages(testStepLabel.getId());
            if (images != null && !images.isEmpty()) {
                for (ImageInfo image : images) {
                    // Each image for this column is appended in turn, creating an attachment per
                    // image.
                    value = addImage(value, image, workItem);
                }
            }
            values.add(value.convertToHTML().getContent());
        }
        return TestStepsUtils.createTestStep(values);
    }

}
