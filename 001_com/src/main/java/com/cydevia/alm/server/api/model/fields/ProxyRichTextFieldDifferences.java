/*
 * Computes and renders the difference between two rich-text fields for comparison views. The
 * constructor computes the diff once from the raw values and the attachments that changed between
 * the sides. For work-item text, a second pass over cleaned-up HTML drops a diff that disappears
 * once both sides are cleaned. The stored diff drives isEmpty and both renderers. The renderers
 * lazily convert it to a client form through each container's transformer adapter and render it
 * with the history diff renderer, with before and after swapped between left and right.
 */
package com.cydevia.alm.server.api.model.fields;

import com.cydevia.alm.server.ServerUiContext;
import com.cydevia.alm.server.api.model.attachment.ProxyAttachmentBasesField;
import com.cydevia.alm.server.rt.ServerRichTextUtils;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.internal.EmptyRenderer;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlBuilder;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextFragment;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.diff.RichTextDiffGenerator;
import com.cydevia.alm.tracker.model.IAttachment;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.JSFieldDiff;
import com.cydevia.alm.tracker.web.server.transformer.WorkitemTransformer;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.xml.HTMLCleaner;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.diff.IFieldDiff;
import com.cydevia.platform.persistence.model.IHasValues;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.portal.server.IJSObjectTransformer;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.server.renderers.HistoryRenderer;
import com.cydevia.reina.web.shared.JSText;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxyRichTextFieldDifferences
        extends FieldDifferencesBase<ProxyRichTextFieldDifferences.FieldForCompare> {

    /**
     * Each compared field supplies its container, which is used for the adapters and the cleanup
     * context, along with its raw stored value and its optional attachments field.
     */
    public interface FieldForCompare extends Field {
        @NotNull
        IHasValues containerObject();

        @Nullable
        Object value();

        @Nullable
        ProxyAttachmentBasesField attachmentsField();
    }

    /**
     * Looked up once from the platform when the class loads and shared by every diff generator
     * built here.
     */
    @NotNull
    private static final ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform()
            .lookupService(ITrackerService.class);

    @NotNull
    private final SharedContext context;
    /**
     * Null means no difference; it is set once in the constructor.
     */
    private final IFieldDiff differences;
    /**
     * Cache filled on first render; it stays null while differences is null.
     */
    private JSFieldDiff transformedDifferences;

    public ProxyRichTextFieldDifferences(@NotNull ProxyRichTextFieldDifferences.FieldForCompare leftField,
            @NotNull ProxyRichTextFieldDifferences.FieldForCompare rightField,
            @NotNull SharedContext context) {
        super(leftField, rightField);
        this.context = context;
        // Computed eagerly, so isEmpty and both renderers reuse one result instead of recomputing
        // the diff.
        differences = calculateDifference();
    }

    @Nullable
    private IFieldDiff calculateDifference() {
        IFieldDiff aDifferences;
        StrictList<IPObject> changedAttachments = new StrictListImpl<IPObject>();
        ProxyAttachmentBasesField leftAttachmentsField = leftField.attachmentsField();
        ProxyAttachmentBasesField rightAttachmentsField = rightField.attachmentsField();
        // The left attachments field is preferred and compared with the right one, which may be
        // null. If only the right exists, it is compared with null. If neither exists, the list
        // stays empty.
        if (leftAttachmentsField != null) {
            changedAttachments = leftAttachmentsField.getChangedAttachments(rightAttachmentsField);
        } else if (rightAttachmentsField != null) {
            changedAttachments = rightAttachmentsField.getChangedAttachments(null);
        }
        RichTextDiffGenerator richTextDiffGenerator = new RichTextDiffGenerator(trackerService);
        String id = leftField.id();
        List<IPObject> listOfAttachments = changedAttachments.asList();
        Object leftValue = leftField.value();
        Object rightValue = rightField.value();
        // The first pass compares the raw stored values with the changed attachments.
        aDifferences = richTextDiffGenerator.generateDiff(id, leftValue, rightValue, listOfAttachments);
        // Cleanup runs only when both values are Text and both containers are work items;
        // otherwise, or when there is no difference, the first result stands.
        if (aDifferences == null ||
                !(leftValue instanceof Text) ||
                !(rightValue instanceof Text) ||
                !(leftField.containerObject() instanceof IWorkItem) ||
                !(rightField.containerObject() instanceof IWorkItem)) {
            return aDifferences;
        }

        leftValue = cleanUpHtml((IWorkItem) leftField.containerObject(), (Text) leftValue);
        rightValue = cleanUpHtml((IWorkItem) rightField.containerObject(), (Text) rightValue);

        // If the cleaned values show no difference, the change lay only in what cleanup
        // normalizes, so none is reported. Otherwise the diff of the raw values is kept, not the
        // cleaned one.
        if (richTextDiffGenerator.generateDiff(id, leftValue, rightValue, listOfAttachments) == null) {
            return null;
        }

        return aDifferences;
    }

    @NotNull
    private static Text cleanUpHtml(@NotNull IWorkItem workItem, @NotNull Text value) {
        // Blank content short-circuits to empty HTML, so "" and "   " compare equal after cleanup.
        if (StringUtils.isEmptyTrimmed(value.getContent())) {
            return Text.html("");
        }
        // The second argument is true when the work item belongs to a module.
        value = HTMLCleaner.cleanWiDesc(value, workItem.getModule() != null);
        RichTextFragment fragment = ServerRichTextUtils.parseHtmlToRichTextFragment(value.getContent());
        fragment.cleanUp();

        Map<String, IAttachment> emptyMap = Collections.emptyMap();
        // An empty attachment map is passed, so the re-rendered HTML follows the save-time
        // rendering path without resolving attachments.
        RichTextRenderingContext renderingContext = WorkitemTransformer.createRenderingContextForSave(workItem, emptyMap);
        HtmlBuilder builder = renderingContext.getRenderTarget().selectBuilderTarget(
                ServerUiContext.getInstance().createHtmlBuilderFor());
        HtmlFragmentBuilder fragmentBuilder = builder.appendFragment();
        fragment.render(fragmentBuilder, renderingContext);
        // The fragment builder is finished before builder.toString reads the result.
        fragmentBuilder.finished();
        return Text.html(builder.toString());
    }

    @Override
    public boolean isEmpty() {
        if (differences == null) {
            return true;
        } else {
            return false;
        }
    }

    @NotNull
    private JSFieldDiff getTransformedDifferences() {
        // Built at most once, and only when a difference exists; each container's
        // IJSObjectTransformer adapter converts its side.
        if (transformedDifferences == null && differences != null) {
            IJSObjectTransformer transformerBefore =
                    (IJSObjectTransformer) ((IPObject) leftField.containerObject()).adapt(IJSObjectTransformer.class);
            IJSObjectTransformer transformerAfter =
                    (IJSObjectTransformer) ((IPObject) rightField.containerObject()).adapt(IJSObjectTransformer.class);

            transformedDifferences = transformDifference(transformerBefore, transformerAfter, differences);
        }
        return transformedDifferences;
    }

    /**
     * Protected so a subclass can change how the diff is converted to its client form.
     */
    @NotNull
    protected JSFieldDiff transformDifference(@NotNull IJSObjectTransformer transformerBefore,
            @NotNull IJSObjectTransformer transformerAfter, @NotNull IFieldDiff differences) {
        return PObjectDataProvider.transformDiffToJS(differences, transformerBefore, transformerAfter);
    }

    @Override
    @NotNull
    public Renderer<? extends Renderer> renderLeft() {
        if (differences == null) {
            return new EmptyRenderer<>(context);
        }
        return new EmptyRenderer<Renderer>(context) {

            @Override
            public void htmlTo(@NotNull HtmlContentBuilder builder) {
                JSFieldDiff transformedDifferences = ProxyRichTextFieldDifferences.this.getTransformedDifferences();
                // The left view passes after first and before second, the reverse of renderRight,
                // so each side is rendered relative to the other.
                builder.html(HistoryRenderer.getDiff(
                        getHtml(transformedDifferences.getAfter()),
                        getHtml(transformedDifferences.getBefore()),
                        new int[1],
                        ((UiContext) context).uiMode().isHighContrast()));
            }
        };
    }

    @NotNull
    private String getHtml(@Nullable Object value) {
        // A missing side renders as ""; a present one is expected to be JSText, and a null text
        // becomes "".
        if (value == null) {
            return "";
        }
        return StringUtils.getNotNull(((JSText) value).getText());
    }

    @Override
    @NotNull
    public Renderer<? extends Renderer> renderRight() {
        // Same guard as renderLeft, so both sides are empty together when no difference was found.
        if (differences == null) {
            return new EmptyRenderer<>(context);
        }
        return new EmptyRenderer<Renderer>(context) {

            @Override
            public void htmlTo(@NotNull HtmlContentBuilder builder) {
                JSFieldDiff transformedDifferences = ProxyRichTextFieldDifferences.this.getTransformedDifferences();
                builder.html(HistoryRenderer.getDiff(
                        getHtml(transformedDifferences.getBefore()),
                        getHtml(transformedDifferences.getAfter()),
                        new int[1],
                        ((UiContext) context).uiMode().isHighContrast()));
            }
        };
    }

}
