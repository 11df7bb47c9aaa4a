/*
 * Shows a modal dialog in which the user picks the character encoding for the SMF output and
 * writes the choice into the given parameter object. The constructor blocks at setVisible(true)
 * until the dialog is hidden, and OK hides it only once the encoding is non-blank, so the caller
 * reads the object after the constructor returns.
 */
package be.belrarex.minfin.sdetocde.bridge.gui;

import be.belrarex.minfin.sdetocde.bridge.TransformationParameterVO;

import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.charset.Charset;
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

/**
 * SMFParameters dialog.
 * 
 */
public class SMFParametersDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	public static final String DEFAULT_ENCODING = "UTF-8";

	TransformationParameterVO smfParameterVO;

	public SMFParametersDialog(final JFrame frame, final TransformationParameterVO smfParameterVO) {
		super(frame, "Transformation Properties", true);

		setResizable(false);
		// With no layout manager, each component is placed only by the absolute bounds set below.
		getContentPane().setLayout(null);
		setBounds(100, 100, 527, 220);

		this.smfParameterVO = smfParameterVO;

		JLabel encodingLabel;
		encodingLabel = new JLabel();
		encodingLabel
				.setToolTipText("Encoding type of the SMF output file");
		encodingLabel.setText("Encoding");
		encodingLabel.setBounds(35, 69, 66, 16);
		getContentPane().add(encodingLabel);

		final JComboBox encodingComboBox = new JComboBox(charsets());
		encodingComboBox.setBounds(149, 65, 150, 22);
		getContentPane().add(encodingComboBox);
		// Charset.availableCharsets is keyed by canonical name, so the stored encoding is
		// preselected only when it is written in that form, such as UTF-8.
		encodingComboBox.setSelectedItem(smfParameterVO.getStfToSmfEncoding());

		JButton okButton = new JButton();
		okButton.setBounds(376, 133, 106, 25);
		getContentPane().add(okButton);
		okButton.setText("OK");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				// The VO is updated before validation, so a rejected value is still left in it
				// while the warning is shown.
				smfParameterVO.setStfToSmfEncoding((String) encodingComboBox
						.getSelectedItem());

				// validate the VO, display warning if one of the parameters is
				// not defined
				if (!validateSMFParameterVO(smfParameterVO)) {
					JOptionPane.showMessageDialog(frame,
							"Please enter all mandatory parameters.",
							"Transformation properties", JOptionPane.INFORMATION_MESSAGE);
				} else {
					setVisible(false);
				}
			}
		});

		JComponent encodingSeparator = DefaultComponentFactory.getInstance()
				.createSeparator("&SMF output encoding");
		encodingSeparator.setBounds(10, 26, 472, 20);

		getContentPane().add(encodingSeparator);

		setLocationRelativeTo(frame);
		setVisible(true);
	}

	private Vector charsets() {
		final SortedMap availCharsets = Charset.availableCharsets();
		final Vector charsets = new Vector();
		// The map is sorted by name, so the combo box lists encodings alphabetically.
		for (Iterator entrySetIt = availCharsets.entrySet().iterator(); entrySetIt.hasNext();) {
			Map.Entry entry = (Map.Entry) entrySetIt.next();
			String name = (String) entry.getKey();
			charsets.add(name);
		}
		return charsets;
	}

	/**
	 * Validate the whole VO. Check if all mandatory parameters are set.
	 */
	public static boolean validateSMFParameterVO(final TransformationParameterVO vo) {
		// An encoding made only of spaces counts as missing, since it is trimmed before the length
		// check.
		if (vo.getStfToSmfEncoding() == null || vo.getStfToSmfEncoding().trim().length() == 0)
			return false;
		return true;
	}
}
