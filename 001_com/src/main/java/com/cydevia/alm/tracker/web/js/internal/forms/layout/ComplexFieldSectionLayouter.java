/*
 * Renders a section holding one field as its own preview panel, titled with the field's label and
 * with the field's widget as content. render builds the panel, registers it with the layout client
 * and writes it, then keeps it so later required-state changes can be passed on. The nested panel
 * class adds the field's icon, a FIELD_ id on the content cell and, for linked work items, extra
 * actions.
 */
package com.cydevia.alm.tracker.web.js.internal.forms.layout;

import com.cydevia.alm.portal.web.shared.layouts.sections.ComplexFieldSection;
import com.cydevia.alm.tracker.web.js.internal.forms.WorkItemPreview;
import com.cydevia.portal.internal.shared.navigation.ProjectGroupScope;
import com.cydevia.portal.js.viewers.forms.PreviewForm;
import com.cydevia.portal.js.viewers.forms.PreviewFormPanel;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;

public class ComplexFieldSectionLayouter implements IJSLayouter<ComplexFieldSection> {

    /**
     * Preview panel for a single field; the superclass gets the field label and a second localized
     * string, picked by whether the field is read-only.
     */
    private static class FieldPrieviewFormPanel extends PreviewFormPanel {
        private final String myContentTdId;
        private final String field;
        private boolean hasTitleBottmMargin;

        public FieldPrieviewFormPanel(PreviewForm form, String fieldId) {
            super(form, JSSharedUtil.getFieldLabel(form.getPrototypeName(), fieldId), form.isReadOnly(fieldId) ?
                    Localization.getString("form.fieldsection.message.show") : Localization.getString("definition.edit"));
            field = fieldId;
            myContentTdId = "FIELD_" + fieldId;
            prepareFooterHTML();
            // Rich-text fields get a bottom margin under the title, reported through
            // hasTitleBottomMargin.
            hasTitleBottmMargin = form.isRichTextField(fieldId);
        }

        @Override
        protected String getIconUrl() {
            return form.getFieldIcon(field);
        }

        /**
         * Writes the content cell with the FIELD_ id, the same naming the background section uses,
         * so the widget's cell can be found by field id.
         */
        @Override
        protected String createContentTdId(IHTMLJsBuilder builder, String style) {
            builder.appendElementStart("td", null, style, "id=\"" + myContentTdId + "\"");
            return myContentTdId;
        }

        @Override
        protected void renderCustomActions(HTMLBuilder builder) {
            // Only the linkedWorkItems field gets actions, and for it the form must be a
            // WorkItemPreview. The link opens a tracker table in a new window, queried in both
            // directions; for project p and item X-1 the query is backlinkedWorkItems:p/X-1 OR
            // linkedWorkItems:p/X-1.
            if ("linkedWorkItems".equals(field)) {
                WorkItemPreview preview = (WorkItemPreview) form;
                String tooltip = preview.isExternalLinkingEnabled() ? Localization.getString("form.workitem.button.browseItemsOnServerInTableTab.tooltip") :
                        Localization.getString("form.workitem.button.browseItemsInTableTab.tooltip");
                builder.appendElementStart("span", null, "cursor:pointer;white-space:nowrap;margin-left:12px;", "title=\"" + tooltip + "\"");
                String wiId = preview.getData().projectId + "/" + preview.getData().getId();
                String url = "/cydevia/#" + PortalService.getPortal().createTrackerTableUrlHash(new ProjectGroupScope(""), null, "backlinkedWorkItems:" +
                        wiId + " OR linkedWorkItems:" + wiId, null, "type");
                builder.appendHyperlinkStart(url, "_blank", null, null);
                builder.appendImage("/cydevia/ria/images/portlet/portletOpenInTable.png", "cydevia-IconHover", "vertical-align:middle;", null, "border=\"0\"");
                builder.appendHTML("</a>");
                builder.appendHTML("</span>");
                // The refresh button appears only when external linking is enabled, the same
                // condition that picks the tooltip.
                if (preview.isExternalLinkingEnabled()) {
                    preview.renderExternallyLinkedWorkItemsRefreshButton(builder);
                }
            }
        }

        @Override
        protected boolean hasTitleBottomMargin() {
            return hasTitleBottmMargin;
        }
    }

    /**
     * Set only by render; stays null for a section whose panel was never rendered, and
     * requiredChanged then does nothing.
     */
    private FieldPrieviewFormPanel oneFieldPanel;

    @Override
    public void render(ComplexFieldSection section, IHTMLBuilder builder, ILayoutClient client) {
        // Nothing is written for an empty section or for a field the client has no widget for.
        if (section.isEmpty()) {
            return;
        }
        String field = section.getField();
        if (!client.hasWidgetForField(field)) {
            return;
        }
        // Each render replaces the stored panel, so only the most recent one receives
        // requiredChanged.
        oneFieldPanel = new FieldPrieviewFormPanel((PreviewForm) client.getForm(), field);
        client.registerLayoutClientChild(oneFieldPanel);
        IHTMLJsWidget widget = client.getWidgetForField(field);
        oneFieldPanel.setContent(widget);
        oneFieldPanel.render(builder);
    }

    @Override
    public void requiredChanged(ComplexFieldSection section, String fieldId) {
        if (oneFieldPanel != null && section.getField().equals(fieldId)) {
            oneFieldPanel.requiredChanged(fieldId);
        }
    }

    @Override
    public void visibilityChanged(ComplexFieldSection section, String fieldId) {
    }
}
