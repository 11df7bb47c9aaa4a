/*
 * JUnit tests of OECDBridge in both directions. record() builds fixed-width SMF records, stf()
 * turns them into an STF file with smfToSTFInChuncks, and the tests then validate, convert back or
 * compare. Files go in a TemporaryFolder that the rule empties after each test. assertFails checks
 * the type carried by the BridgeException.
 */
package be.belrarex.minfin.sdetocde.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import be.belrarex.minfin.sdetocde.bridge.validation.BridgeSchemaValidationErrorHandler;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OECDBridgeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit 4 builds a fresh test instance for each test method, so the halt set in
     * haltedTransformationIsInterrupted does not reach other tests.
     */
    private OECDBridge bridge = new OECDBridge();

    /**
     * Pads on the right with spaces, so field("BE", 5) gives "BE   ". A longer value is kept whole
     * and would make the record longer.
     */
    private static String field(String value, int width) {
        StringBuilder b = new StringBuilder(value);
        while (b.length() < width) b.append(' ');
        return b.toString();
    }

    /** An SMF record of 2760 characters, laid out as the stylesheets read it. */
    private static String record(String id, String payerName, String beneficiaryCountry) {
        // The widths add up to 20+10+20+100+2+20+100+200+2+3+3+15+15+2250 = 2760. The payer
        // country is the fifth field and the beneficiary country the ninth.
        return field(id, 20) + field("2011-12-31", 10) + field("TIN-1", 20) + field(payerName, 100)
                + field("BE", 2) + field("", 20) + field("Jan Peeters", 100) + field("Rue de la Loi 16, Brussels", 200)
                + field(beneficiaryCountry, 2) + field("12", 3) + field("EUR", 3) + field("150000", 15)
                + field("45000", 15) + field("", 2250);
    }

    private static final String RECORD_1 = record("REC-1", "Acme", "FR");
    /**
     * The ampersand checks that the payer name is escaped in the STF.
     */
    private static final String RECORD_2 = record("REC-2", "Other & Sons", "NL");

    private File file(String content) throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static TransformationParameterVO parameters() {
        TransformationParameterVO vo = new TransformationParameterVO();
        vo.setSendingCountry("BE");
        vo.setReceivingCountry("FR");
        vo.setWarning("Confidential");
        vo.setContact("helpdesk");
        vo.setMessageRefId("MSG-1");
        vo.setTaxYearList("2011-12-31 2012-12-31");
        vo.setSmftoStfEncoding("UTF-8");
        vo.setStfToSmfEncoding("UTF-8");
        return vo;
    }

    /**
     * The output name is fixed, so a second call in the same test overwrites the first file. Each
     * record gets a trailing newline.
     */
    private File stf(String... records) throws Exception {
        File stf = new File(tmp.getRoot(), "out.stf");
        bridge.smfToSTFInChuncks(file(String.join("\n", records) + "\n").getPath(), stf.getPath(), parameters());
        return stf;
    }

    /**
     * The limit -1 keeps trailing empty strings, so "a<X>b<X>" splits into three parts and counts
     * 2. The part is read as a regex.
     */
    private static int count(String text, String part) {
        return text.split(part, -1).length - 1;
    }

    /**
     * Keeps the text from the first record up to the closing root tag, so comparisons between runs
     * leave out the header.
     */
    private static String records(String stf) {
        return stf.substring(stf.indexOf("<STF_DIRECT>"), stf.indexOf("</STF_OECD>"));
    }

    /**
     * The AssertionError from fail is not a BridgeException, so it passes through the catch.
     */
    private static void assertFails(String type, Op op) throws Exception {
        try {
            op.run();
            fail("expected " + type);
        } catch (BridgeException e) {
            assertEquals(type, e.getType());
        }
    }

    private interface Op {
        void run() throws Exception;
    }

    @Test
    public void smfToStfInChunksMakesValidStf() throws Exception {
        File out = stf(RECORD_1, RECORD_2);
        String stf = read(out);
        assertEquals(2, count(stf, "<STF_DIRECT>"));
        assertTrue(stf.contains("<RecordRefId>REC-2</RecordRefId>"));
        assertTrue(stf.contains("<PayerName>Other &amp; Sons</PayerName>"));
        // The tax years come out in list order, one element each, right before the first record.
        assertTrue(stf.contains("<TaxYear>2011-12-31</TaxYear>\n   <TaxYear>2012-12-31</TaxYear>\n   <STF_DIRECT>"));
        assertFalse(bridge.validateStf(out.getPath()).containsErrors());

        // Dropping the first character leaves a 2759-character record.
        assertFails(BridgeException.SMF_NOT_VALID, () -> stf(RECORD_1, RECORD_2.substring(1)));
    }

    @Test
    public void smfToStfWithFilesLeavesNoIntermediateFile() throws Exception {
        String chunked = read(stf(RECORD_1, RECORD_2));
        File smf = file(RECORD_1 + "\n" + RECORD_2 + "\n");
        File location = tmp.newFolder();
        File stf = tmp.newFile();
        bridge.smfToSTF(smf.getPath(), stf.getPath(), parameters(), location.getPath());
        assertEquals(records(chunked), records(read(stf)));
        // The folder is empty afterwards, so the intermediate file made there has been removed.
        assertEquals(0, location.list().length);

        bridge.smfToSTF(smf.getPath(), stf.getPath(), parameters());
        assertEquals(records(chunked), records(read(stf)));

        assertFails(BridgeException.SMF2XML_FILE_LOCATION_NOT_FOUND, () -> bridge.smfToSTF(smf.getPath(), stf.getPath(),
                parameters(), new File(location, "missing").getPath()));
    }

    @Test
    public void smfToStfWithStreams() throws Exception {
        String chunked = read(stf(RECORD_1, RECORD_2));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // This input has no newline after the last record and still gives the same records.
        bridge.smfToSTF(new FileInputStream(file(RECORD_1 + "\n" + RECORD_2)), out, parameters());
        assertEquals(records(chunked), records(out.toString("UTF-8")));
    }

    @Test
    public void stfToSmfValidatesAndGivesBackTheRecords() throws Exception {
        File stf = stf(RECORD_1, RECORD_2);
        File smf = tmp.newFile();
        bridge.stfToSMF(stf.getPath(), smf.getPath(), parameters());
        // The padded records come back exactly, each followed by a newline.
        assertEquals(RECORD_1 + "\n" + RECORD_2 + "\n", read(smf));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bridge.stfToSMF(new FileInputStream(stf), out, parameters());
        assertEquals(RECORD_1 + "\n" + RECORD_2 + "\n", out.toString("UTF-8"));

        // A lower-case country passes the SMF to STF conversion and is caught only by the schema
        // check in stfToSMF.
        File invalid = stf(RECORD_1, record("REC-2", "Acme", "nl"));
        try {
            bridge.stfToSMF(new FileInputStream(invalid), new ByteArrayOutputStream(), parameters());
            fail("an STF with a lower-case country passes");
        } catch (BridgeException e) {
            assertEquals(BridgeException.STF_NOT_VALID, e.getType());
            assertTrue(e.getParserMessages().get(0).toString().contains("'nl'"));
        }
    }

    @Test
    public void stfToSmfPicksTheStylesheetOfTheStfVersion() throws Exception {
        File stf21 = stf(RECORD_1);
        File stf10 = tmp.newFile();
        bridge.smfToSTFInChuncks(new FileInputStream(file(RECORD_2)), new FileOutputStream(stf10),
                OECDBridge.SMF2STF_STYLESHEET_V12, parameters());
        // The V12 stylesheet writes the v1 namespace, and that output still passes validateStf.
        assertTrue(read(stf10).contains("<STF_OECD xmlns=\"urn:oecd:ties:stf:v1\">"));
        assertFalse(bridge.validateStf(stf10.getPath()).containsErrors());

        // Each row holds an STF file, the stylesheet expected for its version and the record
        // expected back.
        String[][] cases = { { stf21.getPath(), OECDBridge.STF2SMF_STYLESHEET_V13, RECORD_1 },
                { stf10.getPath(), OECDBridge.STF2SMF_STYLESHEET_V12, RECORD_2 } };
        for (String[] c : cases) {
            String stylesheet = bridge.getStylesheetForSTFVersion(c[0], "UTF-8");
            assertEquals(c[1], stylesheet);
            File smf = new File(tmp.getRoot(), "back.smf");
            bridge.stfToSMFWithoutValidation(c[0], smf.getPath(), stylesheet, parameters());
            assertEquals(c[2] + "\n", read(smf));
        }
        File smf = new File(tmp.getRoot(), "back.smf");
        // Null parameters are accepted on this path.
        bridge.stfToSMFWithoutValidation(stf21.getPath(), smf.getPath(), OECDBridge.STF2SMF_STYLESHEET_V13, null);
        assertEquals(RECORD_1 + "\n", read(smf));
    }

    @Test
    public void validateStfListsErrorsWithTheirLines() throws Exception {
        // RECORD_1 is valid, so all the errors come from the second record, with its empty payer
        // name and lower-case country.
        File stf = stf(RECORD_1, record("REC-2", "", "nl"));
        BridgeSchemaValidationErrorHandler erh = bridge.validateStf(stf.getPath());
        List errors = erh.getErrors();
        assertTrue(errors.toString(), errors.size() >= 2);
        assertTrue(errors.get(0).toString(), errors.get(0).toString().matches("Line 2\\d, column \\d+: .*PayerCountry.*"));
        assertTrue(errors.toString().contains("'nl'"));

        assertFails(BridgeException.INPUT_FILE_NOT_FOUND, () -> bridge.validateStf(new File(tmp.getRoot(), "none.stf").getPath()));

        String text = read(stf);
        // The last record of the file is the invalid one, so this slice runs from it to just
        // before the closing root tag.
        String invalid = records(text).substring(records(text).lastIndexOf("<STF_DIRECT>"));
        StringBuilder many = new StringBuilder(text.substring(0, text.indexOf("<STF_DIRECT>")));
        // The earlier check shows this record gives at least two errors, so 6000 copies give at
        // least 12000, past the cap of 10000.
        for (int i = 0; i < 6000; i++) many.append(invalid);
        erh = bridge.validateStf(file(many.append("</STF_OECD>").toString()).getPath());
        assertTrue(erh.isMaxNbrOfErrorsReached());
        // The cap marker is the last entry, so no error is collected after it.
        assertEquals("Maximum of errors reached 10000", erh.getErrors().get(erh.getErrors().size() - 1));
    }

    @Test
    public void validateSmfReportsRecordsOfTheWrongLength() throws Exception {
        File smf = file(RECORD_1 + "\n\n" + RECORD_2.substring(5) + "\n" + RECORD_2 + "\n");
        assertEquals(Arrays.asList("Record 3 has a invalid length, actual length: 2755"),
                bridge.validateSMF(smf.getPath(), "UTF-8"));
    }

    @Test
    public void smf2XmlEscapesSpecialCharacters() throws Exception {
        String line = "a&b<c>d\"e'f";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The line holds all five XML special characters, and reading the result back with a DOM
        // parser shows each one was escaped.
        bridge.smf2Xml(new ByteArrayInputStream(line.getBytes(StandardCharsets.UTF_8)), out, "UTF-8");
        String text = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(out.toByteArray()))
                .getElementsByTagName("Record").item(0).getTextContent();
        assertEquals(line, text);
    }

    @Test
    public void haltedTransformationIsInterrupted() throws Exception {
        // The halt is set before any transformation starts and still stops the next one.
        bridge.haltTransformation();
        assertFails(BridgeException.TRANSFORMATION_INTERRUPTED, () -> stf(RECORD_1));
    }

    @Test
    public void lineParserReadsRecordsWithoutLineBreaks() throws Exception {
        // Without line breaks, the records are still split at 2760 characters, and the end of
        // input gives null.
        SMFLineParser parser = new SMFLineParser(new BufferedReader(new StringReader(RECORD_1 + RECORD_2)));
        assertEquals(RECORD_1, parser.nextLine());
        assertEquals(RECORD_2, parser.nextLine());
        assertEquals(null, parser.nextLine());

        // With at most 1000 characters per read, one record takes three reads.
        parser = new SMFLineParser(chunked(RECORD_1 + RECORD_2));
        assertEquals(RECORD_1, parser.nextLine());
        assertEquals(RECORD_2, parser.nextLine());
        parser = new SMFLineParser(chunked(RECORD_1 + "\n" + RECORD_2 + "\n"));
        assertEquals(RECORD_1, parser.nextLine());
        assertEquals(RECORD_2, parser.nextLine());
    }

    /** A reader that, like a pipe, hands out at most 1000 characters a call. */
    private static BufferedReader chunked(String text) {
        return new BufferedReader(new StringReader(text) {
            public int read(char[] buffer, int offset, int length) throws IOException {
                return super.read(buffer, offset, Math.min(length, 1000));
            }

            public boolean ready() {
                return false;
            }
        });
    }
}
