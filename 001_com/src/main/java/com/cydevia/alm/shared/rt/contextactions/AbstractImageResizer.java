/*
 * Base for the image size dialog's resizer, which captures an image element's inline style width
 * and height and its client size when it is constructed. getWidth and getHeight report those
 * construction-time client sizes, not the current ones, and fitToWidth scales the image to the
 * nearest ancestor wider than 50px while keeping that ratio. Subclasses supply apply, and setSize
 * writes a size to both style and attributes.
 */
package com.cydevia.alm.shared.rt.contextactions;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.cydevia.reina.web.js.widgets.editors.JSImageSizeDialogPage;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractImageResizer implements JSImageSizeDialogPage.ImageResizer {

    @NotNull
    protected final Element image;
    /**
     * Client size in pixels at construction; the ratio between these drives fitToWidth.
     */
    protected final int originalWidthInPX;
    protected final int originalHeightInPX;
    /**
     * Inline style width and height as read at construction.
     */
    @NotNull
    protected final String oldWidth;
    @NotNull
    protected final String oldHeight;

    public AbstractImageResizer(@NotNull Element image) {
        super();
        this.image = image;
        this.oldWidth = image.getStyle().getWidth();
        this.oldHeight = image.getStyle().getHeight();

        this.originalHeightInPX = this.image.getClientHeight();
        this.originalWidthInPX = this.image.getClientWidth();

    }

    @Override
    public int getHeight() {
        return this.originalHeightInPX;
    }

    @Override
    public int getWidth() {
        return this.originalWidthInPX;
    }

    @Override
    public void fitToWidth() {
        Element parentElement = this.image.getParentElement();

        while (parentElement != null && parentElement.getClientWidth() <= 50) {
            // skip parents that are 50px wide or narrower
            parentElement = parentElement.getParentElement();
        }

        if (parentElement != null) {
            int width = parentElement.getClientWidth();

            // height to width ratio of the original image
            double ratioWithOutMistake = (double) this.originalHeightInPX / this.originalWidthInPX;
            int heightValue = (int) (width * ratioWithOutMistake);
            // Example: a parent 600 wide and an original of 400x200 give a ratio of 0.5 and a
            // height of 300; results under 5px are skipped and the image is left as is.
            if (heightValue >= 5) {
                this.apply(heightValue, width, false);
            }
        }
    }

    /**
     * Sets the size both as style pixels and as width/height attributes; note that the argument
     * order is height first.
     */
    protected void setSize(int height, int width) {
        this.image.getStyle().setHeight(height, Style.Unit.PX);
        this.image.getStyle().setWidth(width, Style.Unit.PX);
        this.image.setAttribute("height", String.valueOf(height));
        this.image.setAttribute("width", String.valueOf(width));
    }

}
