/*
 * Shows a modal dialog that collects the STF message header values, a tax year list and the
 * encoding of the SMF input, and copies them into the given parameter object when OK is pressed.
 * The tax year field is read-only and is filled from the parameter object after the separate tax
 * year dialog returns. OK hides the dialog only when the mandatory check passes and each tax year
 * parses as a strict yyyy-MM-dd date; otherwise a message is shown and the dialog stays open. The
 * constructor blocks at setVisible(true) until the dialog is hidden.
 */
package be.belrarex.minfin.sdetocde.bridge.gui;

import be.belrarex.minfin.sdetocde.bridge.TransformationParameterVO;

import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.charset.Charset;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * Encoding and Transformation properties dialog.
 * 
 */
public class STFParametersDialog extends JDialog {
    private static final long serialVersionUID = 1L;

    public static final String DEFAULT_ENCODING = "UTF-8";
    
    /**
     * Shown by the OK handler when all mandatory fields are present but a tax year fails the date
     * check.
     */
    public static final String taxYearList_invalid_msg = "The value for Tax Year list is not correct.\n" + 
    "It can be one or multiple dates in the format yyyy-mm-dd,\n" + 
    "multiple dates should be separated by a space.";
    
    TransformationParameterVO stfParameterVO;
    
    /**
     * Replaced by a new instance on each click of the edit button and disposed right after its
     * value is read back.
     */
    TaxYearListDialog taxYearListDialog;

    public STFParametersDialog(final JFrame frame, final TransformationParameterVO stfParameterVO) {
        super(frame, "Transformation Properties", true);

        this.setResizable(false);
        getContentPane().setLayout(null);
        // With the null layout each component below is placed by its own bounds, so moving one
        // means adjusting its neighbours by hand.
        this.setBounds(100, 100, 527, 530);
        
        this.stfParameterVO = stfParameterVO;
        
        JLabel label;
        label = new JLabel();
        label.setToolTipText("ISO 3166 alpha 2 Country Code");
        label.setText("Sending country");
        getContentPane().add(label);
        label.setBounds(45, 63, 108, 16);

        label = new JLabel();
        label.setToolTipText("ISO 3166 alpha 2 Country Code");
        label.setText("Receiving country");
        getContentPane().add(label);
        label.setBounds(45, 103, 108, 16);

        label = new JLabel();
        label.setToolTipText("<html>Free text expressing the restrictions for use of the information<P>" +
                "this message contains and the legal framework under which it is given</html>");
        label.setText("Warning");
        getContentPane().add(label);
        label.setBounds(45, 143, 108, 16);

        label = new JLabel();
        label.setToolTipText("<html>All necessary contact information about persons responsible for<P>and involved in the processing of the data transmitted in this message,<P> both legally and technically. Free text as this is not intended for automatic processing.</html>");
        label.setText("Contact");
        getContentPane().add(label);
        label.setBounds(45, 183, 108, 16);

        label = new JLabel();
        label.setToolTipText("Sender's unique identifier for this message");
        label.setText("Message Ref Id");
        getContentPane().add(label);
        label.setBounds(45, 223, 108, 16);
        
        label = new JLabel();
        label.setToolTipText("<html>A list of all tax years (separated by a space) for which <P>information is transmitted in documents of the current message.<P>To indicate a tax year, the date of the last day of that year is given.<P>Date format yyyy-mm-dd</html>");
        label.setText("Tax Year list");
        getContentPane().add(label);
        label.setBounds(45, 263, 108, 16);
        
        final JTextField sendingCountryTextField = new JTextField();
        sendingCountryTextField.setBounds(159, 60, 40, 22);
        // Both country fields use a JTextFieldLimit document built with 2 and true; the countries
        // are not part of the mandatory check in validateSTFParameterVO.
        sendingCountryTextField.setDocument(new JTextFieldLimit(2, true));
        getContentPane().add(sendingCountryTextField);

        final JTextField receivingCountryTextField = new JTextField();
        receivingCountryTextField.setBounds(159, 100, 40, 22);
        receivingCountryTextField.setDocument(new JTextFieldLimit(2, true));
        getContentPane().add(receivingCountryTextField);

        final JTextField warningTextField = new JTextField();
        warningTextField.setBounds(159, 140, 333, 22);
        getContentPane().add(warningTextField);

        final JTextField contactTextField = new JTextField();
        contactTextField.setBounds(159, 180, 333, 22);
        getContentPane().add(contactTextField);

        final JTextField messageRefIdTextField = new JTextField();
        messageRefIdTextField.setBounds(159, 220, 333, 22);
        getContentPane().add(messageRefIdTextField);

        final JTextField taxYearListTextField = new JTextField();
        // Not editable, so the tax year list changes only through the edit button handler, which
        // copies the value back from the VO.
        taxYearListTextField.setEditable(false);
        taxYearListTextField.setBounds(159, 260, 333, 22);
        getContentPane().add(taxYearListTextField);
        
        label = new JLabel();
        label.setToolTipText("Encoding type of the SMF input file");
        label.setText("Encoding");
        label.setBounds(45, 387, 66, 16);
        getContentPane().add(label);

        final JComboBox encodingComboBox = new JComboBox(charsets());
        encodingComboBox.setBounds(159, 383, 150, 22);
        getContentPane().add(encodingComboBox);
        // The combo box holds canonical charset names, so the stored encoding is preselected only
        // when written in that form, such as UTF-8.
        encodingComboBox.setSelectedItem(stfParameterVO.getSmftoStfEncoding());
        
        JButton okButton = new JButton();
        okButton.setBounds(386, 451, 106, 25);
        getContentPane().add(okButton);
        okButton.setText("OK");
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                // All fields are copied into the VO before validation, so rejected values remain
                // in it while the dialog stays open.
                stfParameterVO.setSendingCountry(sendingCountryTextField.getText());
                stfParameterVO.setReceivingCountry(receivingCountryTextField.getText());
                stfParameterVO.setWarning(warningTextField.getText());
                stfParameterVO.setContact(contactTextField.getText());
                stfParameterVO.setMessageRefId(messageRefIdTextField.getText());
                stfParameterVO.setTaxYearList(taxYearListTextField.getText());
                stfParameterVO.setSmftoStfEncoding((String)encodingComboBox.getSelectedItem());
                
                //validate the VO, display warning if one of the parameters is not defined
                if(!validateSTFParameterVO(stfParameterVO)) {
                    // The mandatory check must run first because the tax year check splits the
                    // list without a null check; passing it guarantees a non-null, non-blank list.
                    JOptionPane.showMessageDialog(frame, "Please enter all mandatory parameters.", "Transformation properties", JOptionPane.INFORMATION_MESSAGE);
                } else if (!validateSTFParameterTaxYearList(stfParameterVO)) {
                    JOptionPane.showMessageDialog(frame, taxYearList_invalid_msg, "Transformation properties", JOptionPane.INFORMATION_MESSAGE);
                } else {
                    setVisible(false);                    
                }
                
            }
        });
        
        JComponent messageSeparator = DefaultComponentFactory.getInstance()
                .createSeparator("&Message specification");
        messageSeparator.setBounds(20, 23, 472, 20);

        getContentPane().add(messageSeparator);

        JComponent encodingSeparator = DefaultComponentFactory.getInstance()
                .createSeparator("&SMF input encoding");
        encodingSeparator.setBounds(20, 344, 472, 20);

        getContentPane().add(encodingSeparator);        

        final JLabel messageRefIdRequiredLabel = new JLabel();
        // Red asterisks mark four of the five fields that validateSTFParameterVO requires; the
        // encoding is required too but has no marker.
        messageRefIdRequiredLabel.setForeground(Color.RED);
        messageRefIdRequiredLabel.setText("*");
        messageRefIdRequiredLabel.setBounds(145, 223, 11, 16);
        getContentPane().add(messageRefIdRequiredLabel);
        
        final JLabel contactRequiredLabel = new JLabel();
        contactRequiredLabel.setForeground(Color.RED);
        contactRequiredLabel.setText("*");
        contactRequiredLabel.setBounds(145, 183, 11, 16);
        getContentPane().add(contactRequiredLabel);
        
        final JLabel warningRequiredLabel = new JLabel();
        warningRequiredLabel.setForeground(Color.RED);
        warningRequiredLabel.setText("*");
        warningRequiredLabel.setBounds(145, 143, 11, 16);
        getContentPane().add(warningRequiredLabel);
        
        final JLabel taxYearListRequiredLabel = new JLabel();
        taxYearListRequiredLabel.setForeground(Color.RED);
        taxYearListRequiredLabel.setText("*");
        taxYearListRequiredLabel.setBounds(145, 263, 11, 16);
        getContentPane().add(taxYearListRequiredLabel);
        
        final JButton editTaxYearListButton = new JButton();
        editTaxYearListButton.addActionListener(new ActionListener() {
        	public void actionPerformed(final ActionEvent e) {
            	// The VO is handed to the tax year dialog, and once its constructor returns the
            	// read-only field is refreshed from the VO's tax year list.
            	taxYearListDialog = new TaxYearListDialog(frame, stfParameterVO);
            	taxYearListTextField.setText(stfParameterVO.getTaxYearList());
            	taxYearListDialog.dispose();
            }
        });
        editTaxYearListButton.setText("Edit Tax Year List");
        editTaxYearListButton.setBounds(360, 288, 132, 20);
        getContentPane().add(editTaxYearListButton);
        


        // On a modal dialog setVisible(true) blocks here until the dialog is hidden, so callers
        // read the VO after the constructor returns.
        setLocationRelativeTo(frame);
        setVisible(true);
    }

    
    private Vector charsets() {
        final SortedMap availCharsets = Charset.availableCharsets();
        final Vector charsets = new Vector();
        for (Iterator entrySetIt = availCharsets.entrySet().iterator(); entrySetIt
                .hasNext();) {
            Map.Entry entry = (Map.Entry) entrySetIt.next();
            String name = (String) entry.getKey();
            charsets.add(name);
        }
        return charsets;
    }   
    
    /**
     * Validate the whole VO. Check if all mandatory parameters are set.
     */
    public static boolean validateSTFParameterVO(final TransformationParameterVO vo) {
        // A value of only whitespace counts as missing because each string is trimmed before its
        // length check; sending and receiving country are not checked here.
        if(vo.getContact() == null || vo.getContact().trim().length() == 0 
                || vo.getMessageRefId() == null || vo.getMessageRefId().trim().length() == 0
                || vo.getTaxYearList() == null || vo.getTaxYearList().trim().length() == 0
                || vo.getWarning() == null || vo.getWarning().trim().length() == 0
                || vo.getSmftoStfEncoding() == null || vo.getSmftoStfEncoding().trim().length() == 0) return false;
        return true;
    } 

    /**
     * Validate the TaxYearList parameter
     * Needs to be a space separated list of individual tax years
     * ( YYYY-MM-DD) 
     */
    public static boolean validateSTFParameterTaxYearList(final TransformationParameterVO vo) {
       String taxYearList = vo.getTaxYearList();
       // Splitting on a single space turns doubled or leading spaces into empty items that fail
       // the length check, so '2010-12-31  2011-12-31' is rejected, while trailing spaces are
       // dropped by split and pass.
       String[] taxYears = taxYearList.split(" ");
       for (int i = 0 ; i < taxYears.length; i++) {
         String taxYear = taxYears[i];
         if(!validateSTFParameterTaxYear(taxYear)) return false;
       }
       
       return true;
    }

    /**
     * validate a tax year in YYYY-MM-DD format
     */
    private static boolean validateSTFParameterTaxYear(String taxYear) {
        //validate the TaxYearList

        if(taxYear.trim().length() != 10) return false;
        
         // Items must be exactly 10 characters after trimming, which already rules out '2011-1-1';
         // non-lenient parsing then rejects impossible dates such as '2011-02-30' instead of
         // rolling them into March.
         SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
         format.setLenient(false);
         ParsePosition pos = new ParsePosition(0);
         Date date = null;
         try { 
             // This parse overload signals failure through the error index and a null result, not
             // an exception. It ignores any text after the match, so the parse must also have
             // taken all 10 characters: "2011-1-1xx" parses as 2011-01-01 up to index 8.
             date = format.parse(taxYear, pos);
         } catch (Exception e){
             return false;
         }
         // For '2011-12-31' the parse returns a date, leaves the error index at -1 and stops at
         // index 10, so all three conditions hold and the item passes.
         if(date!=null && pos.getErrorIndex() == -1 && pos.getIndex() == 10) return true; 
        return false;
    }

}
