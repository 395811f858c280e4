/*
 * Collects what an Excel import row yields for one work item besides plain field values: comments
 * typed in directly, comments attached to single cells, images per field, test step rows and test
 * execution results, plus the row's level and its modified and comments-only flags. Callers fill
 * it through the add and set methods while reading the sheet and read it back later.
 * getCreatedComments needs the project id and the "type" value already set, because it resolves
 * cell field names through that project and type.
 */
package com.cydevia.alm.tracker.internal.roundtrip.excel.importer;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.importers.excel.IFieldNameProvider;
import com.cydevia.alm.tracker.internal.importers.excel.TestStepData;
import com.cydevia.alm.tracker.internal.roundtrip.BasicWorkItemUpdater;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.types.Text;
import com.cydevia.ooxml.sml.ImageInfo;
import com.cydevia.platform.i18n.Localization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExcelWorkItemData extends BasicWorkItemUpdater.WorkItemData {

    /**
     * A comment to be created on the work item, pairing rich text with a title; getCreatedComments
     * turns cell comments into this form too.
     */
    public static class CommentData {

        private String title;
        private Text text;

        public CommentData(Text text, String title) {
            this.text = text;
            this.title = title;
        }

        public Text getText() {
            return text;
        }

        public String getTitle() {
            return title;
        }
    }

    private List<CommentData> createdComments = new ArrayList<>();
    /**
     * Cell comments are kept apart from createdComments so their titles are built only when the
     * field name provider and project are known.
     */
    private List<FieldCommentData> fieldComments = new ArrayList<>();
    /**
     * Images grouped by field id, each list in the order the images were added.
     */
    private Map<String, List<ImageInfo>> images = new HashMap<>();
    private TestExecutionData testExecutionData;
    private IFieldNameProvider fieldNameProvider;
    /**
     * Stays false unless the boolean constructor is used, and is reported through isSplitValues.
     */
    private boolean splitValues;
    private int level;

    public ExcelWorkItemData(boolean splitValues) {

        this.splitValues = splitValues;
    }

    public ExcelWorkItemData() {
    }

    /**
     * Used only by getCreatedComments, and only when cell comments were added, so it must be set
     * before that call in that case.
     */
    public void setFieldNameProvider(IFieldNameProvider fieldNameProvider) {
        this.fieldNameProvider = fieldNameProvider;
    }

    public void addCreatedComment(CommentData commentData) {
        createdComments.add(commentData);
    }

    public void addFieldComment(String field, String author, Text text) {
        fieldComments.add(new FieldCommentData(field, author, text));
    }

    @Override
    public boolean isSplitValues() {
        return splitValues;
    }

    /**
     * Holds the raw field id and the author; the display title is built later in
     * getCreatedComments.
     */
    private static class FieldCommentData {
        private String field;
        private String author;
        private Text text;

        public FieldCommentData(String field, String author, Text text) {
            this.field = field;
            this.author = author;
            this.text = text;
        }
    }

    /**
     * Returns a new list with the direct comments first, in insertion order, then one entry per
     * cell comment. The project is looked up only when cell comments exist, so with none neither
     * the tracker service nor the provider is used. For example, a note by author X on field
     * "severity" gets a title from core.import.excel.nativeCommentTitle with the arguments
     * {display name of severity, X}.
     */
    public List<CommentData> getCreatedComments(ITrackerService trackerService) {
        List<CommentData> commentsData = new ArrayList<>();
        commentsData.addAll(createdComments);
        if (!fieldComments.isEmpty()) {
            ITrackerProject project = trackerService.getTrackerProject(getProjectId());
            String workItemTypeId = getTypeId();
            for (FieldCommentData data : fieldComments) {
                String fieldName = fieldNameProvider.getFieldName(data.field, workItemTypeId, project);
                String title = Localization.getString("core.import.excel.nativeCommentTitle", new String[]{fieldName, data.author});
                commentsData.add(new CommentData(data.text, title));
            }
        }
        return commentsData;
    }

    /**
     * Null when no type was set; a non-String value under "type" makes the cast throw
     * ClassCastException.
     */
    public String getTypeId() {
        return (String) getValue("type");
    }

    /**
     * Creates the list the first time an image arrives for a field, so every key in images maps to
     * a non-empty list.
     */
    public void addImage(String fieldId, ImageInfo image) {
        List<ImageInfo> list = images.get(fieldId);
        if (list == null) {
            list = new ArrayList<>();
            images.put(fieldId, list);
        }
        list.add(image);
    }

    /**
     * Returns the live map, so changes made by the caller show up here.
     */
    public Map<String, List<ImageInfo>> getImages() {
        return images;
    }

    public void setWorkItemId(String workItemId) {
        this.id = workItemId;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    /**
     * Starts as true, so a row counts as changed until setModified(false) is called.
     */
    boolean modified = true;
    boolean commentsOnly = false;

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    /**
     * One-way switch: no method turns it back off.
     */
    public void setCommentsOnly() {
        this.commentsOnly = true;
    }

    public boolean isCommentsOnly() {
        return commentsOnly;
    }

    public void setTestExecutionData(TestExecutionData executionData) {
        this.testExecutionData = executionData;
    }

    public TestExecutionData getTestExecutionData() {
        return testExecutionData;
    }

    /**
     * Creates the holder lazily, so repeated calls share one instance.
     */
    public TestExecutionData getOrCreateTestExecutionData() {
        if (testExecutionData == null) {
            setTestExecutionData(new TestExecutionData());
        }
        return getTestExecutionData();
    }

    private List<TestStepData> testStepsData = new ArrayList<>();

    /**
     * Appends to the steps already held; repeated calls add up and do not replace them.
     */
    public void addTestStepsData(List<TestStepData> testStepsData) {
        this.testStepsData.addAll(testStepsData);
    }

    public List<TestStepData> getTestStepsData() {
        return testStepsData;
    }

    /**
     * Test record values keyed by column key, plus one map of values per test step row, in row
     * order.
     */
    public static class TestExecutionData {

        private Map<String, Object> testRunData = new HashMap<>();
        private List<Map<String, Object>> testStepResultsData = new ArrayList<>();

        public void setTestRecordData(String key, Object value) {
            testRunData.put(key, value);
        }

        public Object getTestRecordData(String key) {
            return testRunData.get(key);
        }

        public void addTestStepResultsData(Map<String, Object> testStepResults) {
            testStepResultsData.add(testStepResults);
        }

        public List<Map<String, Object>> getTestStepResultsData() {
            return testStepResultsData;
        }

        /**
         * True as soon as any value in any step map is non-empty; with no steps, or only empty
         * values, it is false.
         */
        public boolean hasTestStepResults() {
            for (Map<String, Object> testStepResults : testStepResultsData) {
                Collection<Object> values = testStepResults.values();
                for (Object testStepResultValue : values) {
                    if (!isEmpty(testStepResultValue)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Checks only the result key, so a step that has values only in other columns does not
         * count.
         */
        public boolean hasTestStepWithResult() {
            for (Map<String, Object> testStepResults : testStepResultsData) {
                Object stepResult = testStepResults.get("_testRecord.testStepResults.result");
                if (!isEmpty(stepResult)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Null is empty, and String and Text are judged by ObjectUtils.emptyString on their
         * content; any other object counts as filled, so Integer 0 is not empty.
         */
        private boolean isEmpty(Object object) {
            if (object != null) {
                if (object instanceof String) {
                    return ObjectUtils.emptyString((String) object);
                } else if (object instanceof Text) {
                    return ObjectUtils.emptyString(((Text) object).getContent());
                } else {
                    return false;
                }
            } else {
                return true;
            }
        }
    }
}
