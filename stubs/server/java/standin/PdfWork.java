// Part of the stand-in server (see StandInServer): what the signing server does to the PDF, with
// PDFBox: page sizes and images, the form and signature fields it holds, filling forms, stamping
// signature images and text, attaching files, appending documents and flattening.
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.apache.pdfbox.pdmodel.font.FontMapping;
import org.apache.pdfbox.pdmodel.font.FontMappers;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDChoice;
import org.apache.pdfbox.pdmodel.interactive.form.PDComboBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDListBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

final class PdfWork
{
    private PdfWork()
    {
    }

    /** A field of the document, or (for radio buttons and signature fields) one widget of it. */
    static final class Field
    {
        String kind;
        String name;
        /** The radio button's on value, or null. */
        String onValue;
        int page;
        PDRectangle rect;
        PDField field;
    }

    static PDDocument load(byte[] pdf) throws IOException
    {
        return Loader.loadPDF(pdf);
    }

    static byte[] save(PDDocument document) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        document.save(out);
        return out.toByteArray();
    }

    /** Whether the document opens without a password. */
    static boolean needsPassword(byte[] pdf) throws IOException
    {
        try (PDDocument document = Loader.loadPDF(pdf))
        {
            return false;
        }
        catch (org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException e)
        {
            return true;
        }
    }

    /** The document opened with the password and saved without its security. */
    static byte[] decrypt(byte[] pdf, String password) throws IOException
    {
        try (PDDocument document = Loader.loadPDF(pdf, password))
        {
            document.setAllSecurityToBeRemoved(true);
            return save(document);
        }
    }

    /** Width and height in points of each page. */
    static List<float[]> pageSizes(byte[] pdf) throws IOException
    {
        List<float[]> sizes = new ArrayList<float[]>();
        try (PDDocument document = load(pdf))
        {
            for (PDPage page : document.getPages())
            {
                PDRectangle box = page.getMediaBox();
                sizes.add(new float[] {box.getWidth(), box.getHeight()});
            }
        }
        return sizes;
    }

    static byte[] renderPng(byte[] pdf, int pageIndex, float dpi, Color background) throws IOException
    {
        try (PDDocument document = load(pdf))
        {
            BufferedImage page = new PDFRenderer(document).renderImageWithDPI(pageIndex, dpi, ImageType.ARGB);
            BufferedImage image = new BufferedImage(page.getWidth(), page.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(background);
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            g.drawImage(page, 0, 0, null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        }
    }

    /** The form fields (radio buttons one per widget) and the signature field widgets, in field order. */
    static List<Field> fields(PDDocument document)
    {
        List<Field> fields = new ArrayList<Field>();
        PDAcroForm form = document.getDocumentCatalog().getAcroForm();
        if (form == null)
        {
            return fields;
        }
        for (PDField field : form.getFieldTree())
        {
            String kind = field instanceof PDTextField ? "textBox" : field instanceof PDCheckBox ? "checkBox"
                : field instanceof PDRadioButton ? "radioButton" : field instanceof PDComboBox ? "comboBox"
                : field instanceof PDListBox ? "listBox" : field instanceof PDSignatureField ? "signature" : null;
            List<PDAnnotationWidget> widgets = field.getWidgets();
            if (kind == null || widgets.isEmpty())
            {
                continue;
            }
            List<String> exportValues = field instanceof PDButton ? ((PDButton) field).getExportValues() : Collections.<String>emptyList();
            for (int i = 0; i < widgets.size(); i++)
            {
                PDAnnotationWidget widget = widgets.get(i);
                Field entry = new Field();
                entry.kind = kind;
                entry.name = field.getFullyQualifiedName();
                entry.field = field;
                entry.rect = widget.getRectangle();
                entry.page = pageOf(document, widget);
                if (field instanceof PDRadioButton)
                {
                    entry.onValue = i < exportValues.size() ? exportValues.get(i) : onValue(widget);
                }
                else if (field instanceof PDCheckBox)
                {
                    // read while the document is open: isChecked needs the on state later
                    ((PDCheckBox) field).getOnValue();
                }
                if (entry.page > 0 && entry.rect != null)
                {
                    fields.add(entry);
                }
                if (!(field instanceof PDRadioButton) && !(field instanceof PDSignatureField))
                {
                    break;
                }
            }
        }
        return fields;
    }

    private static String onValue(PDAnnotationWidget widget)
    {
        if (widget.getAppearance() != null && widget.getAppearance().getNormalAppearance().isSubDictionary())
        {
            for (COSName name : widget.getAppearance().getNormalAppearance().getSubDictionary().keySet())
            {
                if (!name.equals(COSName.Off))
                {
                    return name.getName();
                }
            }
        }
        return null;
    }

    /** The 1-based page of the widget, or 0. */
    private static int pageOf(PDDocument document, PDAnnotationWidget widget)
    {
        int index = 1;
        for (PDPage page : document.getPages())
        {
            if (widget.getPage() != null && widget.getPage().getCOSObject() == page.getCOSObject())
            {
                return index;
            }
            try
            {
                for (PDAnnotation annotation : page.getAnnotations())
                {
                    if (annotation.getCOSObject() == widget.getCOSObject())
                    {
                        return index;
                    }
                }
            }
            catch (IOException e)
            {
                // a page with unreadable annotations holds none of ours
            }
            index++;
        }
        return 0;
    }

    /**
     * Sets field values: text, combo box and radio button fields take a string, check boxes
     * "1"/"0", list boxes a list of option values.
     */
    static void setValue(PDField field, Object value) throws IOException
    {
        PDAcroForm form = field.getAcroForm();
        try
        {
            apply(field, value);
        }
        catch (IOException | IllegalArgumentException e)
        {
            if (e instanceof IllegalArgumentException || form.getNeedAppearances())
            {
                throw e;
            }
            // no font for an appearance stream: leave drawing the value to the viewer
            form.setNeedAppearances(true);
            apply(field, value);
        }
    }

    @SuppressWarnings("unchecked")
    private static void apply(PDField field, Object value) throws IOException
    {
        if (field instanceof PDCheckBox)
        {
            if ("1".equals(value))
            {
                ((PDCheckBox) field).check();
            }
            else
            {
                ((PDCheckBox) field).unCheck();
            }
        }
        else if (field instanceof PDListBox && !((PDChoice) field).isMultiSelect() && ((List<String>) value).size() == 1)
        {
            // a list box of one choice takes its value as a string
            field.setValue(((List<String>) value).get(0));
        }
        else if (field instanceof PDListBox)
        {
            ((PDChoice) field).setValue((List<String>) value);
        }
        else
        {
            field.setValue((String) value);
        }
    }

    /** Draws the image into the rectangle (points, lower left origin), keeping its proportions. */
    static void stampImage(PDDocument document, int page, float x, float y, float width, float height, byte[] image) throws IOException
    {
        BufferedImage picture = ImageIO.read(new ByteArrayInputStream(image));
        if (picture == null)
        {
            throw new IOException("The signature image does not decode");
        }
        float scale = Math.min(width / picture.getWidth(), height / picture.getHeight());
        float w = picture.getWidth() * scale;
        float h = picture.getHeight() * scale;
        try (PDPageContentStream content = new PDPageContentStream(document, document.getPage(page - 1), PDPageContentStream.AppendMode.APPEND, true, true))
        {
            content.drawImage(LosslessFactory.createFromImage(document, picture), x + (width - w) / 2, y + (height - h) / 2, w, h);
        }
    }

    /** Writes the text lines from the top of the box down (points, lower left origin). */
    static void stampText(PDDocument document, int page, float x, float y, float height, String text, String fontName, boolean bold,
        boolean italic, float size, Color color) throws IOException
    {
        String family = fontName == null ? "" : fontName.toLowerCase();
        Standard14Fonts.FontName[] faces = family.contains("mono") || family.contains("courier")
            ? new Standard14Fonts.FontName[] {Standard14Fonts.FontName.COURIER, Standard14Fonts.FontName.COURIER_BOLD,
                Standard14Fonts.FontName.COURIER_OBLIQUE, Standard14Fonts.FontName.COURIER_BOLD_OBLIQUE}
            : family.contains("serif") && !family.contains("sans")
            ? new Standard14Fonts.FontName[] {Standard14Fonts.FontName.TIMES_ROMAN, Standard14Fonts.FontName.TIMES_BOLD,
                Standard14Fonts.FontName.TIMES_ITALIC, Standard14Fonts.FontName.TIMES_BOLD_ITALIC}
            : new Standard14Fonts.FontName[] {Standard14Fonts.FontName.HELVETICA, Standard14Fonts.FontName.HELVETICA_BOLD,
                Standard14Fonts.FontName.HELVETICA_OBLIQUE, Standard14Fonts.FontName.HELVETICA_BOLD_OBLIQUE};
        PDFont font = new PDType1Font(faces[(bold ? 1 : 0) + (italic ? 2 : 0)]);
        // the machine's TrueType font for that face writes far more characters than the standard one
        FontMapping<TrueTypeFont> system = FontMappers.instance().getTrueTypeFont(font.getName(), null);
        if (system != null && system.getFont() != null)
        {
            font = PDType0Font.load(document, system.getFont(), true);
        }
        try (PDPageContentStream content = new PDPageContentStream(document, document.getPage(page - 1), PDPageContentStream.AppendMode.APPEND, true, true))
        {
            content.setNonStrokingColor(color);
            float baseline = y + height - size;
            for (String line : text.split("\r?\n"))
            {
                StringBuilder shown = new StringBuilder();
                for (char c : line.toCharArray())
                {
                    try
                    {
                        font.encode(String.valueOf(c));
                        shown.append(c);
                    }
                    catch (IllegalArgumentException | IOException e)
                    {
                        // a font without a glyph for it
                        shown.append('?');
                    }
                }
                content.beginText();
                content.setFont(font, size);
                content.newLineAtOffset(x, baseline);
                content.showText(shown.toString());
                content.endText();
                baseline -= size * 1.2f;
            }
        }
    }

    static void attach(PDDocument document, String name, byte[] content) throws IOException
    {
        PDEmbeddedFile embedded = new PDEmbeddedFile(document, new ByteArrayInputStream(content));
        embedded.setSize(content.length);
        PDComplexFileSpecification specification = new PDComplexFileSpecification();
        specification.setFile(name);
        specification.setFileUnicode(name);
        specification.setEmbeddedFile(embedded);
        specification.setEmbeddedFileUnicode(embedded);
        PDDocumentNameDictionary names = document.getDocumentCatalog().getNames();
        if (names == null)
        {
            names = new PDDocumentNameDictionary(document.getDocumentCatalog());
            document.getDocumentCatalog().setNames(names);
        }
        PDEmbeddedFilesNameTreeNode tree = names.getEmbeddedFiles();
        Map<String, PDComplexFileSpecification> files = new HashMap<String, PDComplexFileSpecification>();
        if (tree == null)
        {
            tree = new PDEmbeddedFilesNameTreeNode();
        }
        else if (tree.getNames() != null)
        {
            files.putAll(tree.getNames());
        }
        files.put(name, specification);
        tree.setNames(files);
        names.setEmbeddedFiles(tree);
    }

    /** The document with the other's pages after its own. */
    static byte[] append(byte[] pdf, byte[] other) throws IOException
    {
        try (PDDocument document = load(pdf); PDDocument appended = load(other))
        {
            new PDFMergerUtility().appendDocument(document, appended);
            return save(document);
        }
    }

    /** The document with its form fields burnt into the pages. */
    static byte[] flatten(byte[] pdf) throws IOException
    {
        try (PDDocument document = load(pdf))
        {
            PDAcroForm form = document.getDocumentCatalog().getAcroForm();
            if (form != null)
            {
                try
                {
                    form.refreshAppearances();
                }
                catch (IOException | RuntimeException e)
                {
                    // fields without a usable font keep the appearance they have
                }
                form.flatten();
            }
            return save(document);
        }
    }
}
