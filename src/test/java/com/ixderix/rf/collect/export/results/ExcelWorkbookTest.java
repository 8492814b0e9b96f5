/*
 * Exports two issues to XLSX through the export column handlers, then unzips the output and reads
 * the sheet XML back to check cell text, style indexes, a coloured rich-text cell and the issue
 * hyperlink. ExportColumnsHelper turns seven field ids into handlers and a coloured-labels smart
 * handler is appended, so the handler list order fixes the sheet columns A to H. The smart handler
 * must get its matching issue ids before any row is collected. The workbook and sheet must both be
 * closed before the output bytes are read, which the try-with-resources block ensures. Helpers
 * build the Soy renderer, the smart column and its clauses, and index the parsed cells by
 * reference.
 */
package com.ixderix.rf.collect.export.results;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.util.AggregateTimeTrackingCalculatorFactory;
import com.atlassian.jira.project.version.Version;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.TerminalClauseImpl;
import com.atlassian.query.operand.SingleValueOperand;
import com.atlassian.query.operator.Operator;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.google.template.soy.SoyFileSet;
import com.google.template.soy.jbcsrc.api.SoySauce;
import com.ixderix.rf.collect.export.results.columns.ColoredLabelsSmartColumnHandler;
import com.ixderix.rf.config.filters.impl.SyntheticRichViewColumn;
import com.ixderix.rf.config.filters.quick.SmartFilter;
import com.ixderix.rf.config.filters.quick.SmartFilterClause;
import com.ixderix.rf.config.filters.view.RichViewColumn;
import com.ixderix.rf.config.filters.view.RichViewColumnDef;
import com.ixderix.rf.query.QuickFilterClause;
import com.ixderix.rf.query.split.IssueClause;
import com.ixderix.rf.util.i18n.Msg;
import com.ixderix.rf.util.rest.RequestCtx;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import standin.jira.Auth;
import standin.jira.DateTimes;
import standin.jira.I18n;
import standin.jira.TimeTracking;

/**
 * The XLSX export of two issues: cell styles per column type, escaped text, joined values, coloured smart labels
 * and the issue link (the cell values of each type: GadgetTableResourceTest.exportsXlsx).
 */
class ExcelWorkbookTest {

    @Test
    void exportStylesJoinsColoursAndLinksTheCells() throws Exception {
        I18n i18n = new I18n(Locale.ENGLISH);
        // English locale and the system zone; the date cells are checked only for their style
        // index, never their text, so the zone cannot change the outcome.
        RequestCtx ctx = new RequestCtx(Instant.now(), new Auth(i18n, Locale.ENGLISH),
                new DateTimes(ZoneId.systemDefault(), Locale.ENGLISH), URI.create("http://jira"));
        // Three collaborators are passed as null; the test only asks this helper for field-column
        // handlers.
        ExportColumnsHelper helper = new ExportColumnsHelper(null, null,
                new TimeTracking(BigDecimal.valueOf(8), BigDecimal.valueOf(5)),
                new AggregateTimeTrackingCalculatorFactory(), null);

        List<ExportColumnHandler> handlers = new ArrayList<>();
        // The id order sets the column letters: issuekey A, summary B, created C, duedate D, votes
        // E, timespent F, fixVersions G, and the smart handler added after the loop is H. The
        // first collected issue lands in row 2 and the second in row 3, as the assertions read
        // them.
        for (String id : List.of("issuekey", "summary", "created", "duedate", "votes", "timespent", "fixVersions")) {
            // The same id string fills all three name arguments, and the value function answers
            // null for every issue.
            NavigableField field = new NavigableField(id, id, id, issue -> null);
            handlers.add(helper.forFieldColumn(new SyntheticRichViewColumn.SyntheticFieldColumn(field, Optional.empty()), ctx));
        }
        // This clause is never run as a search: the matching ids are handed to the handler
        // directly below.
        Clause urgentJql = new TerminalClauseImpl("priority", Operator.EQUALS, new SingleValueOperand("Highest"));
        // Two labels: Urgent, red and bound to the priority clause, and All, with no colour and no
        // clause. The expected cells show a label without a clause applying to every issue and
        // Urgent only to matching ones.
        ColoredLabelsSmartColumnHandler smart = new ColoredLabelsSmartColumnHandler(smartColumn(),
                List.of(smartClause("Urgent", "#f00", Optional.of(urgentJql)), smartClause("All", null, Optional.empty())));
        handlers.add(smart);
        // The key wraps the same Clause instance the Urgent label holds, and only issue id 1
        // matches: the first row gets "Urgent, All" and the second only "All". This must precede
        // collectIssueRow.
        smart.setMatchingIssueIds(Map.of(new IssueClause(urgentJql), Set.of(1L)));

        // The summary holds <, > and &, so reading it back unchanged from the parsed XML shows the
        // writer escaped it.
        Issue first = issue(1L, "K-1", "Fix <login> & logout");
        first.created = Timestamp.valueOf("2024-01-31 12:00:00");
        first.dueDate = Timestamp.valueOf("2024-02-15 00:00:00");
        first.votes = 3L;
        first.timeSpent = 5400L;
        // Two fix versions, expected joined with a comma and a space as "1.0, 2.0" in G2.
        first.fixVersions.add(new Version(1L, "1.0", null, 1L, 1, false, false, null));
        first.fixVersions.add(new Version(2L, "2.0", null, 1L, 2, false, false, null));
        // The second issue sets only id, key and summary; of its row only the smart label cell H3
        // is checked.
        Issue second = issue(2L, "K-2", "Second");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Resources close in reverse order, the sheet first and then the workbook, and out is read
        // only after both have closed.
        try (ExcelWorkbook workbook = new ExcelWorkbook(out, Map.of(), soyRenderer(), null,
                new FieldLayoutManager(), "http://jira");
             ResultsSheet sheet = workbook.newFilterResultsSheet("Results", handlers, ctx)) {
            sheet.collectIssueRow(first);
            sheet.collectIssueRow(second);
        }

        // Entries are keyed by their path inside the archive, so the sheet and its relationship
        // part are looked up by name.
        Map<String, Document> parts = unzipAndParse(out.toByteArray());
        Map<String, Element> cells = cells(parts.get("xl/worksheets/sheet1.xml"));
        assertEquals("Fix <login> & logout", cells.get("B2").getTextContent());
        // Each cell's s attribute must equal the index of the expected ColumnStyle, and the cell
        // reference is the failure message.
        Map.of("C2", ColumnStyle.DATE_TIME, "D2", ColumnStyle.DATE, "E2", ColumnStyle.INTEGER, "F2", ColumnStyle.DURATION)
                .forEach((cell, style) -> assertEquals(Integer.toString(style.index), cells.get(cell).getAttribute("s"), cell));
        assertEquals("1.0, 2.0", cells.get("G2").getTextContent());
        assertEquals("Urgent, All", cells.get("H2").getTextContent());
        // The CSS colour #f00 must reach the first colour element of the cell's rich text as the
        // ARGB value FFFF0000.
        assertEquals("FFFF0000", ((Element) cells.get("H2").getElementsByTagName("color").item(0)).getAttribute("rgb"));
        assertEquals("All", cells.get("H3").getTextContent());

        // Only the first Relationship is checked: its target is the base URL given to the workbook
        // plus /browse/ plus the first issue's key.
        Element link = (Element) parts.get("xl/worksheets/_rels/sheet1.xml.rels").getElementsByTagName("Relationship").item(0);
        assertEquals("http://jira/browse/K-1", link.getAttribute("Target"));
    }

    private static Issue issue(long id, String key, String summary) {
        Issue issue = new Issue();
        issue.id = id;
        issue.key = key;
        issue.summary = summary;
        return issue;
    }

    /**
     * Compiles excel.soy from the test classpath and adapts it to SoyTemplateRenderer, ignoring
     * the module key; renderText().get() waits for the rendered text.
     */
    private static SoyTemplateRenderer soyRenderer() {
        SoySauce soy = SoyFileSet.builder()
                .add(ExcelWorkbookTest.class.getResource("/templates/excel.soy"), "excel.soy")
                .build().compileTemplates();
        return (moduleKey, templateName, data) -> soy.renderTemplate(templateName).setData(data).renderText().get();
    }

    private static RichViewColumn.RichViewSmartColumn smartColumn() {
        // getSmartFilter throws, so the test fails if the export path ever calls it; the header
        // option "name" and the column name Tags are the only other data given.
        return new RichViewColumn.RichViewSmartColumn() {
            @Override public RichViewColumnDef.Type getColumnType() { return RichViewColumnDef.Type.SMART_FILTER; }
            @Override public Map<String, Object> getOptions() { return Map.of("header", "name"); }
            @Override public Optional<RichViewColumnDef.SmartColumnDef> optDefinition() { return Optional.empty(); }
            @Override public SmartFilter getSmartFilter() { throw new UnsupportedOperationException(); }
            @Override public Msg getColumnName() { return Msg.exact("Tags"); }
        };
    }

    private static SmartFilterClause smartClause(String label, String cssColor, Optional<Clause> jql) {
        // Every clause reports id 1, sequence 1 and empty JQL text, so only the label, colour and
        // parsed clause set clauses apart; getSplitClause throws if called.
        return new SmartFilterClause() {
            @Override public Integer getId() { return 1; }
            @Override public Integer getSequence() { return 1; }
            @Override public String getCssColor() { return cssColor; }
            @Override public String getLabel() { return label; }
            @Override public String getJql() { return ""; }
            @Override public Optional<Clause> optJqlClause() { return jql; }
            @Override public QuickFilterClause getSplitClause() { throw new UnsupportedOperationException(); }
        };
    }

    private static Map<String, Document> unzipAndParse(byte[] xlsx) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for getElementsByTagNameNS with the "*" wildcard to match
        // the spreadsheet c elements.
        factory.setNamespaceAware(true);
        Map<String, Document> parts = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(xlsx))) {
            // Every entry is parsed as XML, so the archive must hold only XML parts; readAllBytes
            // stops at the end of the current entry.
            for (ZipEntry entry; null != (entry = zip.getNextEntry()); ) {
                parts.put(entry.getName(), factory.newDocumentBuilder().parse(new ByteArrayInputStream(zip.readAllBytes())));
            }
        }
        return parts;
    }

    private static Map<String, Element> cells(Document sheet) {
        Map<String, Element> cells = new HashMap<>();
        // Matches elements with local name c in any namespace; each is keyed by its r reference
        // such as B2, and a repeated reference keeps the last element.
        NodeList list = sheet.getElementsByTagNameNS("*", "c");
        for (int i = 0; i < list.getLength(); ++i) {
            Element cell = (Element) list.item(i);
            cells.put(cell.getAttribute("r"), cell);
        }
        return cells;
    }
}
