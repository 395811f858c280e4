/*
 * Builds the HTML for a link to a model entity and writes it into a span carrying data attributes.
 * initializeImpl loads the item once through the transaction and fills two maps, keyed by option:
 * a view string and an editor string, each made by the subclass's renderer for that option.
 * renderInternal needs both itemReference and option to be set. It calls initialize(), copies the
 * subclass's attribute keys and values onto the span, and then appends either an anchor with the
 * custom label or the stored editor HTML. renderForSave copies the same attribute keys from an
 * existing element instead. Subclasses supply the prototype, the attribute keys and values, and
 * the renderer for each option.
 */
package com.cydevia.alm.shared.rt.actions.links.parser;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.ModelEntityBase;
import com.cydevia.alm.shared.api.model.ModelEntityReferenceBase;
import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.tr.TestRun;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.links.HasPortalLink;
import com.cydevia.alm.shared.api.utils.links.PortalLink;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractModelEntityLink<T extends ModelEntityBase<T, R>, R extends ModelEntityReferenceBase<T, R> & HasPortalLink, U extends Enum<U> & SmartHyperlinkWithOptions.Option>
                extends SmartHyperlinkWithOptions<U> {

    /**
     * Stays null until a subclass sets it, from a parsed URL or from element attributes.
     * renderInternal skips all of its own output while it is null, but initializeImpl dereferences
     * it directly, so initialization must only run once it is set.
     */
    protected R                            itemReference;

    protected AbstractModelEntityLink() {
        super();
    }

    public AbstractModelEntityLink(@NotNull ReadOnlyTransaction transaction, @Nullable String currentProjectId, U[] options) {
        super(transaction, currentProjectId, options);
    }

    @NotNull
    protected abstract String[] getAttributesKeys();

    @Nullable
    protected abstract String getAttributeValue(@NotNull String key);

    @Override
    protected final void initializeImpl() {
        // The item is fetched once and shared by every option in the loop below.
        final T item = itemReference.get(transaction);
        for (U option : options) {
            // A custom option gets only a localized label in the view map and no editor entry, so
            // the null check in renderInternal covers it.
            if (option.isCustom()) {
                optionsForView.put(option, transaction.context().localization().getString("dialog.linkdialog.customLabel"));
                continue;
            }
            boolean withBaselineIcon = getBaseline() != null;
            // When the subclass returns null, the option gets no entry in either map and is left
            // out.
            Renderer<?> renderer = createRenderVersion(item, option);
            if (renderer != null) {
                renderer = renderer.withBaselineIcon(withBaselineIcon);
                // The view string is taken before withLinks is applied, so the view HTML has no
                // links while the editor HTML built two steps later has them.
                StringBuilder versionForView = new StringBuilder(renderer.htmlFor().gwt());
                if (item instanceof TestRun) {
                    // For a test run shown in the LONG option, the run is read again by reference.
                    // When its title is empty, a grey placeholder hint is appended to the view
                    // text only.
                    if (option == ShortAndLongOption.LONG) {
                        TestRun testRun = transaction.testRuns().getBy().reference(((TestRun) item).getReference());
                        if (testRun.fields().title().getIfCan().isEmpty()) {
                            versionForView.append(createWithTitlePlaceholder());
                        }
                    }
                }
                renderer = renderer.withLinks();
                String versionForEditor = renderer.htmlFor().dleEditor();
                optionsForView.put(option, versionForView.toString());
                optionsForEditor.put(option, versionForEditor);
            }
        }
    }

    @NotNull
    private String createWithTitlePlaceholder() {
        // The placeholder is a span with a localized tooltip and grey italic text. The leading
        // space keeps it apart from the rendered link text.
        final HtmlFragmentBuilder builder = transaction.context().createHtmlFragmentBuilderFor().gwt();
        HtmlTagBuilder span = builder.tag().span();
        span.attributes().title(transaction.context().localization().getString("dialog.linkdialog.withTitle.tooltip"));
        span.attributes().style("color:#898989;font-style: italic;");
        span.append().text(" " + transaction.context().localization().getString("dialog.linkdialog.withTitle.label"));
        return builder.toString();
    }

    @Override
    @NotNull
    public final SharedWidget<?> getUiProxy(@NotNull UiContext context, @NotNull SharedButton insertButton) {
        // The button is stored before the option section is created, so the section can use it.
        this.insertButton = insertButton;
        return createOptionSection(context);
    }

    @Override
    @NotNull
    public final SharedWidget<?> getPopupUiProxy(@NotNull UiContext context) {
        return createPopupOptionSection(context);
    }

    @Override
    protected final void renderForSave(@Nullable HtmlElement element, @NotNull HtmlTagBuilder span) {
        // With a null element only the superclass part is saved. Otherwise every subclass
        // attribute key is copied from the element's attribute of the same name.
        super.renderForSave(element, span);
        if (element == null) {
            return;
        }
        for (String key : getAttributesKeys()) {
            span.attributes().byName(key, element.getAttribute().byName(key));
        }
    }

    @Override
    protected final void renderInternal(@NotNull HtmlTagBuilder span) {
        super.renderInternal(span);
        if (itemReference == null || option == null) {
            return;
        }
        // Fills optionsForView and optionsForEditor, which the lookup further down reads.
        initialize();
        for (String key : getAttributesKeys()) {
            String value = getAttributeValue(key);
            // Attributes whose value is null are left off the span.
            if (value != null) {
                span.attributes().byName(key, value);
            }
        }
        // A custom label replaces the stored rendering with a plain anchor, whose href is the
        // entity's portal link and whose text is the label.
        if (hasCustomLabel()) {
            renderCustomLabel(span.append());
        } else {
            String value = optionsForEditor.get(option);
            if (value != null) {
                span.append().html(value);
            }
        }
    }

    private void renderCustomLabel(@NotNull HtmlContentBuilder builder) {
        HtmlTagBuilder a = builder.tag().a();
        a.attributes().href(getLink(builder));
        a.append().text(getCustomLabel());
    }

    @NotNull
    protected PortalLink getLink(@NotNull HtmlContentBuilder builder) {
        // The reference must implement HasPortalLink, which the type bound on R guarantees.
        // Subclasses may override this to build a different link.
        return ((HasPortalLink) itemReference).createLink(builder.context());
    }

    @NotNull
    protected abstract String getPrototype();

    /**
     * Returning null for an option removes it from both maps.
     */
    @Nullable
    protected abstract Renderer<?> createRenderVersion(@NotNull T item, @NotNull U option);
}
