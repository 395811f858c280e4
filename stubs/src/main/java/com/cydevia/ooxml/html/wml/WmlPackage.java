// Stand-in for the host OOXML library's result of an HTML-to-Word conversion: the docx4j package and the converted block content.
package com.cydevia.ooxml.html.wml;

import java.util.List;

import org.docx4j.openpackaging.packages.WordprocessingMLPackage;

public class WmlPackage {

    private final WordprocessingMLPackage wordMLPackage;
    private final List<Object> ast;
    private final boolean document;
    private boolean written;

    WmlPackage(WordprocessingMLPackage wordMLPackage, List<Object> ast, boolean document) {
        this.wordMLPackage = wordMLPackage;
        this.ast = ast;
        this.document = document;
    }

    /** The converted block content (paragraphs, tables). */
    public List<Object> getAST() {
        return ast;
    }

    WordprocessingMLPackage getWordMLPackage() {
        return wordMLPackage;
    }

    /** The package with the converted content as its document body (a converted fragment is not put in the body). */
    public WordprocessingMLPackage writePackage() {
        if (document && !written) {
            wordMLPackage.getMainDocumentPart().getContent().addAll(ast);
            written = true;
        }
        return wordMLPackage;
    }
}
