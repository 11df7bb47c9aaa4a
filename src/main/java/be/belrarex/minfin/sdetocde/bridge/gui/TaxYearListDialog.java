/*
 * Lets the user build a list of tax-year dates in a modal dialog and writes the list back into the
 * given TransformationParameterVO. The constructor loads the list from the VO's space-separated
 * string, builds the form and then blocks in setVisible until the dialog is hidden. Add builds a
 * yyyy-MM-dd string from the day, month and year fields and appends it to the shared listModel
 * only if strict date parsing accepts it. Remove drops the selected entry. OK joins the model's
 * entries with single spaces, stores that string in the VO and hides the dialog.
 */
package be.belrarex.minfin.sdetocde.bridge.gui;

import be.belrarex.minfin.sdetocde.bridge.TransformationParameterVO;

import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

public class TaxYearListDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	private JList list;
	private JTextField yearTextField;
	private JTextField monthTextField;
	private JTextField dayTextField;
	public static final String taxYearList_invalid_msg = "The value for Tax Year is not correct.";
	/**
	 * Holds the entries shown in the list; every button listener reads or changes it, and the VO
	 * string is only rebuilt from it when OK is pressed.
	 */
	DefaultListModel listModel;
	
	TransformationParameterVO stfParameterVO;

	/**
	 * Create the dialog.
	 */
	public TaxYearListDialog(final JFrame frame, final TransformationParameterVO stfParameterVO) {
		super(frame, "Transformation Properties", true);
		setTitle("Tax Year List");
		setResizable(false);
		// With a null layout, every component below is placed by its own setBounds call.
		getContentPane().setLayout(null);
		setBounds(100, 100, 380, 330);
		this.stfParameterVO = stfParameterVO;
		{
			JButton okButton = new JButton();
			okButton.setBounds(258, 251, 100, 25);
			getContentPane().add(okButton);
			okButton.setText("OK");
			okButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					//taxYear list
					int size = listModel.getSize();
					String taxYearList = "";
					
					// Joins the entries with a single space and adds none after the last, so
					// ["2009-01-01", "2010-01-01"] becomes "2009-01-01 2010-01-01". This matches
					// the split in fillTaxYearList.
					for (int i=0;i<size ;i++ )
					{
					    taxYearList += (String)listModel.getElementAt(i);
					    
					    if (i<size-1)
					    	taxYearList+=" ";
					}
					stfParameterVO.setTaxYearList(taxYearList);
					// The dialog is only hidden, not disposed, so the blocked setVisible call in
					// the constructor returns.
					TaxYearListDialog.this.hide();					
				}
			});
		}
		{
			JComponent separator = DefaultComponentFactory.getInstance().createSeparator("&Tax Year List");
			separator.setBounds(15, 23, 343, 20);
			getContentPane().add(separator);
		}
		
		{
		    dayTextField = new JTextField();
			dayTextField.setBounds(65, 185, 27, 20);
			dayTextField.setDocument(new JTextFieldNumberLimit(2, true));
			getContentPane().add(dayTextField);
			
			monthTextField = new JTextField();
			monthTextField.setBounds(146, 185, 27, 20);
			monthTextField.setDocument(new JTextFieldNumberLimit(2, true));
			getContentPane().add(monthTextField);
			
			yearTextField = new JTextField();
			yearTextField.setBounds(221, 185, 41, 20);
			yearTextField.setDocument(new JTextFieldNumberLimit(4, true));
			getContentPane().add(yearTextField);
		}
		
		{
			JLabel dayLabel = new JLabel();
			dayLabel.setText("Day");
			dayLabel.setBounds(35, 187, 24, 16);
			getContentPane().add(dayLabel);
			
		}
		{
			JLabel monthLabel = new JLabel();
			monthLabel.setText("Month");
			monthLabel.setBounds(104, 187, 40, 16);
			getContentPane().add(monthLabel);
			
		}
		{
			JLabel yearLabel = new JLabel();
			yearLabel.setText("Year");
			yearLabel.setBounds(188, 187, 30, 16);
			getContentPane().add(yearLabel);
			
		}
		
		{
			JButton addButton = new JButton();
			addButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
				    String date=createDateString();
				    // A rejected date leaves all three fields as typed so the user can correct
				    // them; only an accepted one clears them.
				    if (!validateSTFParameterTaxYear(date))
				    {
				    	JOptionPane.showMessageDialog(frame, taxYearList_invalid_msg, "TaxYearList", JOptionPane.WARNING_MESSAGE);
				    } else
				    {				    
					    listModel.addElement(date);
					    dayTextField.setText("");
					    monthTextField.setText("");
					    yearTextField.setText("");
				    }
				}			
			});
			addButton.setText("Add");
			addButton.setBounds(284, 185, 65, 20);
			getContentPane().add(addButton);
			
		}
		// The model must exist before fillTaxYearList and the JList use it. The listeners above
		// only read the field when clicked, which is after construction.
		listModel = new DefaultListModel();
		fillTaxYearList(stfParameterVO.getTaxYearList());		
	
		list = new JList(listModel);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		JScrollPane listScroller = new JScrollPane(list);
		listScroller.setBounds(35, 69, 90, 80);

		getContentPane().add(listScroller);			
		
		{
			JButton removeButton = new JButton();
			removeButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
				    int selectedIndex = list.getSelectedIndex();
				    // getSelectedIndex returns -1 when nothing is selected, so Remove then does
				    // nothing.
				    if (selectedIndex>-1)
					 listModel.remove(selectedIndex);
				}
			});
			removeButton.setText("Remove");
			removeButton.setBounds(148, 69, 80, 20);
			getContentPane().add(removeButton);
		}
		
		setLocationRelativeTo(frame);
		// The dialog is modal, so this call does not return until OK hides the dialog.
		setVisible(true);
	}

	private String createDateString() {
		// Pads month and day to two digits but leaves the year unchanged. Day "5", month "3" and
		// year "2009" give "2009-03-05". Empty fields give "-0-0", which fails the length check.
		return yearTextField.getText()+"-"+prependZero(monthTextField.getText())+"-"+prependZero(dayTextField.getText());
	}
	
    private String prependZero(String str)
    {
    	// Adds one "0" to strings shorter than two characters. Longer strings are returned as they
    	// are.
    	if ((str.length()-2)  < 0)
    		return "0"+ str;
    	
    	return str;
    	
    }
	
	private static boolean validateSTFParameterTaxYear(String taxYear) {
		// Only a 10-character string can match yyyy-MM-dd here. For example, year "209" gives
		// "209-03-05", which is 9 characters and is rejected.
		if (taxYear.trim().length() != 10)
			return false;

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		// Non-lenient parsing rejects dates that do not exist, such as 2009-02-30, instead of
		// rolling them into the next month.
		dateFormat.setLenient(false);
		ParsePosition pp = new ParsePosition(0);

		Date date = null;
		try {
			// The ParsePosition form of parse reports failure by returning null and setting the
			// error index rather than by throwing. Both are checked below.
			date = dateFormat.parse(taxYear, pp);
		} catch (Exception e) {
			return false;
		}
		if ((date != null) && (pp.getErrorIndex() == -1)) {
			return true;
		} else {
			
			return false;
		}
	}
	
	private void fillTaxYearList(String taxYearList)
	{
		if (taxYearList==null || taxYearList.length()==0)
			return;
		
		// Splits on single spaces, matching the way the OK button joins the entries.
		String[] taxYears= taxYearList.split(" ");
		
		for (int i=0;i<taxYears.length;i++)
		{
			String taxYear =taxYears[i];
			listModel.addElement(taxYear);
		}
	}
}
