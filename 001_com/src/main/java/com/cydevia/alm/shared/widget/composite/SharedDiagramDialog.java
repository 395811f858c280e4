package com.cydevia.alm.shared.widget.composite;

/**
 * Dialog in which a diagram is created or edited; it reports the result through the callbacks
 * given when it is opened.
 */
public interface SharedDiagramDialog {
}
