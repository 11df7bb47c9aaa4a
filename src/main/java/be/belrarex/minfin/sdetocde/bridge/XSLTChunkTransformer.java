/*
 * Compiles one XSLT stylesheet from the classpath into a reusable Transformer, sets the STF
 * message parameters on it and runs it from a Reader to a Writer, wrapping failures as
 * BridgeException. The three perform methods cut the output of each chunk so that the pieces join
 * into one document: the first keeps the header and leaves the STF_OECD root open, the next ones
 * keep only STF_DIRECT records, and the last closes the root. Parameters and output properties
 * stay on the transformer across transform calls, so set them before the first chunk.
 */
package be.belrarex.minfin.sdetocde.bridge;

import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class XSLTChunkTransformer {
    
    BridgeLogger logger = new BridgeLogger();

    private Transformer transformer;

    public XSLTChunkTransformer(String xsl) throws BridgeException{
        // The name is resolved through the class loader, so it is a classpath resource path, such
        // as an entry inside the jar, not a file system path.
        InputStream xslInputstream = loadXSLFromJar(xsl);
        initializeTransformer(xslInputstream);        
    }
    
    private void initializeTransformer(InputStream xslInputstream) throws BridgeException {
        TransformerFactory tFactory = TransformerFactory.newInstance();
        try {
            transformer = tFactory.newTransformer(new StreamSource(xslInputstream));
        } catch (TransformerConfigurationException e) {
            throw new BridgeException(BridgeException.CONFIGURATION_EXCEPTION, e);
        }
    }
    
    private InputStream loadXSLFromJar(String xsl) {
            return this.getClass().getClassLoader().getResourceAsStream(xsl);
    }
    

    public void setIndent() {
        try {
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // The indent width is set under two processor-specific keys; a processor that rejects
            // a key throws IllegalArgumentException, which is only logged, so indenting never
            // stops a transformation, though a failure on the first key skips the second.
            transformer.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "3");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "3");
        } catch (Exception e) {
            logger.log("INFO: "
                    + "Coult not set transformer output property: " + e.getMessage());
        }
    }

    public void setSTFParameters(TransformationParameterVO stfParameterVO) {
        if (stfParameterVO != null) {
            // Null values become empty strings so each stylesheet parameter is set to a string; a
            // null VO leaves all parameters as they were.
            transformer.setParameter("SendingCountry", stfParameterVO
                    .getSendingCountry() != null ? stfParameterVO
                    .getSendingCountry() : "");
            transformer.setParameter("ReceivingCountry", stfParameterVO
                    .getReceivingCountry() != null ? stfParameterVO
                    .getReceivingCountry() : "");
            transformer.setParameter("Warning", stfParameterVO.getWarning() != null ? stfParameterVO
                    .getWarning()
                    : "");
            transformer.setParameter("Contact", stfParameterVO.getContact() != null ? stfParameterVO
                    .getContact()
                    : "");
            transformer
                    .setParameter("MessageRefId", stfParameterVO
                            .getMessageRefId() != null ? stfParameterVO
                            .getMessageRefId() : "");
            transformer.setParameter("TaxYearList", stfParameterVO
                    .getTaxYearList() != null ? stfParameterVO.getTaxYearList()
                    : "");
        }
    }

    public void transform(Reader inputReader, Writer outputWriter) throws BridgeException {
        try {            
            transformer.transform(new StreamSource(inputReader), new StreamResult(outputWriter));
        }catch(Throwable e) {
            throw new BridgeException(BridgeException.TRANSFORMATION_FAILED, e);
        }
    }
    
    public String performFirstBlock(Writer outputWriter) {
        // Works on outputWriter.toString(), so the writer must be one whose toString returns what
        // was written, such as a StringWriter.
        String result = outputWriter.toString();
        int pos = result.lastIndexOf("</STF_OECD>");
        if(pos==-1) {
            return result;
        }
        return result.substring(0, pos);
    }
    
    public String performNextBlock(Writer outputWriter) {
        String result = outputWriter.toString();
        // The indented form is tried first so the three spaces from setIndent are kept: from
        // '<STF_OECD><Hdr/>   <STF_DIRECT>a</STF_DIRECT></STF_OECD>' this returns '
        // <STF_DIRECT>a</STF_DIRECT>'. Without any STF_DIRECT the cut starts at 0, and without the
        // closing tag it runs to the end.
        int pos = result.indexOf("   <STF_DIRECT>");
        if(pos==-1) {
            pos = result.indexOf("<STF_DIRECT>");
        }
        int lastPos = result.indexOf("</STF_OECD>");
        if(pos==-1) pos=0;
        if(lastPos==-1) lastPos = result.length();
        return result.substring(pos, lastPos);
    }
    
    public String performLastBlock() {
        return "</STF_OECD>";
    }
    

}
