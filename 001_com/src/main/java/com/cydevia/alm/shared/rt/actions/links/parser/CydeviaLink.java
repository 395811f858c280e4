/*
 * Represents a link to any page of the application's own hash-routed UI and serves as the
 * catch-all link kind, because parseUrl accepts every path. parseUrl moves an optional leading
 * project/<id> pair into the scope and keeps the rest of the path and the parameters as
 * relativeUrl. That string is the state the other methods share: renderInternal and renderForSave
 * write it to the data-url attribute, initializeIfNeeded reads it back, and getUrl and
 * getCustomLabel build the href and the visible text from it. The dialog side offers two radio
 * options, a preview of the default label and a custom label, and reports a message whenever the
 * custom label is blank.
 */
package com.cydevia.alm.shared.rt.actions.links.parser;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.impl.ScopeFactoryImpl;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.links.HtmlLink;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.input.SharedRadioButton;
import com.cydevia.alm.shared.widget.input.SharedRadioButtonGroup;
import com.cydevia.portal.internal.shared.navigation.URLHashParser;

import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CydeviaLink extends SmartHyperlinkWithScope {
    
    /**
     * Name of the HTML attribute that carries relativeUrl in saved content, so initializeIfNeeded
     * can restore the path without parsing the URL again.
     */
    public static final String ATTR_URL = "data-url";
    
    /**
     * Hash path and parameters left after any project prefix is removed. It stays null until
     * parseUrl or initializeIfNeeded sets it.
     */
    private String relativeUrl;
    
    @SuppressWarnings("unused")
    private CydeviaLink() {
    }
    
    public CydeviaLink(@NotNull ReadOnlyTransaction transaction, @Nullable String currentProjectId) {
        super(transaction, currentProjectId);
    }
    
    @Override
    @NotNull
    public LinkTypeEnum type() {
        return LinkTypeEnum.cydevia;
    }
    
    @Override
    protected boolean parseUrl(@NotNull StrictList<String> pathParts, @NotNull StrictMap<String, String> parameters) {
        // The base class handles baseline parts first, so the project test below looks at whatever
        // parts that call leaves.
        this.parseBaseline(pathParts);
        ScopeFactoryImpl scopeFactory = new ScopeFactoryImpl();        
        // Both guards are needed, because a single part leaves no id to take. For [project, P,
        // wiki, x] the two removes leave [wiki, x] and the scope becomes project P; any other
        // start gives the global scope.
        if(pathParts.size() >= 2 && "project".equals(pathParts.get(0))) {
            pathParts.remove(0);
            this.scope = scopeFactory.project(pathParts.remove(0));
        } else {
            this.scope = scopeFactory.global();
        }
        URLHashParser hashParser = new URLHashParser();
        // The remaining parts and the parameters are joined into one hash string. Nothing here can
        // reject the path, so this type accepts every URL it is offered.
        this.relativeUrl = hashParser.assemble(pathParts.toArrayList(), null, parameters.toMap());
        
        return true;
    }
    
    @Override
    @NotNull
    protected String getCustomLabel() {
        String customLabel = super.getCustomLabel();
        String prefix = "";
        // The project prefix appears only when the link points into a project other than the
        // current one. Scope P with current project Q gives "/project/P" + relativeUrl; scope P
        // with current project P, or a global scope, gives relativeUrl alone.
        String projectId = this.scope.projectId();
        if(projectId != null && !projectId.equals(this.currentProjectId)) {
            prefix += "/project/" + projectId;
        }
        // A non-blank custom label wins; a blank or whitespace-only one falls back to the derived
        // path.
        return StringUtils.isEmptyTrimmed(customLabel) ? prefix + this.relativeUrl : customLabel;
    }

    @Override
    protected void renderForSave(@Nullable HtmlElement element, @NotNull HtmlTagBuilder span) {
        super.renderForSave(element, span);
        // Without a source element nothing is copied, so the span keeps only what the base class
        // wrote.
        if(element != null) {
            span.attributes().byName(ATTR_URL, element.getAttribute().byName(ATTR_URL));
        }
    }

    @Override
    protected void renderInternal(@NotNull HtmlTagBuilder span) {
        super.renderInternal(span);
        // A link that was never parsed or initialized renders only the base-class output, with no
        // data-url and no label.
        if(this.relativeUrl == null) {
            return;
        }
            
        span.attributes().byName(ATTR_URL, this.relativeUrl);
        
        // Here the label is rendered as a clickable anchor; the dialog preview runs the same code
        // without the link.
        this.renderCustomLabel(span.append(), true);
    }
    
    private void renderCustomLabel(@NotNull HtmlContentBuilder builder, boolean withLink) {
        SharedContext context = builder.context();
        // withLink picks an anchor for saved content and a plain span for the preview.
        HtmlTagBuilder container = withLink ? builder.tag().a() : builder.tag().span();
        // A baseline adds the baseline icon in front of the label, and the icon's tooltip names
        // the baseline revision.
        if (this.getBaseline() != null) {
            container.append().tag().img().attributes()
                .src(HtmlLinkFactory.fromEncodedRelativeUrl("/cydevia/ria/images/topicIconsSmall/baseline-coloured.png"))
                .title(context.localization().getString("objectRenderers.baselineRevisionIconTooltip",new String[]{this.getBaseline()}))
                .style("vertical-align:text-bottom;border:0px;margin-right:2px;");
        }
        if(withLink) {
            // Only the anchor gets an href, and getUrl builds it.
            container.attributes().href(this.getUrl(context));
        }        
        container.append().text(this.getCustomLabel());
    }
    
    @NotNull
    private String renderCustomLabelForView(@NotNull UiContext context) {
        // Renders into a fresh fragment without a link; the result is the HTML shown beside the
        // default radio button.
        HtmlFragmentBuilder builder = context.createHtmlFragmentBuilderFor().gwt();
        this.renderCustomLabel(builder, false);
        return builder.toString();
    }
    
    @NotNull
    private HtmlLink getUrl(@NotNull SharedContext context) {
        String prefix = "";        
        
        // The link's own baseline takes precedence, and the context's baseline revision is used
        // only when the link has none. A blank result adds no baseline segment.
        String baseline = this.getBaseline();
        if(StringUtils.isEmptyTrimmed(baseline)) {
            baseline = context.baselineRevision();
        }
        if(!StringUtils.isEmptyTrimmed(baseline)) {
            prefix += "/baseline" + "/" + baseline;
        }
        
        String projectId = this.scope.projectId();
        // Unlike getCustomLabel, this adds the project segment whenever the scope has a project,
        // even the current one, so the href does not depend on where it is shown.
        if(projectId != null) {
            prefix += "/project/" + projectId;
        }
        
        // The prefix order is baseline first, then project, e.g.
        // "/cydevia/#/baseline/123/project/P/wiki/x".
        HtmlLink link = HtmlLinkFactory.fromEncodedRelativeUrl("/cydevia/#" + prefix + this.relativeUrl);
        return ObjectUtils.notNull(link);
    }
    
    @Override
    protected void initializeIfNeeded(@Nullable HtmlElement element) {
        super.initializeIfNeeded(element);
        if(element != null) {
            // Restores relativeUrl from the data-url attribute written by renderInternal. With a
            // null element, the value from parseUrl, if any, stays.
            this.relativeUrl = element.getAttribute().byName(ATTR_URL);
        }
    }

    @Override
    @NotNull
    public SharedWidget<?> getUiProxy(@NotNull UiContext context, @NotNull SharedButton insertButton) {
        this.insertButton = insertButton;
        return this.createLabelPanel(context);
    }

    @Override
    @NotNull
    public SharedWidget<?> getPopupUiProxy(@NotNull UiContext context) {
        return this.createPopupOptionSection(context);
    }

    @Override
    @NotNull
    protected List<SharedWidget<?>> getOptionWidgets(@NotNull UiContext context, @NotNull SharedRadioButtonGroup buttonGroup, boolean lightOptions) {
        // Builds two option rows, each a horizontal panel holding one radio button of the shared
        // group: the first previews the default label, the second selects a custom label.
        List<SharedWidget<?>> options = new LinkedList<SharedWidget<?>>();
        SharedPanel optionPanel;
        
        optionPanel = context.create().composite().horizontalPanel().setStylePrimaryName("cydevia-LinkDialog-optionSection-optionPanel");
        final SharedRadioButton defaultRenderOption = buttonGroup.createRadioButton().styleNormal().ensureDebugId(OnlyOneDefaultOption.DEFAULT.getDebugId()).setHtml(this.renderCustomLabelForView(context));
        defaultRenderOption.setValue(true);
        // Choosing the default option fires the change handlers with false; the custom option
        // below fires them with true.
        defaultRenderOption.addValueChangeHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                CydeviaLink.this.fireChangeHandlers(context, false);
            }});
        optionPanel.add(defaultRenderOption);
        options.add(optionPanel);

        optionPanel = context.create().composite().horizontalPanel().setStylePrimaryName("cydevia-LinkDialog-optionSection-optionPanel");
        final SharedRadioButton customLabelRenderOption = buttonGroup.createRadioButton().styleNormal().ensureDebugId(OnlyOneDefaultOption.CUSTOM.getDebugId()).setHtml(context.localization().getString("dialog.linkdialog.insertAsCustomLabel"));
        customLabelRenderOption.addValueChangeHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                CydeviaLink.this.fireChangeHandlers(context, true);
            }});
        // The initial choice follows the stored label: a blank custom label keeps the default
        // selected, and otherwise the custom option is selected, so an existing custom label
        // reopens with that option chosen.
        if(StringUtils.isEmptyTrimmed(super.getCustomLabel())) {
            defaultRenderOption.setValue(true);
        } else {
            customLabelRenderOption.setValue(true);
        }
        optionPanel.add(customLabelRenderOption);
        options.add(optionPanel);
        
        return options;
    }
    
    @Override
    @Nullable
    protected String getValidationMessage(@NotNull UiContext context) {
        // The message is returned whenever the custom label is blank, whichever option is
        // selected; null means the input is valid.
        if(StringUtils.isEmptyTrimmed(super.getCustomLabel())) {
            return context.localization().getString("dialog.linkdialog.labelIsEmpty.tooltip");
        }
        return null;
    }
    
}
