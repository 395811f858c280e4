package com.cydevia.alm.tracker.web.js.internal.liveplan;

/**
 * Icons of the live plan's toolbar.
 */
final class Images {

    /**
     * The refresh button's icon, the one the tracker's other refresh buttons show.
     */
    static final String path = "/cydevia/ria/images/actions/refresh.gif"; //$NON-NLS-1$

    /**
     * The class only holds constants; the private constructor keeps it from being instantiated.
     */
    private Images() {
    }
}
