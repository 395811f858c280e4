/*
 * Remembers the rendered heights of widget elements by element id, so a widget being loaded again
 * can be given its previous height. After a widget loads, its fixed height is cleared and its
 * height is measured 500 ms later. setRememberedHeight reapplies the stored value before the next
 * request.
 */
package com.cydevia.alm.shared.rpe;

import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.impl.InternalHtmlElement;
import com.cydevia.alm.shared.html.style.Unit;
import com.cydevia.alm.shared.rpe.parts.impl.RpeWidgetPart;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.input.RunnableInContext;

import org.jetbrains.annotations.NotNull;

public class RpeWidgetsSizesCache {
    @NotNull
    private StrictMap<String, Integer> heights = new StrictMapImpl<String, Integer>();
    @NotNull
    private RpeModel model;

    public RpeWidgetsSizesCache(@NotNull RpeModel model) {
        this.model = model;
    }

    /**
     * Only widget-part elements with a non-blank id are tracked.
     */
    public void widgetLoaded(@NotNull HtmlElement element) {
        if (!RpeWidgetPart.is(element)) {
            return;
        }
        final String elementId = element.getId();
        if (StringUtils.isEmptyTrimmed(elementId)) {
            return;
        }
        // Removes any height set earlier by setRememberedHeight, so the later measurement is not
        // the remembered value.
        element.getStyle().getHeight().clear();
        // The measurement runs after 500 ms, and only if the content model is still attached at
        // that time.
        model.getUiContext().browserProxy().scheduleTimeout(500, new Runnable() {
            @Override
            public void run() {
                if (model.getContentModel().isStillAttached()) {
                    widgetLoadedTimeout(elementId);
                }
            }
        });
    }

    private void widgetLoadedTimeout(@NotNull final String elementId) {
        // Runs in a normal event context and looks the element up again by id, rather than keeping
        // the original element object.
        model.executeInContext().normal(new RunnableInContext<RpeEventContext>() {
            @Override
            public void run(@NotNull RpeEventContext context) {
                widgetLoadedImpl(context, elementId);
            }
        });
    }

    private void widgetLoadedImpl(@NotNull RpeEventContext context, @NotNull String elementId) {
        HtmlElement element = context.getElementById(elementId);
        if (element instanceof InternalHtmlElement) {
            InternalHtmlElement internalElement = (InternalHtmlElement) element;
            int height = internalElement.getOffsetHeight();
            // A height at or below the threshold removes any stored entry. In edit mode 80 px is
            // dropped and 81 px is kept. In view mode the threshold is 50.
            int minHeight = model.isEdit() ? 80 : 50;
            if (height > minHeight) {
                heights.put(elementId, height);
            } else {
                heights.remove(elementId);
            }
        }
    }

    public void setRememberedHeight(@NotNull HtmlElement element) {
        if (!RpeWidgetPart.is(element)) {
            return;
        }
        String elementId = element.getId();
        if (StringUtils.isEmptyTrimmed(elementId)) {
            return;
        }
        Integer height = heights.get(elementId);
        if (height != null) {
            if (model.getTarget() == RichTextRenderTarget.EDITOR) {
                // In the editor the applied height is two pixels less, so a remembered 120 becomes
                // 118 px.
                height = height - 2;
            }
            element.getStyle().getHeight().setValue(height, Unit.PX);
        }

    }
}
