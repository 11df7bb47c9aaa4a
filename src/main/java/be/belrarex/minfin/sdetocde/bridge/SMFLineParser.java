package be.belrarex.minfin.sdetocde.bridge;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads SMF input in one of two ways. If a line break appears in the first 5520 characters, it
 * reads line by line. Otherwise it reads fixed records of 2760 characters.
 */
public class SMFLineParser {

    public static final int SMFRecordLength = 2760;
    
    BufferedReader reader = null;

    char[] buffer =  new char[SMFRecordLength];

    boolean newLineTerminated = true;
    
    boolean CRLFterminated = false;
    
    /**
     * The mark limit of 5521 covers the 5520 characters that detectFileType reads. That lets reset
     * return to the start, so nextLine still sees the first record.
     */
    public SMFLineParser(BufferedReader aReader) throws IOException {
        reader = aReader;
        //reset buffered reader to initial pos, for detecting file type.
        aReader.mark(SMFRecordLength * 2 + 1);
        detectFileType();
        aReader.reset();
    }

    public BufferedReader getReader() {
        return reader;
    }

    public void setReader(BufferedReader reader) {
        this.reader = reader;
    }
    
    public String nextLine() throws IOException {
        if(newLineTerminated) {
            return reader.readLine();
        } else {
            // The last record may be shorter than 2760 characters, so its length is whatever is
            // left of the input.
            int chars = read(buffer);
            if(chars < 1) {
                return null;
            } else {
                return new String(buffer, 0, chars);
            }
        }
    }
    
    /**
     * Fills the buffer, or as much of it as the input still holds. One read call may return fewer
     * characters, for instance from a pipe, and those are not yet the end of the input.
     */
    private int read(char[] aBuffer) throws IOException {
        int chars = reader.read(aBuffer, 0, aBuffer.length);
        while(chars > 0 && chars < aBuffer.length) {
            int more = reader.read(aBuffer, chars, aBuffer.length - chars);
            if(more < 1) {
                break;
            }
            chars += more;
        }
        return chars;
    }

    private void detectFileType() throws IOException {
        char[] buffer = new char[SMFRecordLength * 2]; 
        read(buffer);
        int pos = containsNewLine(buffer, 0);
        if(pos>-1) {
            //newline terminated
            newLineTerminated = true;
        } else {
            newLineTerminated = false;
        }
    }
    
    private int containsNewLine(char[] aBuffer, int pos) {
        for (int i = pos; i < aBuffer.length; i++) {
            char c = aBuffer[i];
            // Both CR and LF count as line breaks. CRLFterminated only records whether the first
            // break found is a CR followed by an LF.
            if(c == '\n' || c == '\r') {
                if(c == '\r' && i+1 < aBuffer.length && aBuffer[i+1]=='\n') {
                    CRLFterminated = true;
                }
                return i;
            }
        }
        return -1;
    }

    public static void main(String[] args) {
        try {

            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream("c:\\tmp\\SMF_STF_input\\isbe0501.txt2")));
            SMFLineParser smfLineParser = new SMFLineParser(reader);
            
            smfLineParser.nextLine();
            smfLineParser.nextLine();
            smfLineParser.nextLine();
            smfLineParser.nextLine();
            
        }catch(Exception e) {
            e.printStackTrace();
        }
        
        
    }


}
