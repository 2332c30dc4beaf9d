/*
 * Extracts plain text from uploaded file bytes, with one enum constant per format. getInstance
 * maps a lower-case file suffix to a constant, and for WORD and EXCEL stores that suffix on the
 * constant itself. WORD reads it back to tell the binary doc format from docx, and the value stays
 * set on that constant until a later getInstance call replaces it. WORD, EXCEL and PDF read
 * through Apache POI or iText and turn any failure into an IscBizException with a localized
 * message. TXT and HTML simply decode the bytes as UTF-8.
 */
package kd.isc.iscb.platform.core.connector.apic.doc;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;

import org.apache.poi.hwpf.extractor.WordExtractor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * description:解析不同格式的文件中的文字
 */
public enum FileTextParser {
    TXT {
        @Override
        public String parse(byte[] fileBytes) {
            // Bytes are always decoded as UTF-8, also for json files routed here. Invalid
            // sequences raise no error and become replacement characters.
            return new String(fileBytes, StandardCharsets.UTF_8);
        }
    },
    WORD {
        @Override
        public String parse(byte[] fileBytes) {
            // FileNotFoundException is caught first to report a missing upload. Every other
            // failure gets the generic parse message. A "doc" file is the older binary format.
            try (ByteArrayInputStream is = new ByteArrayInputStream(fileBytes)) {
                // The suffix comes from getInstance. When it is anything but "doc", including
                // null, the bytes are read as docx.
                if ("doc".equals(getSuffix())) {
                    try (WordExtractor extractor = new WordExtractor(is)) {
                        return extractor.getText();
                    }
                }
                try (XWPFDocument doc = new XWPFDocument(is)) {
                    return innerParse(doc);
                }
            } catch (FileNotFoundException e) {
                String tips= ResManager.loadKDString("需要解析的文件没有上传到服务器，文件不存在。","FileTextParser_0","isc-iscb-platform-core");
                throw new IscBizException(tips, e);
            } catch (Exception e) {
                String tips= ResManager.loadKDString("解析文档出现异常。","FileTextParser_1","isc-iscb-platform-core");
                throw new IscBizException(tips, e);
            }
        }

        // Each run's text is followed by a tab and each paragraph by a newline, so a paragraph
        // with runs "a" and "b" gives "a\tb\t\n".
        private String innerParse(XWPFDocument document) {
            StringBuilder sb = new StringBuilder();
            List<XWPFParagraph> paragraphs = document.getParagraphs();
            for (XWPFParagraph paragraph : paragraphs) {
                List<XWPFRun> runs = paragraph.getRuns();
                for (XWPFRun run : runs) {
                    String text = run.getText(0);
                    sb.append(text).append('\t');
                }
                sb.append('\n');
            }
            return sb.toString();
        }
    },
    EXCEL {
        @Override
        public String parse(byte[] fileBytes) {
            try (ByteArrayInputStream is = new ByteArrayInputStream(fileBytes);
                 Workbook workbook = WorkbookFactory.create(is)) {
                return innerParse(workbook);
            } catch (FileNotFoundException e) {
                String tips= ResManager.loadKDString("需要解析的文件没有上传到服务器，文件不存在。","FileTextParser_0","isc-iscb-platform-core");
                throw new IscBizException(tips, e);
            } catch (Exception e) {
                String tips= ResManager.loadKDString("解析文档出现异常。","FileTextParser_1","isc-iscb-platform-core");
                throw new IscBizException(tips, e);
            }
        }

        private String innerParse(Workbook workbook) {
            StringBuilder sb = new StringBuilder();
            // Sheets are read in workbook order, and their rows are concatenated with no separator
            // between sheets.
            for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                Sheet sheet = workbook.getSheetAt(i);
                collectSheetText(sheet, sb);
            }
            return sb.toString();
        }

        private void collectSheetText(Sheet sheet, StringBuilder sb) {
            // Iterating a sheet yields only rows that exist, so rows never created in between
            // produce no line.
            for (Row row : sheet) {
                collectRowText(row, sb);
                sb.append('\n');
            }
        }

        private void collectRowText(Row row, StringBuilder sb) {
            // cellIterator skips cells that were never created, so column positions can shift. A
            // row with values only in A and C gives "x\tz\t", with no extra tab for B.
            for (Iterator<Cell> cellIterator = row.cellIterator(); cellIterator.hasNext(); ) {
                Cell cell = cellIterator.next();
                switch (cell.getCellType()) {
                    case STRING:
                        sb.append(cell.getStringCellValue()).append('\t');
                        break;
                    case NUMERIC:
                        if (DateUtil.isCellDateFormatted(cell)) {
                            // Date-formatted numbers print through Date.toString. Other numbers
                            // print as a double, e.g. 5 becomes "5.0".
                            sb.append(cell.getDateCellValue()).append('\t');
                        } else {
                            sb.append(cell.getNumericCellValue()).append('\t');
                        }
                        break;
                    case BOOLEAN:
                        sb.append(cell.getBooleanCellValue()).append('\t');
                        break;
                    case FORMULA:
                        // Formula cells contribute the formula text, such as "SUM(A1:A3)", not the
                        // computed value.
                        sb.append(cell.getCellFormula()).append('\t');
                        break;
                    case BLANK:
                        sb.append('\t');
                        break;
                    default:
                        sb.append('\t');
                        break;
                }
            }
        }

    },
    PDF {
        @Override
        public String parse(byte[] fileBytes) {
            try (ByteArrayInputStream is = new ByteArrayInputStream(fileBytes); PdfReader reader = new PdfReader(is)) {
                return innerParse(reader);
            } catch (FileNotFoundException e) {
                String tips= ResManager.loadKDString("需要解析的文件没有上传到服务器，文件不存在。","FileTextParser_0","isc-iscb-platform-core");
                throw new IscBizException(tips, e);
            } catch (Exception e) {
                String tips= ResManager.loadKDString("解析文档出现异常。","FileTextParser_1","isc-iscb-platform-core");
                throw new IscBizException(tips, e);
            }
        }

        private String innerParse(PdfReader reader) throws IOException {
            StringBuilder sb = new StringBuilder();
            PdfTextExtractor pdfTextExtractor = new PdfTextExtractor(reader);
            // iText numbers pages from 1, so the loop runs from 1 to getNumberOfPages inclusive
            // and adds a newline after each page.
            for (int i = 1; i <= reader.getNumberOfPages(); i++) {
                sb.append(pdfTextExtractor.getTextFromPage(i));
                sb.append('\n');
            }
            // All space characters are removed from the collected text, including those between
            // words. Tabs and newlines stay.
            return sb.toString().replaceAll(" ", "");
        }
    },
    HTML {
        @Override
        public String parse(byte[] fileBytes) {
            String htmlString = new String(fileBytes, StandardCharsets.UTF_8);

            // Jsoup's text() returns the visible text with whitespace normalized, so markup and
            // line structure are dropped.
            Document document = Jsoup.parse(htmlString);
            return document.text();
        }
    };

    public abstract String parse(byte[] fileBytes);

    /**
     * Set through getInstance and read by WORD.parse. Since enum constants are singletons, the
     * value is shared by every user of that constant.
     */
    private String suffix;

    public FileTextParser setSuffix(String suffix) {
        this.suffix = suffix;
        return this;
    }

    public String getSuffix() {
        return suffix;
    }

    public static FileTextParser getInstance(String suffix) {
        // Matching is exact and case-sensitive, so "PDF" or null falls through to TXT, as does any
        // unlisted suffix.
        if ("txt".equals(suffix) || "json".equals(suffix)) {
            return TXT;
        } else if ("doc".equals(suffix) || "docx".equals(suffix)) {
            return WORD.setSuffix(suffix);
        } else if ("xls".equals(suffix) || "xlsx".equals(suffix)) {
            return EXCEL.setSuffix(suffix);
        } else if ("pdf".equals(suffix)) {
            return PDF;
        } else if ("html".equals(suffix)) {
            return HTML;
        }
        return TXT;
    }
}
