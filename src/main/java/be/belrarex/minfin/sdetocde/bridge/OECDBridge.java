package be.belrarex.minfin.sdetocde.bridge;

import be.belrarex.minfin.sdetocde.bridge.validation.BridgeSchemaValidationErrorHandler;
import be.belrarex.minfin.sdetocde.bridge.validation.BridgeValidationErrorHandler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * Convenience Class that provides the functionality to make the following transformations: 
 * SMF to STF, 
 * STF to SMF, optionally validating whether the STF XML file is schema compliant, 
 * SMF to XML, 
 * STF XML file validation.
 * 
 * All the transformations are done using XSLT transformations. 
 * 
 * In case of problems verify the error code and message provided by the BridgeException. 
 */


public class OECDBridge {
    BridgeLogger logger = new BridgeLogger();

    /**
     * Namespace and schema file pairs, separated by spaces, in the format expected by the
     * external-schemaLocation parser property. Both the 1.0 and 2.1 namespaces are listed, so one
     * setting validates either version.
     */
    String STF_SCHEMA_LOCATION = "urn:oecd:ties:stf:v1 stfdirect-1.0.xsd urn:oecd:ties:stf:v2.1 stfdirect-2.1.xsd";
    
    public static final String SMF2STF_STYLESHEET_V12 = "resources/smf2stf-1.2.xsl";
    public static final String SMF2STF_STYLESHEET_V13 = "resources/smf2stf-1.3.xsl";
    public static final String STF2SMF_STYLESHEET_V12 = "resources/stf2smf-1.2.xsl";
    public static final String STF2SMF_STYLESHEET_V13 = "resources/stf2smf-1.3.xsl";
    
    private String STF_VERSION_10 = "urn:oecd:ties:stf:v1";
    private String STF_VERSION_21 = "urn:oecd:ties:stf:v2.1";
    
    static final String DEFENCODING = "UTF-8"; 

     
    /**
     * Converts a SMF file to a STF XML file using the latest STF layout version.
     * The intermediate SMF XML file is created as a temporary file.
     * 
     * @param smfFileName The file name of the SMF file, including path.
     * @param stfFileName The file name of the STF file to be created, including path.
     * @param transParameterVO Contains Parameters, needed for converting the SMF file to a STF file.
     * See TransformationParameterVO for details. 
     * @throws BridgeException
     */
     
    public void smfToSTF(
            String smfFileName,
            String stfFileName,
            TransformationParameterVO transParameterVO) throws BridgeException {
        // first check if input file exists
        if (!fileExists(smfFileName)) {
            throw new BridgeException("INPUT_FILE_NOT_FOUND");
        }

        File smfXmlFile = smf2Xml(
                smfFileName,
                transParameterVO.getSmftoStfEncoding());
        try {
            // The temporary SMF XML file is deleted whether or not the transformation succeeds.
            transformSMFToSTF(smfXmlFile, new File(stfFileName), SMF2STF_STYLESHEET_V13, transParameterVO);
        } finally {
            // delete SMF Xml file 
            smfXmlFile.delete();
        }
    }


    
    /**
     * Converts an SMF file to an XML file, using the provided file location and the encoding from transParameterVO.
     * Then the SMF XML file is converted to a STF XML file using the latest STF layout version.
     * 
     * @param smfFileName The file name of the SMF file, including path.
     * @param stfFileName The file name of the STF file to be created, including path.
     * @param transParameterVO Contains Parameters, needed for converting the SMF file to a STF file.
     * See TransformationParameterVO for details. 
     * @param smf2XmlFileLocation Specifies either an existing file name (path + base name) or a location (path) 
     * for storing the intermediate SMF XML file. A temporary file is created if the provided parameter is null or a directory.
     * @throws BridgeException
     */
     
    public void smfToSTF(
            String smfFileName,
            String stfFileName,
            TransformationParameterVO transParameterVO,
            String smf2XmlFileLocation) throws BridgeException {
        // first check if input file exists
        if (!fileExists(smfFileName)) {
            throw new BridgeException("INPUT_FILE_NOT_FOUND");
        }

        File smfXmlFile = smf2Xml(
                smfFileName,
                smf2XmlFileLocation,
                transParameterVO.getSmftoStfEncoding());
        try {
            // The intermediate file is deleted in every case. When smf2XmlFileLocation names an
            // existing file, that file is overwritten and then deleted.
            transformSMFToSTF(smfXmlFile, new File(stfFileName), SMF2STF_STYLESHEET_V13, transParameterVO);
        } finally {
            // delete SMF Xml file 
            smfXmlFile.delete();
        }
    }

    /**
     * Converts an SMF file, represented by an inputStream, to a STF file. 
     * First the SMF file is converted to a temporary SMF XML file using the encoding from transParameterVO.
     * The SMF XML file is converted further with the latest STF layout version to a STF XML file 
     * that is written to the outputStream.
     * 
     * @param smfStream The inputstream for the SMF file.
     * @param stfStream The outputstream for the STF file to be created.
     * @param transParameterVO Contains Parameters, needed for converting the SMF file to a STF file.
     * See TransformationParameterVO for details. 
     * @throws BridgeException
     */
     
    public void smfToSTF(
            InputStream smfStream,
            OutputStream stfStream, 
            TransformationParameterVO transParameterVO) throws BridgeException {
        // The caller's smfStream is closed by smf2Xml once the intermediate file is written.
        File smfXmlFile = smf2Xml(smfStream, transParameterVO.getSmftoStfEncoding(), null);
        FileInputStream smfXmlStream = null;
        try
        {
            smfXmlStream = new FileInputStream(smfXmlFile);
        }
        catch (FileNotFoundException e)
        {
            throw new BridgeException("TRANSFORMATION_FAILED", e);
        }   
        try
        {
            transform(smfXmlStream, stfStream, SMF2STF_STYLESHEET_V13, transParameterVO, true);
        } finally {
            try {
                smfXmlStream.close();
            } catch (IOException e) {
            }
            // delete SMF Xml file 
            smfXmlFile.delete();
        }
    }
    
    /**
     * Converts an SMF file, represented by an inputStream, to a STF file. 
     * First the SMF file is converted to an SMF XML file using the encoding from transParameterVO and a file location.
     * The SMF XML file is converted further with the latest STF layout version to a STF XML file 
     * that is written to the outputStream.
     * 
     * @param smfStream The inputstream for the SMF file.
     * @param stfStream The outputstream for the STF file to be created.
     * @param transParameterVO Contains Parameters, needed for converting the SMF file to a STF file.
     * See TransformationParameterVO for details. 
     * @param smf2XmlFileLocation Specifies either an existing file name (path + base name) or a location (path) 
     * for storing the intermediate SMF XML file. A temporary file is created if the provided parameter is null or a directory.
     * @throws BridgeException
     */
     
    public void smfToSTF(
            InputStream smfStream,
            OutputStream stfStream, 
            TransformationParameterVO transParameterVO,
            String smf2XmlFileLocation) throws BridgeException {
        File smfXmlFile = smf2Xml(smfStream, transParameterVO.getSmftoStfEncoding(), smf2XmlFileLocation);
        FileInputStream smfXmlStream = null;
        try
        {
            smfXmlStream = new FileInputStream(smfXmlFile);
        }
        catch (FileNotFoundException e)
        {
            throw new BridgeException("TRANSFORMATION_FAILED", e);
        }   
        try
        {
            transform(smfXmlStream, stfStream, SMF2STF_STYLESHEET_V13, transParameterVO, true);
        } finally {
            try {
                smfXmlStream.close();
            } catch (IOException e) {
            }
            // delete SMF Xml file 
            smfXmlFile.delete();
        }
    }   

    /**
     * Converts an STF XML file to an SMF file.
     * @param stfFileName The file name of the STF file.
     * @param smfFileName The file name of the SMF file to be created.
     * @throws BridgeException
     */
    public void stfToSMF(
            String stfFileName,
            String smfFileName,
            TransformationParameterVO transParameterVO) throws BridgeException {
        // first check if input file exists
        if (!fileExists(stfFileName)) {
            throw new BridgeException("INPUT_FILE_NOT_FOUND");
        }
        // This always uses the 1.3 stylesheet. getStylesheetForSTFVersion with
        // stfToSMFWithoutValidation lets the stylesheet be picked per STF version.
        transformSTFToSMF(
                new File(stfFileName),
                new File(smfFileName),
                STF2SMF_STYLESHEET_V13, 
                STF_SCHEMA_LOCATION, 
                true, transParameterVO); 
       
    }
    
    /**
     * Converts an STF XML file to an SMF file. This method does the transformation without performing
     * validation of the STF file.
     * @param stfFileName The file name of the STF file.
     * @param smfFileName The file name of the SMF file to be created.
     * @param xsl The stylesheet used for the transformation.
     * @throws BridgeException
     */
    public void stfToSMFWithoutValidation(
            String stfFileName,
            String smfFileName, 
            String xsl,
            TransformationParameterVO transParameterVO) throws BridgeException {
        // first check if input file exists
        if (!fileExists(stfFileName)) {
            throw new BridgeException("INPUT_FILE_NOT_FOUND");
        }
        // STF_SCHEMA_LOCATION is passed along but used only when validate is true.
        transformSTFToSMF(
                new File(stfFileName),
                new File(smfFileName),
                xsl, 
                STF_SCHEMA_LOCATION, 
                false, transParameterVO); 
       
    }
    
    /**
     * Converts an STF XML file, represented by an inputStream, to a SMF file that is fed to an outputStream.
     * @param stfStream
     * @param smfStream
     * @throws BridgeException
     */
    public void stfToSMF(
            InputStream stfStream,
            OutputStream smfStream, 
            TransformationParameterVO transParameterVO) throws BridgeException {
        // Schema validation happens while transforming, so an invalid STF document stops the
        // conversion with STF_NOT_VALID.
        transformAndValidate(stfStream, smfStream, STF2SMF_STYLESHEET_V13, STF_SCHEMA_LOCATION, transParameterVO);
    } 
    
    
    private void transformSMFToSTF(
            File inputFile, 
            File outputFile, 
            String xsl,
            TransformationParameterVO transParameterVO) throws BridgeException {
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        try
        {
            inputStream = new FileInputStream(inputFile);
            outputStream = new FileOutputStream(outputFile);
            transform(inputStream, outputStream, xsl, transParameterVO, true);
        }
        catch (FileNotFoundException e)
        {
            throw new BridgeException("TRANSFORMATION_FAILED", e);
        }   
        finally
        {
            if (outputStream != null)
                try
                {
                    outputStream.close();
                }
                catch (IOException e)
                {                   
                }
            if (inputStream != null)
                try
                {
                    inputStream.close();
                }
                catch (IOException e)
                {                   
                }
        }   
    }
    
    private void transformSTFToSMF(
            File inputFile, 
            File outputFile, 
            String xsl, 
            String schemaLocation, 
            boolean validate, 
            TransformationParameterVO transParameterVO) throws BridgeException {
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        try
        {
            inputStream = new FileInputStream(inputFile);
            outputStream = new FileOutputStream(outputFile);
            // The validating path reports schema violations as STF_NOT_VALID. The plain path
            // transforms without checking against the schemas.
            if(validate){
            transformAndValidate(inputStream, outputStream, xsl, schemaLocation, transParameterVO);
            }else{
                transform(inputStream, outputStream, xsl, transParameterVO, false);
            }                  
        }
        catch (FileNotFoundException e)
        {
            throw new BridgeException("TRANSFORMATION_FAILED", e);
        }   
        finally
        {
            if (outputStream != null)
                try
                {
                    outputStream.close();
                }
                catch (IOException e)
                {                   
                }
            if (inputStream != null)
                try
                {
                    inputStream.close();
                }
                catch (IOException e)
                {                   
                }
        }   
    }


    /**
     * Validates an STF XML file without transforming it.
     * The resulting error handler contains the validation messages.
     * @param stfFileName The file name of the STF file.
     * @return The error handler that contains the validation messages.
     * @throws BridgeException Thrown when the validation could not be performed because of technical issues.
     */ 
     
    public BridgeSchemaValidationErrorHandler validateStf(
            String stfFileName) throws BridgeException {

            // first check if input file exists
            if (!fileExists(stfFileName)) {
                throw new BridgeException("INPUT_FILE_NOT_FOUND");
            }
        FileInputStream inputStream = null;
        try
        {
            inputStream = new FileInputStream(stfFileName);
            BridgeSchemaValidationErrorHandler erh = new BridgeSchemaValidationErrorHandler();
            // The caller inspects the returned handler for validation messages. An exception
            // signals only that validation could not run. Reaching the maximum of errors stops
            // the validation, and the handler with those errors is still returned.
            try
            {
                validateStf(inputStream, STF_SCHEMA_LOCATION, erh);
            }
            catch (BridgeException e)
            {
                if (!erh.isMaxNbrOfErrorsReached())
                    throw e;
            }
            return erh;
        }
        catch (FileNotFoundException e)
        {
           throw new BridgeException("VALIDATION_FAILED", e);
        }   
        finally
        {
            if (inputStream != null)
                try
                {
                    inputStream.close();
                }
                catch (IOException e)
                {                   
                }
        }   


    } 
    
    /**
     * Validates the record lengths of an SMF file.
     * @param fileName The file name of the SMF file.
     * @param encoding The encoding of the SMF file.
     * @return The list of validation messages, empty when no problems were found.
     * @throws BridgeException Thrown when the validation could not be performed because of technical issues.
     */ 
    
    public ArrayList validateSMF(
            String fileName, 
            String encoding) throws BridgeException {
        int MAX_ERRORS = 1000000;
        
        BufferedReader reader = null;
        ArrayList errorList = new ArrayList();
        try
        {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(
                    fileName), encoding));
            SMFLineParser parser = new SMFLineParser(reader);

            // loop file
            String line = null;
            int counter = 1;
            int error_counter = 0;
            line = parser.nextLine();
            while (line != null)
            {
                // Empty lines are neither counted as errors nor skipped in numbering. Record
                // numbers follow physical lines starting at 1, blank ones included.
                if (line.length() != 0 && line.length() != SMFLineParser.SMFRecordLength){
                    // At most 1,000,000 length errors are listed. The next invalid record adds one
                    // stop message and ends validation, so the list never exceeds 1,000,001
                    // entries.
                    if(error_counter >= MAX_ERRORS){
                        errorList.add("There are more than "+MAX_ERRORS+" errors detected, validation stopped");
                        return errorList;
                    } else {
                        errorList.add("Record "+counter+" has a invalid length, actual length: "+line.length());
                        error_counter++;
                    }

                }
                line = parser.nextLine();
                counter++;
            }
        }
        catch (Exception e)
        {
            throw new BridgeException(
                    "An error occurred while validating the SMF",
                    e);
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {                   
                }
            }
        }
        return errorList;
    }
    
    
    

    
    private void transform(
            InputStream inputStream, 
            OutputStream outputStream, 
            String xsl, 
            TransformationParameterVO transParameterVO,
            boolean smfToStf) throws BridgeException {

        try {
            TransformerFactory tFactory = TransformerFactory.newInstance();

            // The stylesheet is loaded from the class path, so xsl is a resource name such as
            // "resources/smf2stf-1.3.xsl", not a file path.
            InputStream xslInputstream = getClass().getClassLoader().getResourceAsStream(xsl);
            Transformer transformer = tFactory.newTransformer(new StreamSource(xslInputstream));
            
            // Indentation is requested only for SMF to STF. Both vendor keys are set because each
            // transformer recognises only its own. A failure is only logged, and the
            // transformation proceeds without indentation.
            if(smfToStf){                     
                try{
                // set output properties to indent output, this should work on most transformers
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                transformer.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "3");
                transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "3");
                } catch (Exception e){
                    logger.log("INFO: Coult not set transformer output property: "+e.getMessage());                    
                }
            }
            
            if(transParameterVO != null){
              //sending country is an optional parameter   
            if(transParameterVO.getSendingCountry() != null){            
                transformer.setParameter(
                        "SendingCountry",
                        transParameterVO.getSendingCountry() != null ? transParameterVO.getSendingCountry() : "");
            }
                transformer.setParameter(
                        "ReceivingCountry",
                        transParameterVO.getReceivingCountry() != null ? transParameterVO.getReceivingCountry() : "");
                transformer.setParameter(
                        "Warning",
                        transParameterVO.getWarning() != null ? transParameterVO.getWarning() : "");
                transformer.setParameter(
                        "Contact",
                        transParameterVO.getContact() != null ? transParameterVO.getContact() : "");
                transformer.setParameter(
                        "MessageRefId",
                        transParameterVO.getMessageRefId() != null ? transParameterVO.getMessageRefId() : "");
                
                transformer.setParameter(
                        "TaxYearList",
                        transParameterVO.getTaxYearList() != null ? transParameterVO.getTaxYearList() : "");   
            }
           
            // For STF to SMF, the output encoding comes from the parameter object when there is
            // one. Otherwise the stylesheet's own output encoding applies.
            if(!smfToStf && transParameterVO != null){
                if(transParameterVO.getStfToSmfEncoding() != null){
                  transformer.setOutputProperty(OutputKeys.ENCODING, transParameterVO.getStfToSmfEncoding());
                }
            }
           transformer.transform(new StreamSource(inputStream), new StreamResult(outputStream));
        } catch (java.lang.Throwable e) {
            throw new BridgeException("TRANSFORMATION_FAILED", e);
        }
    }

    
    private void transformAndValidate(
            InputStream inputStream, 
            OutputStream outputStream, 
            String xsl, 
            String schemaLocation, 
            TransformationParameterVO transParameterVO) throws BridgeException {

        try {
            TransformerFactory tfactory = TransformerFactory.newInstance();
            // SAXSource input is needed to feed the validating reader into the transformer.
            // Without that feature, validation while transforming cannot be done.
            if (!tfactory.getFeature(SAXSource.FEATURE)) {
                logger.log("ERRROR: TransformerFactory does not support SAX features!");
                throw new BridgeException("CONFIGURATION_EXCEPTION");
            }

            SAXParserFactory parserfactory = SAXParserFactory.newInstance();
            parserfactory.setNamespaceAware(true);
            parserfactory.setValidating(true);
            parserfactory.setFeature("http://apache.org/xml/features/validation/schema", true);
            parserfactory.setFeature("http://apache.org/xml/features/validation/schema-full-checking", true);
            parserfactory.setFeature("http://xml.org/sax/features/namespaces", true);
            // do not resolve external entities from the input document
            parserfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            SAXParser parser = parserfactory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            // Schema files named in STF_SCHEMA_LOCATION are served from the bundled resources
            // through this resolver, not fetched from their system IDs.
            reader.setEntityResolver(new CustomEntityResolver());
            // The property lists namespace and schema file in pairs, separated by spaces. The
            // schemas are looked up for these namespaces even when the document declares no schema
            // location.
            reader.setProperty("http://apache.org/xml/properties/schema/external-schemaLocation", schemaLocation);

            InputStream xslInputstream = getClass().getClassLoader().getResourceAsStream(xsl);
            Transformer transformer = tfactory.newTransformer(new StreamSource(xslInputstream));
            
            CustomErrorListener errorListener = new CustomErrorListener();
            transformer.setErrorListener(errorListener);

            SAXSource source = new SAXSource(reader, new InputSource(inputStream));
            try{
           transformer.transform(source, new StreamResult(outputStream));
            } catch(TransformerException te){
                logger.log("TransformerException: "+te.getMessage());
                BridgeException bridgeException;
                if(errorListener.isValidationError()){
                   bridgeException = new BridgeException("STF_NOT_VALID",te);
                   bridgeException.addParserMessage(errorListener.getMessages());
                } else
                {
                   bridgeException = new BridgeException("TRANSFORMATION_FAILED", te);    
                }
                throw bridgeException;
            }
        } catch (java.lang.Error e) {
            throw new BridgeException("TRANSFORMATION_FAILED", e);
        } catch (SAXNotSupportedException e) {
            throw new BridgeException("CONFIGURATION_EXCEPTION", e);
        } catch (SAXNotRecognizedException e) {
            throw new BridgeException("CONFIGURATION_EXCEPTION", e);
        } catch (ParserConfigurationException e) {
            throw new BridgeException("CONFIGURATION_EXCEPTION", e);
        } catch (TransformerConfigurationException e) {
            throw new BridgeException("CONFIGURATION_EXCEPTION", e);
        } catch (SAXException e) {
            throw new BridgeException("TRANSFORMATION_FAILED", e);
        }
    }

      class CustomErrorHandler implements ErrorHandler {
          
          private boolean validationError = false;
          private ArrayList messages = new ArrayList();
          
        
         public void warning(SAXParseException spe) throws SAXException {
        logger.log("SAXParseException warning: " + spe.getMessage());
         }

        /**
         * An error marks the document as invalid and stops parsing by throwing. A fatal error is
         * only recorded and logged.
         */
        public void error(SAXParseException spe) throws SAXException {
            validationError = true;
            messages.add("ERROR:"+spe.getMessage());
        logger.log("SAXParseException error: " + spe.getMessage(), spe);
        throw new SAXException("SAXParseException error", spe);
        }

        public void fatalError(SAXParseException spe) throws SAXException {
            validationError = true;
            messages.add("FATALERROR:"+spe.getMessage());
        logger.log("SAXParseException fatal error: " + spe.getMessage(), spe);
      }
        
        public boolean isValidationError(){
            return validationError;
        }
        
        public void setValidationError(boolean validationError){
            this.validationError = validationError;
        }
        
        public ArrayList getMessages(){
            return messages;
        }
    }
    
    /**
     * Collects transformer and parser problems during a validating transformation. Every message
     * is prefixed with ERROR: or FATALERROR: and includes its location.
     */
    class CustomErrorListener implements ErrorListener {
        
        private boolean validationError = false;
        private ArrayList messages = new ArrayList();
        
       
       public void warning(TransformerException spe) {
      logger.log("SAXParseException warning: " + spe.getMessage());
       }

      /**
       * Recording the error and rethrowing it aborts the transformation. The caller then sees
       * isValidationError() as true and can attach the collected messages.
       */
      public void error(TransformerException spe) throws TransformerException {
          validationError = true;
          messages.add("ERROR:"+spe.getMessageAndLocation());
          spe.printStackTrace();
          throw spe;
      }

      /**
       * A fatal error is recorded but not rethrown. The transformer reports the failure to the
       * caller on its own, and the flag still marks it as a validation error.
       */
      public void fatalError(TransformerException spe) {
          validationError = true;
          messages.add("FATALERROR:"+spe.getMessageAndLocation());
    }
      
      public boolean isValidationError(){
          return validationError;
      }
      
      public void setValidationError(boolean validationError){
          this.validationError = validationError;
      }
      
      public ArrayList getMessages(){
          return messages;
      }
  }

    class CustomEntityResolver implements EntityResolver {
        final String RESOURCE_PATH = "resources/";

        public InputSource resolveEntity(String publicID, String systemID) throws IOException, SAXException {

            if (systemID == null) {
                return null;
            } else {

                // map known schema files to the bundled resources
                String newSystemID = null;
                // The match is on a substring of the system ID, so any path or URL ending in a
                // known schema name resolves to the bundled copy. All checks run, and the last
                // match wins.
                if (systemID.indexOf("stfdirect-1.0.xsd") != -1) {
                   newSystemID = "stfdirect-1.0.xsd";
                }
                if (systemID.indexOf("stftypes-1.0.xsd") != -1) {
                   newSystemID = "stftypes-1.0.xsd";
                }
                if (systemID.indexOf("isotypes_v1.xsd") != -1) {
                   newSystemID = "isotypes_v1.xsd";
                }             
                if (systemID.indexOf("oecdtypes_v1.xsd") != -1) {
                   newSystemID = "oecdtypes_v1.xsd";
                }
                if (systemID.indexOf("specifictypes_v1.xsd") != -1) {
                   newSystemID = "specifictypes_v1.xsd";
                }

                if (systemID.indexOf("stfdirect-2.1.xsd") != -1) {
                    newSystemID = "stfdirect-2.1.xsd";
                 }
                 if (systemID.indexOf("stftypes-2.1.xsd") != -1) {
                    newSystemID = "stftypes-2.1.xsd";
                 }
                 if (systemID.indexOf("isotypes_v2.1.xsd") != -1) {
                    newSystemID = "isotypes_v2.1.xsd";
                 }             
                 if (systemID.indexOf("specifictypes_v2.xsd") != -1) {
                    newSystemID = "specifictypes_v2.xsd";
                 }                 
                  // Returning null leaves resolution of unknown system IDs to the parser's default
                  // behaviour, as SAX defines.
                  if (newSystemID != null) {
                   InputStream xslInputstream = getClass().getClassLoader().getResourceAsStream(RESOURCE_PATH + newSystemID);
                   return new InputSource(xslInputstream);
                } else {
                    return null;
                }
            }
        }
    }

   

    
    /**
     * 
     * This methods makes chuncks of xml records. For every chunck of xml records a
     * transformation with a stylesheet is made. 
     * 
     * @param smfFile
     *            the input file containing the SMF records
     * @param stfFile
     *            the output file containing the STF records
     * @return the number of processed records
     * @throws BridgeException
     *             Thrown when the transformation could not be performed.
     */

    public int smfToSTFInChuncks(
            String smfFile,
            String stfFile,
            TransformationParameterVO transParameterVO) throws BridgeException {
        // first check if input file exists
        if (!fileExists(smfFile)) {
            throw new BridgeException("INPUT_FILE_NOT_FOUND");
        }

        FileInputStream smfStream = null;
        try
        {
            smfStream = new FileInputStream(smfFile);
        }
        catch (FileNotFoundException e)
        {
            throw new BridgeException("TRANSFORMATION_FAILED", e);
        }   
        FileOutputStream fos;
        try
        {
            fos = new FileOutputStream(stfFile);
        }
        catch (FileNotFoundException e)
        {
            try
            {
                smfStream.close();
            }
            catch (IOException ioe)
            {
            }
            throw new BridgeException("TRANSFORMATION_FAILED", e);
        } 
        
        
        int nrRecords = smfToSTFInChuncks(smfStream, fos, SMF2STF_STYLESHEET_V13, transParameterVO);
        logger.log("SMF to STF: '" + smfFile + "' " + nrRecords + " records processed.");
        return nrRecords;
    }

    /**
     * 
     * This methods makes chuncks of xml records. For every chunck of xml records a
     * transformation with a stylesheet is made. 
     * 
     * @param inputStream
     *            the input stream containing the SMF records
     * @param outputStream
     *            the output stream receiving the STF records
     * @param xsl
     *            the stylesheet used for the transformation
     * @return the number of processed records
     * @throws BridgeException
     *             Thrown when the transformation could not be performed.
     */

    public int smfToSTFInChuncks(
            InputStream inputStream,
            OutputStream outputStream,
            String xsl,
            TransformationParameterVO transParameterVO) throws BridgeException {
        
        
        // The SMF input encoding falls back to UTF-8 when none is given.
        String encoding = transParameterVO.getSmftoStfEncoding() != null ? transParameterVO.getSmftoStfEncoding() : DEFENCODING;
        XSLTChunkTransformer xSLTChunkTransformer = new XSLTChunkTransformer(xsl);

        xSLTChunkTransformer.setSTFParameters(transParameterVO);
        // set output properties to indent output, this should work on most transformers
        xSLTChunkTransformer.setIndent();
        
        BufferedReader reader = null;
        BufferedWriter writer = null;
        try
        {
            reader = new BufferedReader(new InputStreamReader(inputStream, encoding));
            // The STF output is always written as UTF-8, whatever the SMF input encoding is.
            writer = new BufferedWriter(new OutputStreamWriter(outputStream, DEFENCODING));

            SMFLineParser parser = new SMFLineParser(reader);

            // loop file
            String line = null;
            int nrLines = 0;
            int firstBlock = 0;
            // The halt flag is checked before each record, so a halt request stops the loop
            // between two records, never inside one.
            while ( (line = parser.nextLine()) != null && !haltTransformation)
            {
                // Empty lines are skipped without being counted, so they never raise the returned
                // record count.
                if (line.length() == 0)
                {
                    logger
                            .log("Line "
                                    + (nrLines + 1)
                                    + " skipped, since it does not meet the minimum length of a SMF record, actual length "
                                    + line.length());
                    continue;
                }

                if (line.length() != SMFLineParser.SMFRecordLength)
                {
                    // The reported line number is nrLines + 1, which counts only accepted records.
                    // After skipped empty lines, it is lower than the physical line number in the
                    // file.
                    logger.log("Line " + (nrLines + 1)
                            + " does not meet the length of a SMF record (2760), actual length " + line.length());
                    // Any record that is not exactly 2760 characters aborts the whole conversion.
                    // Output already written for earlier records stays in the output stream.
                    throw new BridgeException("SMF_NOT_VALID", "Line " + (nrLines + 1)
                            + " does not meet the length of a SMF record, actual length " + line.length()
                            + " (verify also the encoding specified for the SMF file)");
                }

                // Capacity example: an unescaped 2760-character record plus the 61 characters of
                // wrapper text is 2821, which fits in 2860. Escaped records can be longer, and the
                // StringWriter then grows.
                StringWriter chunckWriter = new StringWriter(2860);
                chunckWriter.write("<?xml version='1.0'?>\n");
                chunckWriter.write("<SMFFile>\n");
                chunckWriter.write("<Record>");
                chunckWriter.write(escapeCharacters(line));
                chunckWriter.write("</Record>\n");
                chunckWriter.write("</SMFFile>\n");
                nrLines++;

                StringReader stringReader = new StringReader(chunckWriter.getBuffer().toString());
                StringWriter resultWriter = new StringWriter(3000);
                // Each record is transformed as its own one-record SMFFile document, so memory use
                // stays bounded by one record whatever the file size.
                xSLTChunkTransformer.transform(stringReader, resultWriter);

                String result;
                // Only the first transformed record goes through performFirstBlock. All later ones
                // go through performNextBlock.
                if (firstBlock == 0)
                {
                    result = xSLTChunkTransformer.performFirstBlock(resultWriter);
                    firstBlock++;
                } else
                {
                    result = xSLTChunkTransformer.performNextBlock(resultWriter);
                }
                writer.write(result);
                writer.flush();
                chunckWriter = null;
                resultWriter = null;
            }
            // The closing block is written after the loop even when no record was processed and
            // even when the loop was halted. The interruption is raised only after this write.
            writer.write(xSLTChunkTransformer.performLastBlock());
            
            if(haltTransformation){
             throw new BridgeException("TRANSFORMATION_INTERRUPTED");
            }

            return nrLines;
        }
        catch (BridgeException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new BridgeException("TRANSFORMATION_FAILED", e);
        }
        finally
        {
            try
            {
                if (writer != null)
                {
                    writer.close();
                }
                if (reader != null)
                {
                    reader.close();
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Converts a SMF file to a SMF XML file.
     * @param smfFileName the file name of the SMF file, including path.
     * @param smf2XmlFileName either an existing file name (path + base name) or a location (path) for storing the SMF XML file.
     * @param encoding the encoding used in the SMF file, optional, default is UTF-8.
     * @return the generated SMF XML file.
     * @throws BridgeException
     */
     
    public File smf2Xml(
            String smfFileName, 
            String smf2XmlFileName, 
            String encoding) throws BridgeException {

        encoding = encoding != null ? encoding : DEFENCODING;
        
        File smf2XmlFile = createSmf2XmlFileName(smfFileName, smf2XmlFileName);    
        try {
            FileInputStream fis = new FileInputStream(smfFileName);
            FileOutputStream fos = new FileOutputStream(smf2XmlFile);
            smf2Xml(fis, fos, encoding); 
            fis.close();
            fos.close();
            return smf2XmlFile;
        } catch (Exception e) {
            throw new BridgeException("TRANSFORMATION_FAILED", e);
        }
    }

    /**
     * Determines the file for the SMF XML output: a temporary file when no output name is given,
     * a temporary file inside the output location when it is a directory, or the output file itself when it exists.
     * @param inputFileName the name of the input file, used as prefix for temporary files.
     * @param outputFileName either an existing file name or a directory, optional.
     * @return the file to write the SMF XML to.
     * @throws BridgeException
     */  
    private File createSmf2XmlFileName(
            String inputFileName,
            String outputFileName) throws BridgeException {
        if (inputFileName == null) {
            inputFileName = "NO_NAME";
        } else {
            // Only the base name of the input is used for the temporary file prefix. Its directory
            // is ignored.
            inputFileName = new File(inputFileName).getName();
        }
        if (outputFileName == null) {
            try {
                return File.createTempFile(getTmpFileName(inputFileName), ".tmp");
            } catch (IOException e) {
                throw new BridgeException("SMF2XML_FILE_LOCATION_NOT_FOUND", e);
            }
        }
        File outputFile = new File(outputFileName);
        // A directory receives a new temporary file, and an existing file is reused and
        // overwritten. A path that does not exist yet is rejected, so the location must exist
        // beforehand.
        if (outputFile.isDirectory()) {
            try {
                return File.createTempFile(getTmpFileName(inputFileName), ".tmp", outputFile);
            } catch (IOException e) {
                throw new BridgeException("SMF2XML_FILE_LOCATION_NOT_FOUND", e);
            }
        } else if (outputFile.isFile()) {
            return outputFile;
        }
        throw new BridgeException("SMF2XML_FILE_LOCATION_NOT_FOUND");
    }

    private File smf2Xml(
            String inputFile,
            String encoding) throws BridgeException {
        try {
            FileInputStream fis = new FileInputStream(inputFile);
            return smf2Xml(fis, encoding, null);
        } catch (Exception e) {
            throw new BridgeException("TRANSFORMATION_FAILED", e);
        }
    }

    private File smf2Xml(
            InputStream inputStream,
            String encoding,
            String smf2XmlFile) throws BridgeException {
        // "stream" serves as the prefix source because a stream has no file name.
        File outputFile = createSmf2XmlFileName("stream", smf2XmlFile);
        try {
            FileOutputStream fos = new FileOutputStream(outputFile);
            smf2Xml(inputStream, fos, encoding);
            inputStream.close();
            fos.close();
            logger.log("Smf2Xml output written to " + outputFile.getAbsolutePath());  
            return outputFile;  
        } catch (Exception e) {
            throw new BridgeException("TRANSFORMATION_FAILED", e);
        }
    }
    
    /**
     * Converts a SMF file to XML file and write the result to an outputstream.
     * @param inputStream an inpustream representing an SMF file.
     * @param outputStream an outputstream to which the XML file is written.
     * @param encoding the encoding used in the SMF file, optional, default is also UTF-8.
     * @throws BridgeException
     */

    public void smf2Xml(
            InputStream inputStream,
            OutputStream outputStream,
            String encoding) throws BridgeException {
        encoding = encoding != null ? encoding : DEFENCODING;
        try
        {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, encoding));
            // The XML is written in the same encoding as the SMF input and declares that encoding
            // in its prolog, so a parser reads it back consistently.
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, encoding));

            writer.write("<?xml version='1.0' encoding='");
            writer.write(encoding);
            writer.write("'?>\n");
            writer.write("<SMFFile>\n");
            String line = null;
            int nrLines = 0;
            // Every line becomes a Record with no length check. Empty lines become empty Record
            // elements.
            while ( (line = reader.readLine()) != null)
            {
                writer.write("<Record>");
                writer.write(escapeCharacters(line));
                writer.write("</Record>\n");
                nrLines++;
            }

            writer.write("</SMFFile>");
            writer.flush();
            writer.close();
            reader.close();

            logger.log("Smf2Xml: " + nrLines + " records processed.");
        }
        catch (Exception e)
        {
            throw new BridgeException("SMF_TO_XML_FAILED", e);
        }
        finally
        {
            // Both streams are closed when the conversion fails too, not only after it succeeds.
            try
            {
                inputStream.close();
                outputStream.close();
            }
            catch (IOException e)
            {
            }
        }

    }
    
    /**
     * Gets the name of the stylesheet when converting STF to SMF for the STF namespace defined in the file.
     * The file is searched for the STF 2.1 namespace; if it is not found, version 1.0 is assumed.
     * @param fileName the file name of the STF to check.
     * @param encoding the encoding of the STF file.
     * @return the name of the stylesheet resource for the version of the STF namespace.
     * @throws BridgeException
     */
    public String getStylesheetForSTFVersion(String fileName, String encoding) throws BridgeException {
        
        FileInputStream fis;
        try {
            fis = new FileInputStream(fileName);
        } catch (FileNotFoundException e) {
            throw new BridgeException("STF_VERSION_DETECTION_FAILED", e);
        }
        String namespace = detectSTFNamespaceVersion(fis, encoding);
        // Only the 2.1 namespace selects the 1.3 stylesheet. Anything else, including a file with
        // no STF namespace at all, gets the 1.2 stylesheet.
        if(STF_VERSION_21.equals(namespace)){
            return STF2SMF_STYLESHEET_V13;
        } else {
           return STF2SMF_STYLESHEET_V12;
        }
    }
  
    private String detectSTFNamespaceVersion(
            InputStream inputStream,
            String encoding) throws BridgeException {
        BufferedReader reader = null;
        String version = null;
        try
        {
            // A null encoding name fails here and is reported as STF_VERSION_DETECTION_FAILED.
            reader = new BufferedReader(new InputStreamReader(inputStream, encoding));
            SMFLineParser parser = new SMFLineParser(reader);
            String line = null;
            while ( (line = parser.nextLine()) != null)
            {
                // The first line containing the 2.1 namespace string decides the version. An
                // occurrence anywhere in the text counts, even outside the root element.
                if (line.indexOf(STF_VERSION_21) != -1)
                {
                    version = STF_VERSION_21;
                    break;
                }	
            }
        }
        catch (Exception e)
        {
            throw new BridgeException("STF_VERSION_DETECTION_FAILED", e);
        }
        finally
        {
            try
            {
            	if (reader != null)
            	{
            		reader.close();
            	}
            }
            catch (IOException e)
            {
            }
        }
    	// files without the 2.1 namespace are treated as version 1.0
    	if (version == null)
    	{
    		version = STF_VERSION_10;
    	}		
        return version;
    }

    /**
     * Validates a STF XML stream against the STF schemas.
     * @param inputStream The inputstream for the STF file.
     * @param schemaLocation The external schema locations used for validation.
     * @param erh Collects the validation messages.
     * @throws BridgeException Thrown when the validation could not be performed.
     */
	private void validateStf(InputStream inputStream,
        String schemaLocation, BridgeSchemaValidationErrorHandler erh) throws BridgeException
{
			try {
	            SAXParserFactory factory = SAXParserFactory.newInstance();
	            factory.setNamespaceAware(true);
	            factory.setValidating(true);
	            // do not resolve external entities from the input document
	            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	            SAXParser parser = factory.newSAXParser();
	            // setup the reader
	            XMLReader reader = parser.getXMLReader();
	            reader.setEntityResolver(new CustomEntityResolver());
	            // Schemas for the listed namespaces are taken from STF_SCHEMA_LOCATION and
	            // resolved to bundled files by CustomEntityResolver.
	            reader.setProperty("http://apache.org/xml/properties/schema/external-schemaLocation", schemaLocation);
	
	            // set the error handler
	            BridgeValidationErrorHandler handler = new BridgeValidationErrorHandler(
	                erh);
	            reader.setErrorHandler(handler);
	
	            // enable schema validation
	            try
	            {
	                reader.setFeature("http://apache.org/xml/features/validation/schema-full-checking", true);
	                reader.setFeature("http://apache.org/xml/features/validation/schema", true);                    
	                reader.setFeature("http://xml.org/sax/features/namespaces", true);
	            }
	            catch (org.xml.sax.SAXNotRecognizedException e)
	            {
	            	throw new BridgeException("CONFIGURATION_EXCEPTION", e);
	            }
	            catch (org.xml.sax.SAXNotSupportedException e)
	            {
	            	throw new BridgeException("CONFIGURATION_EXCEPTION", e);
	            }
	            InputSource input = new InputSource(inputStream);
	            // Validation problems go to the handler wrapping erh. Any exception that escapes
	            // parsing, including a configuration failure above, ends as VALIDATION_FAILED.
	            reader.parse(input);
	        }
	        catch (Exception e)
	        {
	            throw new BridgeException("VALIDATION_FAILED", e);
	        }
}

    private boolean fileExists(String fileName)
    {
        File file = new File(fileName);
        // exists() is also true for directories. A directory name passes this check and then fails
        // when opened as a stream.
        return file.exists();
    }


    private static String getTmpFileName(String name)
    {
        String tmpName = null;
        // Only the text before the first dot is kept. "report.v2.smf" gives "report", ".hidden"
        // gives "", and "..." splits to an empty array. That is why tmpName can still be null here
        // and is replaced by "".
        String[] names = name.split("\\.");
        if (names.length > 0)
        {
            tmpName = names[0];
        }
        if (tmpName == null)
        {
            tmpName = "";
        }
        // The fixed "smf2xml_" part keeps the prefix at least three characters long, which
        // File.createTempFile requires. This holds even when tmpName is empty. For example,
        // "report.smf" yields "smf2xml_report_", and createTempFile appends a unique number and
        // ".tmp".
        return "smf2xml_" + tmpName + "_";

    }

    protected static String escapeCharacters(String  str)
    {
        // The ampersand must be replaced first. Every later replacement inserts an entity that
        // starts with '&', and a later pass over '&' would escape it a second time. For example,
        // a<b&c becomes a&lt;b&amp;c, not a&amp;lt;b&amp;amp;c. None of the five characters is
        // special in a regex, so replaceAll matches them literally.
        str = str.replaceAll("&", "&amp;");
        str = str.replaceAll("<", "&lt;");
        str = str.replaceAll(">", "&gt;");
        str = str.replaceAll("\"", "&quot;");
        str = str.replaceAll("'", "&apos;");
        return str;
    }
    /**
     * The flag is set and never reset. Once haltTransformation() has been called, every later
     * chunked conversion on this instance processes no records and ends with
     * TRANSFORMATION_INTERRUPTED.
     */
    private volatile boolean haltTransformation = false;
    
    public void haltTransformation(){
        haltTransformation = true;
    }
}
