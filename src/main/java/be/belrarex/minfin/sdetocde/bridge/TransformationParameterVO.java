/*
 * Plain holder for the settings of one transformation, filled through its setters and read by the
 * bridge and the parameter dialogs. Every field starts null and the setters store values
 * unchecked, so blanks and formats are judged by the dialogs' validators. The tests fill every
 * field for a full round trip.
 */
package be.belrarex.minfin.sdetocde.bridge;

/**
 * The parameters of a transformation: the STF header values and the encodings of the SMF input
 * (SMF to STF) and of the SMF output (STF to SMF).
 */
public class TransformationParameterVO {

    private String sendingCountry;

    private String receivingCountry;

    private String warning;

    private String contact;

    private String messageRefId;

    /** Tax years as yyyy-mm-dd dates separated by a space. */
    private String taxYearList;

    private String smftoStfEncoding;

    private String stfToSmfEncoding;

    public String getSendingCountry() {
        return sendingCountry;
    }

    public void setSendingCountry(String sendingCountry) {
        this.sendingCountry = sendingCountry;
    }

    public String getReceivingCountry() {
        return receivingCountry;
    }

    public void setReceivingCountry(String receivingCountry) {
        this.receivingCountry = receivingCountry;
    }

    public String getWarning() {
        return warning;
    }

    public void setWarning(String warning) {
        this.warning = warning;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getMessageRefId() {
        return messageRefId;
    }

    public void setMessageRefId(String messageRefId) {
        this.messageRefId = messageRefId;
    }

    public String getTaxYearList() {
        return taxYearList;
    }

    public void setTaxYearList(String taxYearList) {
        this.taxYearList = taxYearList;
    }

    public String getSmftoStfEncoding() {
        return smftoStfEncoding;
    }

    public void setSmftoStfEncoding(String smftoStfEncoding) {
        this.smftoStfEncoding = smftoStfEncoding;
    }

    public String getStfToSmfEncoding() {
        return stfToSmfEncoding;
    }

    /**
     * SMFParametersDialog.validateSMFParameterVO treats a blank value here, such as a single
     * space, as missing.
     */
    public void setStfToSmfEncoding(String stfToSmfEncoding) {
        this.stfToSmfEncoding = stfToSmfEncoding;
    }
}
