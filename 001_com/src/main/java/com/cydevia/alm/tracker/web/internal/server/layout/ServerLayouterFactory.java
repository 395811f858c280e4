package com.cydevia.alm.tracker.web.internal.server.layout;

import com.cydevia.alm.portal.web.shared.layouts.ILayoutSection;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;

public class ServerLayouterFactory implements IServerLayouter<ILayoutSection> {

    /**
     * The only instance; the private constructor stops any others from being created.
     */
    private final static IServerLayouter<ILayoutSection> instance = new ServerLayouterFactory();
    private final static String PACKAGE_NAME;
    
    static {
        PACKAGE_NAME = ServerLayouterFactory.class.getPackage().getName();
    }
    
    private ServerLayouterFactory() {
        // singleton
    }
    
    public static IServerLayouter<ILayoutSection> getInstance() {
        return instance;
    }

    /*
     * Resolves the layouter by naming convention: <section simple name> + "Layouter" in this package.
     */
    private IServerLayouter getLayouterOrCreate(ILayoutSection section) {
        IServerLayouter layouter = null;
        String className = section.getClass().getSimpleName();
        try {
            // For example, a GridSection resolves to GridSectionLayouter in this package. The
            // class needs a no-argument constructor that this class can call.
            Class layouterClass = Class.forName(PACKAGE_NAME + "." + className + "Layouter");
            // Creates a new layouter on each call; nothing is cached here.
            layouter = (IServerLayouter)layouterClass.newInstance();
        } catch (Exception e) {
            // A missing or failing layouter class is wrapped in an unchecked exception, so
            // rendering stops without a partial fallback.
            throw new RuntimeException(e);
        }
        return layouter;
    }

    @Override
    public void render(ILayoutSection section, IHTMLBuilder builder, IServerLayoutClient client) {
        IServerLayouter layouter = getLayouterOrCreate(section);
        // The layouter is recorded on the section before rendering, so it is already set while the
        // section renders.
        section.setUsedLayouter(layouter);
        layouter.render(section, builder, client);
    }

}
