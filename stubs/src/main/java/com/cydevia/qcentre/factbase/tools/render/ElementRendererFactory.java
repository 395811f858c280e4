// Stand-in for the host's renderer registry: renderers by element type, or by "@" + the fact base's provider.
package com.cydevia.qcentre.factbase.tools.render;

import com.cydevia.qcentre.factbase.FactBase;
import com.cydevia.qcentre.factbase.IBaseElement;
import com.cydevia.qcentre.factbase.IFactBase;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ElementRendererFactory {

    private static final Map<String, IElementRenderer> RENDERERS = new ConcurrentHashMap<>();

    private static final IElementRenderer DEFAULT_RENDERER = new BasicElementRenderer();

    private ElementRendererFactory() {
    }

    public static void registerRenderer(String key, IElementRenderer renderer) {
        RENDERERS.put(key, renderer);
    }

    public static IElementRenderer getElementRenderer(IBaseElement element) {
        if (element != null) {
            if (element.getType() != null) {
                IElementRenderer byType = RENDERERS.get(element.getType());
                if (byType != null) {
                    return byType;
                }
            }
            IFactBase factBase = element.getFactBase();
            if (factBase instanceof FactBase && ((FactBase) factBase).getProvider() != null) {
                IElementRenderer byProvider = RENDERERS.get("@" + ((FactBase) factBase).getProvider());
                if (byProvider != null) {
                    return byProvider;
                }
            }
        }
        return DEFAULT_RENDERER;
    }
}
