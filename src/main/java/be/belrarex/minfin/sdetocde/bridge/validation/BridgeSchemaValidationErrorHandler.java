package be.belrarex.minfin.sdetocde.bridge.validation;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXParseException;

/**
 * Collects the messages of a schema validation, each parser message with the line and column
 * where it was found.
 */
public class BridgeSchemaValidationErrorHandler {

    private static final int MAX_NBR_OF_ERRORS = 10000;

    private List errors = new ArrayList();

    public void addError(SAXParseException exception) {
        errors.add("Line " + exception.getLineNumber() + ", column " + exception.getColumnNumber()
                + ": " + exception.getMessage());
    }

    public void addError(String error) {
        errors.add(error);
    }

    public boolean containsErrors() {
        return !errors.isEmpty();
    }

    public List getErrors() {
        return errors;
    }

    public boolean isMaxNbrOfErrorsReached() {
        return errors.size() >= MAX_NBR_OF_ERRORS;
    }

    public int getMaxNbrOfErrors() {
        return MAX_NBR_OF_ERRORS;
    }
}
