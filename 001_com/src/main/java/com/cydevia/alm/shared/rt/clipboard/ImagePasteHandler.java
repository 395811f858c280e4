package com.cydevia.alm.shared.rt.clipboard;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.NativeEvent;
import com.cydevia.alm.client.ClientEvent;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.SharedEvent;

import org.jetbrains.annotations.NotNull;

/**
 * Turns a clipboard paste event carrying an image into an img tag with the image data inline, and
 * hands it to the callback. Only the client side in Chrome takes the image path.
 */
public class ImagePasteHandler
{
    
    /**
     * Null when not running as client code. process() then does nothing and returns false.
     */
    private final NativeEvent event;
    
    @NotNull
    private final ImagePasteCallback callback;
    
    @NotNull
    private final UiContext uiContext;
    
    /**
     * Set only when the native handler reports the event as taken. onPaste runs it after the
     * callback.
     */
    private Runnable holder;
    
    public ImagePasteHandler(@NotNull final SharedEvent event, @NotNull final UiContext uiContext, @NotNull final ImagePasteCallback callback)
    {
        
        // A ClientEvent and its native event exist only on the client. Anywhere else the cast
        // would fail, so the event is left null there.
        if (GWT.isClient())
        {
            final ClientEvent clientEvent = (ClientEvent) event;
            this.event = clientEvent.getNativeEvent();
        }
        else
        {
            this.event = null;
        }
        
        this.uiContext = uiContext;
        this.callback = callback;
    }
    
    /**
     * Returns true when the paste was taken over as an image paste, so the caller can skip its
     * default handling. It returns false when there is no native event or the browser is not
     * Chrome.
     */
    public boolean process()
    {
        if (event == null)
        {
            return false;
        }
        if (uiContext.browserType().isChrome())
        {
            // The native code calls onPaste only once the image has loaded, after this returns.
            final boolean result = processPasteImageChrome(event);
            if (result)
            {
                // The transaction is held only when the image path took the event. It is released
                // in onPaste.
                holder = callback.holdTransaction();
            }
            return result;
        }
        return false;
    }
    
    /**
     * Returns false when there are no clipboard items, when there is no file item, or when a file
     * item is not an image. It returns true in every other case, even when the image is
     * rejected as oversize. The image is redrawn onto a canvas capped at 16500 px per side and
     * just under 100,000,000 pixels. The canvas is then read back as a base64 data URL, which is
     * passed to onPaste.
     */
    public native boolean processPasteImageChrome(@NotNull final NativeEvent nativeEvent) /*-{
        var items = nativeEvent.clipboardData && nativeEvent.clipboardData.items, thisThis = this, found = false;
        if (!items) {
            return false;
        }
        for ( var k in items) {
            var item = items[k], file = item.getAsFile ? item.getAsFile() : false;
            if (item.kind == 'file' && typeof file == "object") {
                if (file.type.indexOf("image") != 0) {
                    return false;
                }
                found = true;
                var blob = file, URLObj = $wnd.URL || $wnd.webkitURL || $wnd.mozURL;
                file.thisThis = thisThis;
                var source = file instanceof Blob ? URLObj.createObjectURL(file) : '';
                if (source) {
                    var img = $doc.createElement("img");
                    img.onload = $entry(function() {
                    var width = img.naturalWidth, height = img.naturalHeight;
                    URLObj.revokeObjectURL(source);
                    var maxCanvasSize = 16500, maxCanvasPixels = 100000000 - (50 * 1024);
                    var w, h;
                    w = width > maxCanvasSize ? maxCanvasSize : width;
                    var ratio = width / height;
                    h = w / ratio;;
                    h = h > maxCanvasSize ? maxCanvasSize : h;
                    w = h * ratio;
                    
                    while (w * h > maxCanvasPixels) {
                        w -= 1;
                        h = w / ratio;
                    }
                    
                    var canvas2D = $doc.createElement("canvas");
                    canvas2D.width = w;
                    canvas2D.height = h;
                    
                    var canvas2DContext = canvas2D.getContext("2d");
                    var imageWidth = img.naturalWidth || width;
                    var imageHeight = img.naturalHeight || height;
                    
                    var squeezedHeight = h;
                    var squeezedWidth = w;
                    var offsetH = 0;
                    var offsetV = 0;
                    var maxSqueezedHeight = h;
                    var maxSqueezeRatio = 1.5;
                    if (squeezedHeight > squeezedWidth / maxSqueezeRatio)
                    {
                        maxSqueezedHeight = squeezedWidth / maxSqueezeRatio;
                    }
                    
                    var squeeze = function(isVertical) {
                        var first;
                        var second;
                        var dim;
                        var currentOffset;
                        var currentSqueezed;
                        var currentMaxSqueezed;
                        if (isVertical)
                        {
                            first = 'height';
                            second = 'width';
                            currentSqueezed = squeezedHeight;
                            currentMaxSqueezed = maxSqueezedHeight;
                            currentOffset = offsetH;
                        } else {
                            first = 'width';
                            second = 'height';
                            currentSqueezed = squeezedWidth;
                            currentMaxSqueezed = h;
                            currentOffset = offsetV;
                        }
                        dim = {};
                        var dimFirst = Math.abs(imgOffset) * currentSqueezed * 2; // *2 - squeeze from two sides
                        var dimSecond = imgOffset * currentSqueezed;
                        if (imageWidth < w) {
                            if (isVertical)
                            {
                                dimSecond = imgOffset * squeezedWidth;
                            }
                            dimFirst = Math.abs(imgOffset) * dimFirst;
                            dimSecond = Math.abs(imgOffset) * dimSecond;
                        }
                        dimFirst += currentOffset;
                        
                        if (currentSqueezed < currentMaxSqueezed) {
                            currentSqueezed += dimFirst;
                        } else if (currentSqueezed === currentMaxSqueezed) {
                            if (isVertical)
                            {
                                squeezedHeight = currentSqueezed + (currentSqueezed * maxSqueezeRatio);
                            } else {
                                squeezedWidth = currentSqueezed + (currentSqueezed * maxSqueezeRatio);
                            }
                        }
                        
                        if (imgOffset < 0) {
                            if (isVertical)
                            {
                                canvas2DContext.translate(0, -dimSecond / 2);
                            } else {
                                canvas2DContext.translate(-dimSecond / 2, 0);
                            }
                        }
                        
                        dim[first] = currentSqueezed;
                        dim[second] = currentMaxSqueezed + dimSecond;
                        canvas2DContext.drawImage(img, dim.width / 2 / -2, dim.height / 2 / -2, dim.width, dim.height);
                    }
                    
                    for ( var i = 0.5; i < 1; i += 0.05) {
                        imgOffset = 1 - i;
                        if (squeezedWidth < w) {
                            squeeze(false);
                        }
                        if (squeezedHeight < h) {
                            squeeze(true);
                        }
                    }
                    var imageUrl = canvas2D.toDataURL(blob.type, 1), canvasSize = imageUrl.length + (5 * 1024);
                    blob = undefined;
                    
                    var base64_marker = 'base64,';
                    var base64Index = imageUrl.indexOf(base64_marker) + base64_marker.length;
                    var imageData = imageUrl.substring(base64Index);
                    if (window.atob) {
                        imageData = $wnd.atob(imageData);
                    } else {
                        imageData = decodeBase64(imageData);
                    }
                    URLObj = undefined;
                    img = undefined;
                    canvas2D = undefined;
                    backCanvas2D = undefined;
                    
                    var oversize = imageData.length - canvasSize;
                    if (oversize > 0) {
                        $wnd
                                .alert("Byte size of pasted images exceeds byte size of canvas, pasted image will be truncated. Try to reduce its size!\n\nImage size: "
                                        + imageData.length
                                        + "\nCanvas size: "
                                        + canvasSize
                                        + ", \noversize: "
                                        + oversize);
                    } else {
                        thisThis.@com.cydevia.alm.shared.rt.clipboard.ImagePasteHandler::onPaste(Ljava/lang/String;)(imageUrl);
                    }
                    });
                    img.src = source;
                }
            }
        }
        return found;
    }-*/;
    
    /**
     * The data is put inside the src attribute exactly as given, with no escaping.
     */
    private void onPaste(@NotNull final String data)
    {
        final String image = "<img src=\"" + data + "\" />";
        callback.onPaste(image);
        if (holder != null)
        {
            // Releases the transaction held in process() only after the callback has inserted the
            // image.
            holder.run();
        }
    }
    
    /**
     * The host editor supplies this. holdTransaction must return a Runnable that releases the
     * hold.
     */
    public static interface ImagePasteCallback
    {
        void onPaste(@NotNull final String data);
        
        @NotNull
        Runnable holdTransaction();
    }
}
