/*
 * Maps each named editor kind to a factory. Calling create() on a constant builds a new IJSEditor,
 * so code that holds only the enum value can get an editor when it needs one. The enum is
 * IsSerializable, so that value can be sent over GWT RPC. Most constants build the class of the
 * same name with its no-argument constructor. The others reuse a class with a configuration
 * object, or switch it into explicit mode before returning it. Nothing is cached, so no editor is
 * shared between two calls.
 */
package com.cydevia.alm.ui.shared;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.projects.web.js.internal.editors.JSPercentualAssignmentEditor;
import com.cydevia.alm.projects.web.js.internal.editors.JSProjectsRolesEditor;
import com.cydevia.alm.projects.web.js.internal.editors.JSRoleListEditor;
import com.cydevia.alm.shared.rte.RichTextEditorBridge;
import com.cydevia.alm.tracker.web.js.internal.editors.AssigneeSelector;
import com.cydevia.alm.tracker.web.js.internal.editors.AssigneeSelectorForTreeEdit;
import com.cydevia.alm.tracker.web.js.internal.editors.JSApprovalEditor;
import com.cydevia.alm.tracker.web.js.internal.editors.JSHyperlinksEditor;
import com.cydevia.alm.tracker.web.js.internal.editors.JSLinkedWIEditor;
import com.cydevia.alm.tracker.web.js.internal.editors.JSPermRoleAssignmentListEditor;
import com.cydevia.alm.tracker.web.js.internal.editors.JSPlanningConstraintEditor;
import com.cydevia.alm.tracker.web.js.internal.editors.JSPriorityEditor;
import com.cydevia.alm.tracker.web.js.internal.editors.JSRoleAssignmentListEditor;
import com.cydevia.alm.tracker.web.js.internal.editors.JSStatusEditor;
import com.cydevia.alm.tracker.web.js.internal.editors.JSTestRunTitleEditor;
import com.cydevia.alm.tracker.web.js.internal.editors.JSTitleEditor;
import com.cydevia.alm.tracker.web.js.internal.editors.JSUrlEditor;
import com.cydevia.alm.tracker.web.js.internal.editors.JSUserAssignmentListEditor;
import com.cydevia.alm.tracker.web.js.internal.editors.JSUserListEditor;
import com.cydevia.alm.tracker.web.js.internal.editors.JSWIListEditor;
import com.cydevia.alm.tracker.web.js.internal.editors.JSWorkRecordsEditor;
import com.cydevia.alm.tracker.web.js.internal.editors.attachmentseditor.JSAttachmentsEditor;
import com.cydevia.alm.tracker.web.js.internal.editors.commentseditor.JSCommentsEditor;
import com.cydevia.alm.tracker.web.js.internal.editors.commentseditor.TestRunConfiguration;
import com.cydevia.alm.tracker.web.js.internal.editors.commentseditor.WorkItemConfiguration;
import com.cydevia.alm.tracker.web.js.internal.editors.testparameters.JSTestRunParametersEditor;
import com.cydevia.portal.js.calendar.internal.JSCalendarElementEditor;
import com.cydevia.portal.js.editors.JSDurationEditor;
import com.cydevia.portal.js.editors.JSSVNLocationEditor;
import com.cydevia.portal.js.editors.enumdesigner.WILinkRoleRuleMultiselector;
import com.cydevia.portal.js.internal.editors.JSRevisionsEditor;
import com.cydevia.portal.js.viewers.forms.VariantDocumentsEditor;
import com.cydevia.reina.web.js.widgets.editors.IJSEditor;
import com.cydevia.reina.web.js.widgets.editors.JSBooleanEditor;
import com.cydevia.reina.web.js.widgets.editors.JSCalendarEditor;
import com.cydevia.reina.web.js.widgets.editors.JSCodeMirrorEditor;
import com.cydevia.reina.web.js.widgets.editors.JSCurencyEditor;
import com.cydevia.reina.web.js.widgets.editors.JSDateTimeEditor;
import com.cydevia.reina.web.js.widgets.editors.JSFeatureSelectionEditor;
import com.cydevia.reina.web.js.widgets.editors.JSFloatEditor;
import com.cydevia.reina.web.js.widgets.editors.JSIntegerEditor;
import com.cydevia.reina.web.js.widgets.editors.JSNoEditor;
import com.cydevia.reina.web.js.widgets.editors.JSPasswordEditor;
import com.cydevia.reina.web.js.widgets.editors.JSSelector;
import com.cydevia.reina.web.js.widgets.editors.JSTextAreaEditor;
import com.cydevia.reina.web.js.widgets.editors.JSTextEditor;
import com.cydevia.reina.web.js.widgets.editors.JSTimeEditor;
import com.cydevia.reina.web.js.widgets.editors.MultiSelector;
import com.cydevia.reina.web.js.widgets.editors.MultiSelectorForTreeedit;
import com.cydevia.reina.web.js.widgets.editors.MultiUserSelector;

/**
 * Constant order fixes each constant's ordinal() and the order of values(). Inserting or
 * reordering constants shifts those numbers for anything that relies on them, while appending at
 * the end keeps earlier ordinals as they are.
 */
public enum JSEditorEnum implements IsSerializable {
    /**
     * Both comment constants build the same JSCommentsEditor class and differ only in the
     * configuration object passed in, here a WorkItemConfiguration. Each call makes a fresh
     * configuration along with the editor.
     */
    WorkItemCommentsEditor {
        @Override
        public IJSEditor create() {
            return new JSCommentsEditor(new WorkItemConfiguration());
        }
    },
    /**
     * Same editor class as WorkItemCommentsEditor, configured with a TestRunConfiguration instead.
     */
    TestRunCommentsEditor {
        @Override
        public IJSEditor create() {
            return new JSCommentsEditor(new TestRunConfiguration());
        }
    },
    /**
     * Most constants from here on share their name with the class they build. Java reads the name
     * after new as a type and the constant as a field, so the two never clash inside the body.
     */
    JSNoEditor {
        @Override
        public IJSEditor create() {
            return new JSNoEditor();
        }
    },
    JSProjectsRolesEditor {
        @Override
        public IJSEditor create() {
            return new JSProjectsRolesEditor();
        }
    },
    /**
     * The rich text editor comes from the shared rte package rather than an editors package, but
     * is handed out through the same IJSEditor contract.
     */
    RichTextEditorBridge {
        @Override
        public IJSEditor create() {
            return new RichTextEditorBridge();
        }
    },
    /**
     * The currency, float and integer constants each build their own editor class. None of them is
     * given arguments or configured here.
     */
    JSCurencyEditor {
        @Override
        public IJSEditor create() {
            return new JSCurencyEditor();
        }
    },
    JSFloatEditor {
        @Override
        public IJSEditor create() {
            return new JSFloatEditor();
        }
    },
    JSIntegerEditor {
        @Override
        public IJSEditor create() {
            return new JSIntegerEditor();
        }
    },
    JSTextEditor {
        @Override
        public IJSEditor create() {
            return new JSTextEditor();
        }
    },
    JSPasswordEditor {
        @Override
        public IJSEditor create() {
            return new JSPasswordEditor();
        }
    },
    /**
     * Built from the portal editors package with no arguments, like its neighbours.
     */
    JSSVNLocationEditor {
        @Override
        public IJSEditor create() {
            return new JSSVNLocationEditor();
        }
    },
    /**
     * Work item titles and test run titles use two separate editor classes, selected by two
     * separate constants.
     */
    JSTitleEditor {
        @Override
        public IJSEditor create() {
            return new JSTitleEditor();
        }
    },
    JSTestRunTitleEditor {
        @Override
        public IJSEditor create() {
            return new JSTestRunTitleEditor();
        }
    },
    /**
     * The time, boolean, calendar, date-time and duration constants each return a new instance of
     * their own class with no configuration.
     */
    JSTimeEditor {
        @Override
        public IJSEditor create() {
            return new JSTimeEditor();
        }
    },
    JSBooleanEditor {
        @Override
        public IJSEditor create() {
            return new JSBooleanEditor();
        }
    },
    JSCalendarEditor {
        @Override
        public IJSEditor create() {
            return new JSCalendarEditor();
        }
    },
    JSDateTimeEditor {
        @Override
        public IJSEditor create() {
            return new JSDateTimeEditor();
        }
    },
    JSDurationEditor {
        @Override
        public IJSEditor create() {
            return new JSDurationEditor();
        }
    },
    JSPlanningConstraintEditor {
        @Override
        public IJSEditor create() {
            return new JSPlanningConstraintEditor();
        }
    },
    /**
     * JSSelector is generic, and the diamond leaves its type argument to compiler inference since
     * nothing here depends on it. JSModuleEditor returns the same plain selector.
     */
    JSSelector {
        @Override
        public IJSEditor create() {
            return new JSSelector<>();
        }
    },
    JSStatusEditor {
        @Override
        public IJSEditor create() {
            return new JSStatusEditor();
        }
    },
    JSPriorityEditor {
        @Override
        public IJSEditor create() {
            return new JSPriorityEditor();
        }
    },
    JSTextAreaEditor {
        @Override
        public IJSEditor create() {
            return new JSTextAreaEditor();
        }
    },
    JSCodeMirrorEditor {
        @Override
        public IJSEditor create() {
            return new JSCodeMirrorEditor();
        }
    },
    JSUrlEditor {
        @Override
        public IJSEditor create() {
            return new JSUrlEditor();
        }
    },
    /**
     * MultiSelector and MultiUserSelector appear here in their default form, returned untouched,
     * and further down in an explicit form.
     */
    MultiSelector {
        @Override
        public IJSEditor create() {
            return new MultiSelector();
        }
    },
    MultiUserSelector {
        @Override
        public IJSEditor create() {
            return new MultiUserSelector();
        }
    },
    /**
     * Explicit variant: the new selector is switched into explicit mode before it is returned, so
     * the caller receives it already configured. turnOnExplicitMode is only ever called on the
     * object just created.
     */
    MultiSelectorExplicit {
        @Override
        public IJSEditor create() {
            MultiSelector multiSelector = new MultiSelector();
            multiSelector.turnOnExplicitMode();
            return multiSelector;
        }
    },
    /**
     * Same pattern as MultiSelectorExplicit, applied to the user selector.
     */
    MultiUserSelectorExplicit {
        @Override
        public IJSEditor create() {
            MultiUserSelector multiUserSelector = new MultiUserSelector();
            multiUserSelector.turnOnExplicitMode();
            return multiUserSelector;
        }
    },
    /**
     * Default assignee selector. The explicit form follows as its own constant.
     */
    AssigneeSelector {
        @Override
        public IJSEditor create() {
            return new AssigneeSelector();
        }
    },
    /**
     * Explicit assignee selector, built the same way as the other explicit variants.
     */
    AssigneeSelectorExplicit {
        @Override
        public IJSEditor create() {
            AssigneeSelector assigneeSelector = new AssigneeSelector();
            assigneeSelector.turnOnExplicitMode();
            return assigneeSelector;
        }
    },
    WILinkRoleRuleMultiselector {
        @Override
        public IJSEditor create() {
            return new WILinkRoleRuleMultiselector();
        }
    },
    /**
     * The tree-edit selectors are separate classes, not a mode of MultiSelector or
     * AssigneeSelector, and have no explicit-mode constant here.
     */
    MultiSelectorForTreeedit {
        @Override
        public IJSEditor create() {
            return new MultiSelectorForTreeedit();
        }
    },
    AssigneeSelectorForTreeEdit {
        @Override
        public IJSEditor create() {
            return new AssigneeSelectorForTreeEdit();
        }
    },
    /**
     * The constants from here to JSPermRoleAssignmentListEditor each build the class of the same
     * name with no arguments. These classes come from the tracker, projects and portal packages.
     */
    JSApprovalEditor {
        @Override
        public IJSEditor create() {
            return new JSApprovalEditor();
        }
    },
    JSAttachmentsEditor {
        @Override
        public IJSEditor create() {
            return new JSAttachmentsEditor();
        }
    },
    JSCalendarElementEditor {
        @Override
        public IJSEditor create() {
            return new JSCalendarElementEditor();
        }
    },
    JSHyperlinksEditor {
        @Override
        public IJSEditor create() {
            return new JSHyperlinksEditor();
        }
    },
    JSLinkedWIEditor {
        @Override
        public IJSEditor create() {
            return new JSLinkedWIEditor();
        }
    },
    JSPercentualAssignmentEditor {
        @Override
        public IJSEditor create() {
            return new JSPercentualAssignmentEditor();
        }
    },
    JSRevisionsEditor {
        @Override
        public IJSEditor create() {
            return new JSRevisionsEditor();
        }
    },
    JSRoleListEditor {
        @Override
        public IJSEditor create() {
            return new JSRoleListEditor();
        }
    },
    JSUserListEditor {
        @Override
        public IJSEditor create() {
            return new JSUserListEditor();
        }
    },
    JSWIListEditor {
        @Override
        public IJSEditor create() {
            return new JSWIListEditor();
        }
    },
    JSWorkRecordsEditor {
        @Override
        public IJSEditor create() {
            return new JSWorkRecordsEditor();
        }
    },
    JSUserAssignmentListEditor {
        @Override
        public IJSEditor create() {
            return new JSUserAssignmentListEditor();
        }
    },
    JSRoleAssignmentListEditor {
        @Override
        public IJSEditor create() {
            return new JSRoleAssignmentListEditor();
        }
    },
    JSPermRoleAssignmentListEditor {
        @Override
        public IJSEditor create() {
            return new JSPermRoleAssignmentListEditor();
        }
    },
    /**
     * JSModuleEditor has no class of its own and returns the same plain JSSelector as the
     * JSSelector constant. The two stay distinct enum values even though create() gives the same
     * kind of object.
     */
    JSModuleEditor {
        @Override
        public IJSEditor create() {
            return new JSSelector<>();
        }
    },
    /**
     * These last constants break the naming pattern, each building a class whose name differs from
     * its own: VariantDocumentsEditor, JSFeatureSelectionEditor and JSTestRunParametersEditor.
     */
    JSVariantDocuments {
        @Override
        public IJSEditor create() {
            return new VariantDocumentsEditor();
        }
    },
    JSFeatureSelection {
        @Override
        public IJSEditor create() {
            return new JSFeatureSelectionEditor();
        }
    },

    JSTestRunParamsEditor {
        @Override
        public IJSEditor create() {
            return new JSTestRunParametersEditor();
        }
    },
    /**
     * The lone semicolon ends the constant list. The trailing comma before it is legal Java, so a
     * constant can be appended above without editing the previous one.
     */
    ;

    /**
     * Because this method is abstract, every constant must supply its own body, and a constant
     * added without one fails to compile. Each call returns a new object.
     */
    public abstract IJSEditor create();

}
