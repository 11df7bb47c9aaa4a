/*
 * Carries a bridge failure together with a category string, one of the constants below, which
 * callers read through getType to tell failure kinds apart. Parser messages can be attached after
 * construction and are kept in one list in the order they were added.
 */
package be.belrarex.minfin.sdetocde.bridge;

import java.util.ArrayList;

public class BridgeException extends Exception {
    
    private static final long serialVersionUID = 1L;
    
    public static final String CONFIGURATION_EXCEPTION = "CONFIGURATION_EXCEPTION";
    
    public static final String TRANSFORMATION_FAILED = "TRANSFORMATION_FAILED";

    public static final String STF_NOT_VALID = "STF_NOT_VALID";

    public static final String SMF_NOT_VALID = "SMF_NOT_VALID";

    public static final String SMF_TO_XML_FAILED = "SMF_TO_XML_FAILED";

    public static final String INPUT_FILE_NOT_FOUND = "INPUT_FILE_NOT_FOUND";

    public static final String SMF2XML_FILE_LOCATION_NOT_FOUND = "SMF2XML_FILE_LOCATION_NOT_FOUND";

    public static final String VALIDATION_FAILED = "VALIDATION_FAILED";

    public static final String TRANSFORMATION_INTERRUPTED = "TRANSFORMATION_INTERRUPTED";

    public static final String STF_VERSION_DETECTION_FAILED = "STF_VERSION_DETECTION_FAILED";
    
    /**
     * Set by each constructor and returned unchanged by getType, so it is null only if a caller
     * passes null.
     */
    String bridge_exception_type;
    
    /**
     * Stays null until the first add call; both add overloads create it on demand and then append
     * to the same list.
     */
    ArrayList parserMessages;
    
    /**
     * The constructors are package-private, so only code in this package creates these exceptions.
     */
    BridgeException(String type) {
        super();
        this.bridge_exception_type = type;
    }

    BridgeException(String type, String message) {
        super(message);
        this.bridge_exception_type = type;
    }

    BridgeException(String type, String message, Throwable cause) {
        super(message, cause);
        this.bridge_exception_type = type;
    }

    BridgeException(String type, Throwable cause) {
        super(cause);
        this.bridge_exception_type = type;
    }

    public String getType() {
        return bridge_exception_type;
    }
    
    public void addParserMessage(ArrayList aParserMessages) {
        if(parserMessages==null) {
            parserMessages = new ArrayList();
        }
        parserMessages.addAll(aParserMessages);
    }

    public void addParserMessage(String aParserMessage) {
        if(parserMessages==null) {
            parserMessages = new ArrayList();
        }
        parserMessages.add(aParserMessage);
    }

    /**
     * Returns the list itself, not a copy, and null if nothing was ever added, so callers must
     * check for null.
     */
    public ArrayList getParserMessages() {
        return parserMessages;
    }

}
