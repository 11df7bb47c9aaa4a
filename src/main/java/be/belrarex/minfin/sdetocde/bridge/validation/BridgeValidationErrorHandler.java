/*
 * Adapts SAX validation callbacks to a BridgeSchemaValidationErrorHandler, which collects the
 * messages. Recoverable errors are recorded until its maximum is reached, and then a SAXException
 * stops the parse. Fatal errors are recorded without throwing, and warnings are ignored.
 */
package be.belrarex.minfin.sdetocde.bridge.validation;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class BridgeValidationErrorHandler implements ErrorHandler {
    
    private BridgeSchemaValidationErrorHandler erh;
    
    public BridgeValidationErrorHandler(BridgeSchemaValidationErrorHandler  erh) {
        this.erh = erh;
    }
    
    public void error(SAXParseException exception) throws SAXException {
        erh.addError(exception);
        // The limit is checked after each error is recorded, so the error that reaches the maximum
        // is stored along with the extra "Maximum of errors reached" message.
        if (erh.isMaxNbrOfErrorsReached()) {
            erh.addError("Maximum of errors reached " + erh.getMaxNbrOfErrors());
            throw new SAXException("Maximum of errors reached " + erh.getMaxNbrOfErrors());
        }
    }

    public void fatalError(SAXParseException exception) throws SAXException {
        erh.addError(exception);
    }

    public void warning(SAXParseException exception) {
    }

}
