/*
 * Turns an uploaded Word document into a round-trip template that keeps the document's styles and
 * section layout but replaces its body with sample content. createTemplateFromDocument first
 * captures the table of contents, the tables of figures and the first section properties, then
 * clears the body. It then appends, in order, an info paragraph, the contents and figure tables
 * with placeholder values, a title, nine heading levels, normal, list and caption paragraphs, and
 * a final paragraph carrying the section properties. Placeholder XML comes from a resource bundle,
 * paragraph texts come from TemplateStyleProvider, and style ids come from the document's style
 * inspector.
 */
package com.cydevia.alm.tracker.internal.roundtrip;

import com.cydevia.alm.tracker.roundtrip.IWordRoundTripService;
import com.cydevia.ooxml.html.AnchorNode;
import com.cydevia.ooxml.wml.TOCHelper;
import com.cydevia.ooxml.wml.TOFHelper;
import com.cydevia.ooxml.wml.TemplateStyleProvider;
import com.cydevia.ooxml.wml.WmlDocument;
import com.cydevia.platform.i18n.Localization;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.xml.bind.JAXBException;

import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.wml.Body;
import org.docx4j.wml.Document;
import org.docx4j.wml.FldChar;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.PPrBase;
import org.docx4j.wml.R;
import org.docx4j.wml.STFldCharType;
import org.docx4j.wml.SdtBlock;
import org.docx4j.wml.SectPr;
import org.docx4j.wml.Text;
import org.jetbrains.annotations.NotNull;

public class TemplateCreator {

    /**
     * Bundle keys for the XML snippets: a full TOC block with a TOC_INSTRUCTION placeholder, and
     * the runs shown as the values of the contents and figure tables.
     */
    private static final String PROP_TOC_DEFAULT = "toc.default";
    private static final String PROP_TOC_DEFAULT_VALUE = "toc.default.value";
    private static final String PROP_TOF_DEFAULT_VALUE = "tof.default.value";
    private static final String VAR_TOC_INSTRUCTION = "TOC_INSTRUCTION";

    private ObjectFactory factory = new ObjectFactory();
    /**
     * Loaded when each instance is created; a missing key later makes getString throw
     * MissingResourceException.
     */
    private ResourceBundle properties = ResourceBundle.getBundle("com.cydevia.alm.tracker.internal.roundtrip.template");

    public IWordRoundTripService.IRoundTripTemplate createTemplateFromDocument(InputStream content) {
        try {
            WmlDocument wmlDocument = WmlDocument.fromInputStream(content);
            TOCHelper tocHelper = new TOCHelper(null, wmlDocument);
            SdtBlock tocBlock = tocHelper.getTOCBlock();
            if (tocBlock != null) {
                // The block is deep-copied before the body is cleared, so the block re-added later
                // is detached from the original tree.
                tocBlock = (SdtBlock) XmlUtils.deepCopy(tocBlock);
            }
            // Kept separately for the case where no TOC block was found, in which
            // addTableOfContents builds a block from the bundle template.
            String tocInstruction = tocHelper.getTOCInstruction();
            TOFHelper tofHelper = new TOFHelper(null, wmlDocument);
            // Captured before the body is cleared below; the figure-table paragraphs are re-added
            // later.
            Map<String, TOFHelper.TofData> clonedTofs = tofHelper.getClonedTofData();
            MainDocumentPart mainDocPart = wmlDocument.getMainDocumentPart();
            Document document = mainDocPart.getJaxbElement();
            Body body = document.getBody();
            // A document without a body gets an empty one, so the template can still be built.
            if (body == null) {
                body = factory.createBody();
                document.setBody(body);
            }
            // Taken from the first paragraph that carries section properties, or null if there is
            // none; the last appended paragraph reuses it.
            SectPr sectPr = getFirstSectionProperties(body);
            // Everything after this point rebuilds the body, and the order of the appends below is
            // the order of the template's content.
            body.getEGBlockLevelElts().clear();
            addInfo(body);
            addTableOfContents(tocBlock, tocInstruction, body, wmlDocument);
            addTablesOfFigures(clonedTofs, body, wmlDocument);
            addTitleTemplate(body, wmlDocument);
            addHeadingTemplates(body, wmlDocument);
            addNormalParagraphTemplate(body, wmlDocument);
            addListParagraphTemplate(body, wmlDocument);
            addCaptionParagraphTemplate(body, wmlDocument);
            addSectionPropertiesParagraph(sectPr, body);
            return new RoundTripTemplate(wmlDocument.getContent());

        } catch (Exception e) {
            // Any failure, including parse and JAXB errors, is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    private SectPr getFirstSectionProperties(final Body body) {
        for (Object block : body.getEGBlockLevelElts()) {
            if (block instanceof P) {
                PPr pPr = ((P) block).getPPr();
                if (pPr != null) {
                    SectPr sectPr = pPr.getSectPr();
                    if (sectPr != null) {
                        return sectPr;
                    }
                }
            }
        }
        return null;
    }

    private void addInfo(final Body body) {
        // A localized notice is placed first, with no paragraph style.
        String text = Localization.getString("dialog.import.cydeviaRoundTripToWordTemplate");
        body.getEGBlockLevelElts().add(createParagraph(text, null, factory));
    }

    private void addTableOfContents(SdtBlock tocBlock, final String tocInstruction, final Body body, final WmlDocument wmlDocument) {
        // An existing TOC keeps its field and only has its shown value replaced by the bundle run.
        // With only an instruction, a fresh block is parsed from the bundle template after the
        // placeholder is replaced by that instruction. With neither, no TOC is added.
        if (tocBlock != null) {
            String tocValueTemplate = properties.getString(PROP_TOC_DEFAULT_VALUE);
            R run = (R) unmarshallString(tocValueTemplate, R.class);
            new TOCHelper(tocBlock, wmlDocument).replaceTOCValue(Collections.singleton(run));
        } else if (tocInstruction != null) {
            String tocTemplate = properties.getString(PROP_TOC_DEFAULT);
            tocTemplate = tocTemplate.replace(VAR_TOC_INSTRUCTION, tocInstruction);
            tocBlock = (SdtBlock) unmarshallString(tocTemplate, SdtBlock.class);
        }
        if (tocBlock != null) {
            body.getEGBlockLevelElts().add(tocBlock);
        }
    }

    private void addTablesOfFigures(@NotNull final Map<String, TOFHelper.TofData> clonedTofs,
                                    @NotNull final Body body, @NotNull final WmlDocument wmlDocument) {
        // With no figure tables, the bundle key is never read.
        if (clonedTofs.isEmpty()) {
            return;
        }
        String tocValueTemplate = properties.getString(PROP_TOF_DEFAULT_VALUE);
        R run = (R) unmarshallString(tocValueTemplate, R.class);
        for (TOFHelper.TofData tof : clonedTofs.values()) {
            TOFHelper tofHelper = new TOFHelper(tof.paragraph, wmlDocument);
            // Each table receives its own deep copy of the run, so no run object is shared between
            // tables.
            tofHelper.replaceTofValue(tof, (R) XmlUtils.deepCopy(run));
            // Tables built as complex fields get a closing END field character appended to their
            // paragraph; simple fields need none.
            if (!tof.isFieldSimple) {
                tof.paragraph.getParagraphContent().add(createEndOfComplexField());
            }
            body.getEGBlockLevelElts().add(tof.paragraph);
        }
    }

    @NotNull
    private R createEndOfComplexField() {
        FldChar fldChar = factory.createFldChar();
        R run = factory.createR();
        run.getRunContent().add(AnchorNode.getWrappedFldChar(fldChar));
        fldChar.setFldCharType(STFldCharType.END);
        return run;
    }

    /**
     * Parses an XML snippet into the given docx4j class using the shared JAXB context; a parse
     * error becomes an unchecked exception.
     */
    private Object unmarshallString(final String tocTemplate, final Class<?> clazz) {
        try {
            return XmlUtils.unmarshalString(tocTemplate, Context.jc, clazz);
        } catch (JAXBException e) {
            throw new RuntimeException(e);
        }
    }

    private void addTitleTemplate(final Body body, final WmlDocument wmlDocument) {
        String text = TemplateStyleProvider.getTitleParagraphText();
        String styleId = wmlDocument.getStyleInspector().getTitleParagraphStyleId();
        body.getEGBlockLevelElts().add(createParagraph(text, styleId, factory));
    }

    private void addCaptionParagraphTemplate(@NotNull final Body body, @NotNull final WmlDocument wmlDocument) {
        String text = TemplateStyleProvider.getCaptionParagraphText();
        String styleId = wmlDocument.getStyleInspector().getCaptionParagraphStyleId();
        body.getEGBlockLevelElts().add(createParagraph(text, styleId, factory));
    }

    private void addHeadingTemplates(final Body body, final WmlDocument wmlDocument) {
        List<String> headingStyleIds = new ArrayList<>();
        // Levels 1 to 9 each add one sample paragraph and record its style id; default numbering
        // is then applied to all the collected ids at once.
        for (int level = 1; level <= 9; level++) {
            addHeadingTemplate(headingStyleIds, level, body, wmlDocument, factory);
        }
        TemplateStyleProvider.addDefaultNumberingToHeadings(wmlDocument, headingStyleIds);
    }

    private void addHeadingTemplate(final List<String> headingStyleIds, final int level, final Body body,
                                    final WmlDocument wmlDocument, final ObjectFactory factory) {
        String text = TemplateStyleProvider.getHeadingParagraphText(level);
        String styleId = wmlDocument.getStyleInspector().getHeadingStyleId(level);
        headingStyleIds.add(styleId);
        body.getEGBlockLevelElts().add(createParagraph(text, styleId, factory));
    }

    private void addListParagraphTemplate(final Body body, final WmlDocument wmlDocument) {
        String text = TemplateStyleProvider.getListParagraphText();
        String styleId = wmlDocument.getStyleInspector().getListParagraphStyleId();
        body.getEGBlockLevelElts().add(createParagraph(text, styleId, factory));
    }

    private void addNormalParagraphTemplate(final Body body, final WmlDocument wmlDocument) {
        String text = TemplateStyleProvider.getNormalParagraphText();
        String styleId = wmlDocument.getStyleInspector().getNormalParagraphStyleId();
        body.getEGBlockLevelElts().add(createParagraph(text, styleId, factory));
    }

    /**
     * Builds a paragraph holding a single run of plain text; a null style id leaves out paragraph
     * properties, so the document's default paragraph style applies.
     */
    private P createParagraph(final String stringValue, final String styleId, final ObjectFactory factory) {
        Text text = factory.createText();
        text.setValue(stringValue);

        R run = factory.createR();
        run.getRunContent().add(text);

        P p = factory.createP();
        p.getParagraphContent().add(run);

        if (styleId != null) {
            PPrBase.PStyle pStyle = factory.createPPrBasePStyle();
            pStyle.setVal(styleId);

            PPr pPr = factory.createPPr();
            pPr.setPStyle(pStyle);
            p.setPPr(pPr);
        }

        return p;
    }

    private void addSectionPropertiesParagraph(final SectPr sectPrTemplate, final Body body) {
        PPr pPr = factory.createPPr();
        // When no section properties were found, sectPrTemplate is null and this paragraph carries
        // properties without a section definition.
        pPr.setSectPr(sectPrTemplate);
        P p = factory.createP();
        p.setPPr(pPr);
        body.getEGBlockLevelElts().add(p);
    }
}
