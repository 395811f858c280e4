// Stand-in for the host OOXML library's provider of round-trip template styles: the sample texts of the template's paragraphs, and outline numbering of the heading styles (a numbering definition added with docx4j).
package com.cydevia.ooxml.wml;

import java.math.BigInteger;
import java.util.List;

import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.openpackaging.parts.WordprocessingML.NumberingDefinitionsPart;
import org.docx4j.openpackaging.parts.WordprocessingML.StyleDefinitionsPart;
import org.docx4j.wml.Lvl;
import org.docx4j.wml.NumFmt;
import org.docx4j.wml.Numbering;
import org.docx4j.wml.NumberFormat;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.PPr;
import org.docx4j.wml.PPrBase;
import org.docx4j.wml.Style;

public final class TemplateStyleProvider {

    private TemplateStyleProvider() {
    }

    public static String getTitleParagraphText() {
        return "Title";
    }

    public static String getHeadingParagraphText(int level) {
        return "Heading " + level;
    }

    public static String getNormalParagraphText() {
        return "Normal paragraph";
    }

    public static String getListParagraphText() {
        return "List paragraph";
    }

    public static String getCaptionParagraphText() {
        return "Caption";
    }

    /**
     * Numbers the heading styles (ids by level, from 1) as an outline 1, 1.1, 1.1.1 …: one
     * numbering definition whose levels belong to the styles. Styles the document lacks, and
     * styles that are numbered already, are left as they are.
     */
    public static void addDefaultNumberingToHeadings(WmlDocument document, List<String> headingStyleIds) {
        try {
            MainDocumentPart main = document.getMainDocumentPart();
            StyleDefinitionsPart stylesPart = main.getStyleDefinitionsPart();
            if (stylesPart == null) {
                return;
            }
            NumberingDefinitionsPart numberingPart = main.getNumberingDefinitionsPart();
            if (numberingPart == null) {
                numberingPart = new NumberingDefinitionsPart();
                main.addTargetPart(numberingPart);
                numberingPart.setJaxbElement(new ObjectFactory().createNumbering());
            }
            Numbering numbering = numberingPart.getJaxbElement();
            ObjectFactory factory = new ObjectFactory();
            BigInteger abstractId = BigInteger.ZERO;
            for (Numbering.AbstractNum a : numbering.getAbstractNum()) {
                abstractId = abstractId.max(a.getAbstractNumId().add(BigInteger.ONE));
            }
            BigInteger numId = BigInteger.ONE;
            for (Numbering.Num n : numbering.getNum()) {
                numId = numId.max(n.getNumId().add(BigInteger.ONE));
            }
            Numbering.AbstractNum abstractNum = factory.createNumberingAbstractNum();
            abstractNum.setAbstractNumId(abstractId);
            StringBuilder text = new StringBuilder();
            boolean used = false;
            for (int level = 0; level < headingStyleIds.size(); level++) {
                text.append(level == 0 ? "" : ".").append('%').append(level + 1);
                Lvl lvl = factory.createLvl();
                lvl.setIlvl(BigInteger.valueOf(level));
                Lvl.Start start = factory.createLvlStart();
                start.setVal(BigInteger.ONE);
                lvl.setStart(start);
                NumFmt fmt = factory.createNumFmt();
                fmt.setVal(NumberFormat.DECIMAL);
                lvl.setNumFmt(fmt);
                Lvl.LvlText lvlText = factory.createLvlLvlText();
                lvlText.setVal(text.toString());
                lvl.setLvlText(lvlText);
                Style style = stylesPart.getStyleById(headingStyleIds.get(level));
                if (style != null && (style.getPPr() == null || style.getPPr().getNumPr() == null)) {
                    Lvl.PStyle pStyle = factory.createLvlPStyle();
                    pStyle.setVal(style.getStyleId());
                    lvl.setPStyle(pStyle);
                    PPr pPr = style.getPPr() != null ? style.getPPr() : factory.createPPr();
                    PPrBase.NumPr numPr = factory.createPPrBaseNumPr();
                    PPrBase.NumPr.NumId id = factory.createPPrBaseNumPrNumId();
                    id.setVal(numId);
                    numPr.setNumId(id);
                    PPrBase.NumPr.Ilvl ilvl = factory.createPPrBaseNumPrIlvl();
                    ilvl.setVal(BigInteger.valueOf(level));
                    numPr.setIlvl(ilvl);
                    pPr.setNumPr(numPr);
                    style.setPPr(pPr);
                    used = true;
                }
                abstractNum.getLvl().add(lvl);
            }
            if (!used) {
                return;
            }
            numbering.getAbstractNum().add(abstractNum);
            Numbering.Num num = factory.createNumberingNum();
            num.setNumId(numId);
            Numbering.Num.AbstractNumId ref = factory.createNumberingNumAbstractNumId();
            ref.setVal(abstractId);
            num.setAbstractNumId(ref);
            numbering.getNum().add(num);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot number the heading styles: " + e.getMessage(), e);
        }
    }
}
