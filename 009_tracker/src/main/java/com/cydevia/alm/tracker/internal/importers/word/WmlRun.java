/*
 * Pairs one docx4j run with the HTML element produced for it. Style queries go to the
 * StyleInspector on the WML run, and text is the serialized HTML element.
 */
package com.cydevia.alm.tracker.internal.importers.word;

import com.cydevia.alm.tracker.importer.docanalysis.IDocumentAnalyzer;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.xml.HTMLHelper;
import com.cydevia.ooxml.wml.StyleInspector;

import org.docx4j.wml.R;
import org.w3c.dom.Element;

public class WmlRun implements IDocumentAnalyzer.IRun {
    private R run;
    private Element runEl;
    private StyleInspector styleInspector;


    public WmlRun(R run, Element runEl, StyleInspector styleInspector) {
        this.run = run;
        this.runEl = runEl;
        this.styleInspector = styleInspector;
    }

    /**
     * WmlParagraph uses this to find the run's HTML element again when rebuilding paragraph text.
     */
    public R getR() {
        return run;
    }

    @Override
    public String getStyleId() {
        return styleInspector.getStyleId(run);
    }

    @Override
    public Text getText() {
        return HTMLHelper.writeNodeToText(runEl);
    }
}
