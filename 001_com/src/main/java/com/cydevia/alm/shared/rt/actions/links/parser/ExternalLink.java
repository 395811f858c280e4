/*
 * Represents a link to an arbitrary URL, which is stored as given. parseUrl accepts any input. The
 * shown label is the custom label, or the URL itself when the custom label is blank, and insert
 * hands that URL and label to RichTextAnchor's insert command. The popup offers two radio choices,
 * the default label and a custom label, and each fires the change handlers with a different flag.
 * Validation fails while the custom label is blank.
 */
package com.cydevia.alm.shared.rt.actions.links.parser;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextAnchor;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.input.SharedRadioButton;
import com.cydevia.alm.shared.widget.input.SharedRadioButtonGroup;

import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExternalLink extends SmartHyperlinkBase {

    /**
     * Set only by the public constructor; the private no-argument constructor leaves it null.
     */
    private String url;

    private ExternalLink() {
        super();
    }
    
    public ExternalLink(@NotNull ReadOnlyTransaction transaction, @NotNull String url){
        super(transaction);
        this.url = url;
    }

    @Override
    @NotNull
    public LinkTypeEnum type() {
        // Always throws, so callers must not ask an external link for its type.
        throw new UnsupportedOperationException();
    }

    @Override
    protected boolean parseUrl(@NotNull StrictList<String> pathParts, @NotNull StrictMap<String, String> parameters) {
        // Every path and parameter set is accepted.
        return true;
    }

    @Override
    @NotNull
    protected String getCustomLabel(){
        String customLabel = super.getCustomLabel();
        // A blank custom label such as " " falls back to the URL, so the label shown is never
        // blank while the URL is not.
        return StringUtils.isEmptyTrimmed(customLabel) ?  url : customLabel;
    }
    
    @Override
    @Nullable
    public HtmlRange insert(@NotNull HtmlRange range, @NotNull UiContext uiContext) {
        // Inserts an anchor into the range, using the label after the URL fallback.
        return new RichTextAnchor.InsertCommand(url, getCustomLabel(), range, uiContext).execute();
    }

    @Override
    @NotNull
    public SharedWidget<?> getUiProxy(@NotNull UiContext context, @NotNull SharedButton insertButton) {
        this.insertButton = insertButton;
        // The main dialog gets a label panel for this link, not the option section used by entity
        // links.
        return createLabelPanel(context);
    }

    @Override
    @NotNull
    public SharedWidget<?> getPopupUiProxy(@NotNull UiContext context) {
        return createPopupOptionSection(context);
    }

    @Override
    @NotNull
    protected List<SharedWidget<?>> getOptionWidgets(@NotNull final UiContext context, @NotNull SharedRadioButtonGroup buttonGroup, boolean lightOptions) {
        List<SharedWidget<?>> options = new LinkedList<SharedWidget<?>>();
        SharedPanel optionPanel;

        optionPanel = context.create().composite().horizontalPanel().setStylePrimaryName("cydevia-LinkDialog-optionSection-optionPanel");
        // The default option's text is the label after the fallback, so it shows the URL when no
        // custom label is set.
        final SharedRadioButton defaultRenderOption = buttonGroup.createRadioButton().styleNormal().ensureDebugId(OnlyOneDefaultOption.DEFAULT.getDebugId()).setHtml(getCustomLabel());
        // Selected first, then possibly overridden by the choice made from the raw custom label
        // below.
        defaultRenderOption.setValue(true);
        defaultRenderOption.addValueChangeHandler(new SharedEventHandler() {

            @Override
            public void handle(@Nullable SharedEvent event) {
                // The default option passes false and the custom option passes true, so listeners
                // can tell the two choices apart.
                fireChangeHandlers(context, false);
            }
        });
        optionPanel.add(defaultRenderOption);
        options.add(optionPanel);

        optionPanel = context.create().composite().horizontalPanel().setStylePrimaryName("cydevia-LinkDialog-optionSection-optionPanel");
        final SharedRadioButton customLabelRenderOption = buttonGroup.createRadioButton()
                                                                     .styleNormal()
                                                                     .ensureDebugId(OnlyOneDefaultOption.CUSTOM.getDebugId())
                                                                     .setHtml(context.localization().getString("dialog.linkdialog.insertAsCustomLabel"));
        customLabelRenderOption.addValueChangeHandler(new SharedEventHandler() {

            @Override
            public void handle(@Nullable SharedEvent event) {
                fireChangeHandlers(context, true);

            }
        });
        // The raw superclass label, without the URL fallback, decides which option starts
        // selected: custom only when a non-blank label already exists.
        if (StringUtils.isEmptyTrimmed(super.getCustomLabel())) {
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
        // Checks the raw label, not the URL fallback, and returns the localized tooltip while it
        // is blank; null means the link is valid.
        if (StringUtils.isEmptyTrimmed(super.getCustomLabel())) {
            return context.localization().getString("dialog.linkdialog.labelIsEmpty.tooltip");
        }
        return null;
    }

}
