package be.belrarex.minfin.sdetocde.bridge;

/**
 * Writes the bridge's log messages to the console.
 */
public class BridgeLogger {

    public void log(String message) {
        System.out.println(message);
    }

    /**
     * Writes the message followed by the stack trace of the cause.
     */
    public void log(String message, Throwable t) {
        System.out.println(message);
        t.printStackTrace(System.out);
    }
}
