/*
 * Tests the cap on collected schema errors. BridgeValidationErrorHandler passes SAX errors to a
 * BridgeSchemaValidationErrorHandler and ends the parse with a SAXException once the limit is hit.
 */
package be.belrarex.minfin.sdetocde.bridge.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class BridgeValidationErrorHandlerTest {

    @Test
    public void parseEndsOnceTheMaximumOfErrorsIsReached() throws SAXException {
        BridgeSchemaValidationErrorHandler erh = new BridgeSchemaValidationErrorHandler();
        BridgeValidationErrorHandler handler = new BridgeValidationErrorHandler(erh);
        SAXParseException error = new SAXParseException("cvc-pattern-valid", null, null, 7, 12);
        // Starting at 1 records 9999 errors, one below the cap.
        for (int i = 1; i < erh.getMaxNbrOfErrors(); i++) {
            handler.error(error);
        }
        assertEquals("Line 7, column 12: cvc-pattern-valid", erh.getErrors().get(0));
        try {
            // The 10000th error is stored, then the cap marker is added and the exception thrown.
            handler.error(error);
            fail("the parse goes on past the maximum of errors");
        } catch (SAXException e) {
            // 10000 errors plus the marker make 10001 entries, with the marker at index 10000.
            assertEquals(erh.getMaxNbrOfErrors() + 1, erh.getErrors().size());
            assertEquals("Maximum of errors reached 10000", erh.getErrors().get(erh.getMaxNbrOfErrors()));
        }
    }
}
