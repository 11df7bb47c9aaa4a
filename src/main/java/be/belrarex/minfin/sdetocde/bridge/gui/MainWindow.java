/*
 * Swing front end that converts a file between the SMF and STF formats with OECDBridge, and
 * validates the STF schema or the SMF record checks. Buttons fill the shared transfParameterVO and
 * the file fields, then startTransformation or validateSTF checks the input on the event dispatch
 * thread and hands the slow work to one worker Thread kept in the thread field. Workers push every
 * component update and dialog back through runOnEventThread, and a finally block re-enables the
 * GUI. Validation errors are kept in validationErrors so the Save Errors button can write the full
 * list to a file.
 */
package be.belrarex.minfin.sdetocde.bridge.gui;

import be.belrarex.minfin.sdetocde.bridge.BridgeException;
import be.belrarex.minfin.sdetocde.bridge.OECDBridge;
import be.belrarex.minfin.sdetocde.bridge.TransformationParameterVO;
import be.belrarex.minfin.sdetocde.bridge.validation.BridgeSchemaValidationErrorHandler;

import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.FocusManager;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class MainWindow {

	private static final String BRIDGE_VERSION = "1.0";
	/**
	 * Dialog kinds passed to chooseFile. Any value other than OPENDIALOG or SAVEDIALOG gets a
	 * chooser whose approve button reads "Select".
	 */
	private static final int OPENDIALOG = 1;
	private static final int SAVEDIALOG = 2;
	private static final int SELECTDIALOG = 3;
	/**
	 * Values for validationErrorType. They record which check produced validationErrors, and
	 * saveErrorReport uses that to pick its title line.
	 */
	private static final int VALIDATION_ERROR_SMF = 1;
	private static final int VALIDATION_ERROR_STF = 2;
	private JButton smfParametersButton;
	private JButton validateButton; 
	private JButton saveAsButton;
	private JButton targetFileSelectButton;
	private JTextArea messagesTextArea;

	private JFrame frame;
	private STFParametersDialog stfParametersDialog;
	private SMFParametersDialog smfParametersDialog;
	private TransformDialog transformDialog;
	JTextField inputFileNameTextField;
	JTextField outputFileNameTextField;
	JButton startTransformationButton;
	JButton fileSelectButton;
	JButton stfParametersButton;
	JRadioButton transformSmfToRadioButton;
	JRadioButton transformStfToRadioButton;
	JScrollPane scrollPane;
	private TransformationParameterVO transfParameterVO = new TransformationParameterVO();
	/**
	 * Direction of the conversion, set only by the two radio buttons. The worker threads read it,
	 * and it also picks the extension that is proposed for the target file.
	 */
	private boolean smfToSTF = true;
	private OECDBridge bridge;
	/**
	 * Full error list from the last validation, never cut to the display limit. It is replaced
	 * when a run produces errors and cleared to null when a new run starts.
	 */
	private List validationErrors;
	private int validationErrorType = 0;
	
	
	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// The window is built, the header lines are printed into the message area, and then the
		// frame is shown. A failure anywhere in that chain is only printed to the console.
		try {
			MainWindow window = new MainWindow();
			window.initializeMessages();
			window.frame.setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Create the application.
	 */
	public MainWindow() {
		//use the native look and feel
		try {
			// This runs before initialize() so that the components created there pick up the
			// system look and feel. If it fails, Swing's default look is kept.
			UIManager.setLookAndFeel(
					UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		initialize();
	}
	
	/**
	 * Prints the version and contact lines. clearMessages calls this again, so each new run starts
	 * with the same header.
	 */
	public void initializeMessages() {
		addMessage ("OECD SMF-STF Bridge version " +BRIDGE_VERSION);
		addMessage ("In case of problems, please contact us at helpdesk@smf-bridge.example");
		addMessage("");
	}

	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize() {
		frame = new JFrame();
		frame.setResizable(false);
		frame.setTitle("OECD SMF-STF Bridge");
		// A null layout places every component at the bounds given below, and the frame is not
		// resizable, so those fixed positions stay valid.
		frame.getContentPane().setLayout(null);
		frame.setBounds(250, 200, 540, 610);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		startTransformationButton = new JButton();
		startTransformationButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				startTransformation();
			}
		});

		startTransformationButton.setText("Start Transformation");
		startTransformationButton.setBounds(325, 403, 160, 25);
		frame.getContentPane().add(startTransformationButton);

		stfParametersButton = new JButton();
		stfParametersButton.setMargin(new Insets(2, 5, 2, 5));
		stfParametersButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// On the first click the default encoding is set before the dialog is built, so
				// the dialog opens with it. Later clicks call show() on the same dialog, which
				// keeps what the user entered before.
				if (stfParametersDialog == null) {
					transfParameterVO.setSmftoStfEncoding(STFParametersDialog.DEFAULT_ENCODING);
					stfParametersDialog = new STFParametersDialog(frame,transfParameterVO);
				}
				else {
					stfParametersDialog.show();
				}
			}
		});

		stfParametersButton.setText("Transformation Parameters");
		stfParametersButton.setBounds(310, 150, 175, 25);
		frame.getContentPane().add(stfParametersButton);

		smfParametersButton = new JButton();
		smfParametersButton.setMargin(new Insets(2, 5, 2, 5));
		smfParametersButton.setText("Transformation Parameters");
		smfParametersButton.setBounds(310, 180, 175, 25);
		frame.getContentPane().add(smfParametersButton);
		smfParametersButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// This mirrors the STF parameters button for the other direction. Only one of the
				// two buttons is visible at a time, and the radio buttons switch between them.
				if (smfParametersDialog == null) {
					transfParameterVO.setStfToSmfEncoding(SMFParametersDialog.DEFAULT_ENCODING);
					smfParametersDialog = new SMFParametersDialog(frame,transfParameterVO);
				}
				else {
					smfParametersDialog.show();
				}
			}
		});
		// SMF to STF is the default selection, so only the STF parameters button starts visible.
		smfParametersButton.setVisible(false);


		inputFileNameTextField = new JTextField();
		inputFileNameTextField.setBounds(136, 281, 312, 25);
		frame.getContentPane().add(inputFileNameTextField);

		JLabel inputFileNameLabel = new JLabel();
		inputFileNameLabel.setText("Input file name");
		inputFileNameLabel.setBounds(38, 285, 89, 16);
		frame.getContentPane().add(inputFileNameLabel);

		// Each radio button sets the direction flag and toggles which parameters button is
		// visible. Changing direction later does not rename a target file that was already
		// proposed.
		transformSmfToRadioButton = new JRadioButton();
		transformSmfToRadioButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				stfParametersButton.setVisible(true);
				smfParametersButton.setVisible(false);
				smfToSTF = true;
			}
		});
		transformSmfToRadioButton.setSelected(true);
		transformSmfToRadioButton.setText("Transform SMF to STF");
		transformSmfToRadioButton.setBounds(38, 150, 160, 24);
		frame.getContentPane().add(transformSmfToRadioButton);

		transformStfToRadioButton = new JRadioButton();
		transformStfToRadioButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				stfParametersButton.setVisible(false);
				smfParametersButton.setVisible(true);
				smfToSTF = false;
		}
	});
		transformStfToRadioButton.setText("Transform STF to SMF");
		transformStfToRadioButton.setBounds(38, 180, 150, 24);
		frame.getContentPane().add(transformStfToRadioButton);

		// The group makes the two radio buttons exclusive. Selecting one deselects the other
		// without any extra code.
		final ButtonGroup group = new ButtonGroup();
		group.add(transformStfToRadioButton);
		group.add(transformSmfToRadioButton);

		fileSelectButton = new JButton();
		fileSelectButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				String fileName = chooseFile(OPENDIALOG);
				if (fileName != null) {
					inputFileNameTextField.setText(fileName);
					String outputFileName;
					// Everything after the last dot is swapped for the extension of the target
					// format. For example, with SMF to STF selected, "/data/in.smf" becomes
					// "/data/in.stf". A name with no dot simply gets the extension appended.
					int extPos = fileName.lastIndexOf(".");
					if (extPos != -1)
						outputFileName = fileName.substring(0, extPos);
					else outputFileName = fileName;
					outputFileNameTextField.setText(outputFileName + (smfToSTF ? ".stf":".smf"));
				}
			}
		});
		fileSelectButton.setText("...");
		fileSelectButton.setBounds(454, 281, 31, 25);
		frame.getContentPane().add(fileSelectButton);

		final JComponent transformationTypeSeparator = DefaultComponentFactory.getInstance().createSeparator("&Type of transformation");
		transformationTypeSeparator.setBounds(24, 114, 485, 20);
		frame.getContentPane().add(transformationTypeSeparator);

		final JComponent inputOutputSeparator = DefaultComponentFactory.getInstance().createSeparator("Input and Output");
		inputOutputSeparator.setBounds(24, 239, 485, 26);
		frame.getContentPane().add(inputOutputSeparator);

		outputFileNameTextField = new JTextField();
		outputFileNameTextField.setBounds(136, 326, 312, 25);
		frame.getContentPane().add(outputFileNameTextField);


		// When the target name changes, the Validate and Save Errors buttons are hidden, because
		// they refer to the file that was produced or checked before.
		outputFileNameTextField.addFocusListener(new FocusAdapter() {
			// This starts empty, so the first focus loss with any text in the field counts as a
			// change. Losing focus with the same text as last time does nothing.
			String lastChange = "";
			public void focusLost(FocusEvent evt) {
				String currentText = outputFileNameTextField.getText();
				if (!lastChange.equals(currentText)) {
					lastChange = currentText;
					//the target file name changed, so reset the validate and save buttons
					resetValidateButton();
				}
			}
		});

		final JLabel targetFileNameLabel = new JLabel();
		targetFileNameLabel.setText("Target file name");
		targetFileNameLabel.setBounds(38, 330, 92, 16);
		frame.getContentPane().add(targetFileNameLabel);

		messagesTextArea = new JTextArea();
		messagesTextArea.setWrapStyleWord(true);
		messagesTextArea.setLineWrap(false);

		messagesTextArea.setEditable(false);
		scrollPane = new JScrollPane(messagesTextArea);
		scrollPane.setBounds(24, 468, 485, 100);
		frame.getContentPane().add(scrollPane);

		messagesTextArea.setFont(new Font("SansSerif", Font.PLAIN, 11));
		new TextAreaPopup(frame, messagesTextArea, this);

		final JComponent messagesSeparator = DefaultComponentFactory.getInstance().createSeparator("Transformation messages");
		messagesSeparator.setBounds(24, 446, 485, 16);
		frame.getContentPane().add(messagesSeparator);

		// createImageIcon returns null when the image is missing, and the label then simply shows
		// no picture.
		ImageIcon icon = createImageIcon("images/OECD_logo.jpg","");
		final JLabel OECDlabel = new JLabel(icon);
		OECDlabel.setBounds(24, 16, 181, 70);
		frame.getContentPane().add(OECDlabel);

		final JLabel oecdSmfstfBridgeLabel = new JLabel();
		oecdSmfstfBridgeLabel.setFont(new Font("Arial", Font.BOLD, 12));
		oecdSmfstfBridgeLabel.setText("OECD SMF-STF Bridge Transformation Tool");
		oecdSmfstfBridgeLabel.setBounds(226, 43, 259, 16);
		frame.getContentPane().add(oecdSmfstfBridgeLabel);

		final JLabel oecdSmfstfBridgeVersionLabel = new JLabel();
		oecdSmfstfBridgeVersionLabel.setFont(new Font("Arial", Font.PLAIN, 12));
		oecdSmfstfBridgeVersionLabel.setText("Version 1.0");
		oecdSmfstfBridgeVersionLabel.setBounds(315, 67, 100, 16);
		frame.getContentPane().add(oecdSmfstfBridgeVersionLabel);
		
		targetFileSelectButton = new JButton();
		targetFileSelectButton.setText("...");
		targetFileSelectButton.setBounds(454, 326, 31, 25);
		frame.getContentPane().add(targetFileSelectButton);
		targetFileSelectButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				String fileName = chooseFile(SELECTDIALOG);
				if (fileName != null) {
					outputFileNameTextField.setText(fileName);
				}
			}
		});

		// This button is hidden until an SMF to STF run succeeds. It validates the target file,
		// not the input file.
		validateButton = new JButton();
		validateButton.setText("Validate STF");
		validateButton.setBounds(204, 403, 106, 25);
		frame.getContentPane().add(validateButton);
		validateButton.setVisible(false);
		validateButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				validateSTF(); 
			}
		});

		saveAsButton = new JButton();
		saveAsButton.setText("Save Errors ...");
		// This button sits almost on the same spot as the Validate button. The flows show them one
		// at a time: validateSTF hides Validate when it shows this button, and resetValidateButton
		// hides both.
		saveAsButton.setBounds(194, 403, 116, 25);
		frame.getContentPane().add(saveAsButton);
		saveAsButton.setVisible(false);
		saveAsButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				String fileName = chooseFile(SAVEDIALOG);
				if (fileName != null) {
					saveErrorReport(fileName, outputFileNameTextField.getText());
				} 
			}
		});
		
		//This button is used as a Point of Contact button
		final JButton pocButton = new JButton();
		// If loading the icon resource throws, for example when it cannot be found, the button
		// falls back to a short text label.
		try {
			ClassLoader cl = this.getClass().getClassLoader();
			Icon newIcon = new ImageIcon(cl.getResource("images/info.gif"));
			pocButton.setIcon(newIcon);
		}
		catch (Exception e) {
			pocButton.setText("PoC");
		}
		pocButton.setToolTipText("Point of Contact");
		pocButton.setBounds(24, 394, 34, 34);
		frame.getContentPane().add(pocButton);
		pocButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				JOptionPane.showMessageDialog(frame, "For any inquiry or comments, please contact us at helpdesk@smf-bridge.example", "Point of Contact", JOptionPane.INFORMATION_MESSAGE);
			}
		});

	}

	/**
	 * Opens a modal chooser of the requested kind. It returns the absolute path of the chosen
	 * file, or null when the user cancels or closes the chooser.
	 */
	public String chooseFile(int dialogType) {
		JFileChooser fileChooser = new JFileChooser();
		int returnVal;
		if (dialogType == OPENDIALOG) returnVal = fileChooser.showOpenDialog(frame);
		else if (dialogType == SAVEDIALOG) returnVal = fileChooser.showSaveDialog(frame);
		else returnVal = fileChooser.showDialog(frame,"Select");
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File file = fileChooser.getSelectedFile();
			return file.getAbsolutePath();
		}
		return null;

	}


	/**
	 * Locks every input while a worker runs, so the direction, file names and parameters cannot
	 * change under it. The Validate button is included here.
	 */
	private void disableGUI() {
		startTransformationButton.setEnabled(false);
		fileSelectButton.setEnabled(false);
		targetFileSelectButton.setEnabled(false);
		stfParametersButton.setEnabled(false);
		smfParametersButton.setEnabled(false);
		inputFileNameTextField.setEditable(false);
		outputFileNameTextField.setEditable(false);
		transformSmfToRadioButton.setEnabled(false);
		transformStfToRadioButton.setEnabled(false);
		validateButton.setEnabled(false);
		frame.setCursor(new Cursor(Cursor.WAIT_CURSOR));
	}

	/**
	 * The Validate button is left alone here. Callers decide on their own whether it is enabled or
	 * shown.
	 */
	private void enableGUI() {
		startTransformationButton.setEnabled(true);
		fileSelectButton.setEnabled(true);
		targetFileSelectButton.setEnabled(true);
		stfParametersButton.setEnabled(true);
		smfParametersButton.setEnabled(true);
		inputFileNameTextField.setEditable(true);
		outputFileNameTextField.setEditable(true);
		transformSmfToRadioButton.setEnabled(true);
		transformStfToRadioButton.setEnabled(true);
		frame.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		frame.repaint();
	}

	/**
	 * Hides and disables both result buttons, then repaints so they disappear at once. It is
	 * called at the start of each transformation and whenever the target name changes.
	 */
	private void resetValidateButton() {
		validateButton.setEnabled(false);
		validateButton.setVisible(false);
		validateButton.repaint();
		saveAsButton.setEnabled(false);
		saveAsButton.setVisible(false);
		saveAsButton.repaint();
		frame.repaint();
	}

	private void showSaveAsButton() {
		saveAsButton.setVisible(true);
		saveAsButton.setEnabled(true);
	}

	private void showValidateButton() {
		validateButton.setEnabled(true);
		validateButton.setVisible(true);
	}

	private void hideValidateButton() {
		validateButton.setEnabled(false);
		validateButton.setVisible(false);
	}

	/**
	 * Requires transformDialog to be set, which startTransformation does before starting its
	 * worker. The dialog is only disposed if it is still visible, so calling this twice is
	 * harmless.
	 */
	private void closeTransformDialog() {
		if (transformDialog.isVisible()) { 
			transformDialog.setVisible(false);
			transformDialog.dispose();
		}
	}


	/**
	 * The last worker that was started, from either a transformation or a validation.
	 * stopTransformation acts on whichever of the two this holds.
	 */
	Thread thread = null;
	/**
	 * Upper bound on the error lines written into the message area. The saved report still
	 * contains every error.
	 */
	private final static int max_errors_in_display = 2000;
	/**
	 * Checks the inputs on the event dispatch thread, and any failed check shows an error and
	 * returns before anything is locked. Then it runs the conversion on a worker. For SMF to STF
	 * it does a chunked transformation that reports a record count. For STF to SMF it validates
	 * the STF first, checks memory, picks a stylesheet for the STF version, transforms, and then
	 * validates the SMF it produced.
	 */
	public void startTransformation() {
		resetValidateButton();
		// Results from the previous run are dropped, so Save Errors can never write errors that
		// belong to an earlier file.
		if (validationErrors != null) {
			validationErrors.clear();
			validationErrors = null;
		}
		if ((inputFileNameTextField.getText() == null) || (inputFileNameTextField.getText().trim().length() == 0)) {
			JOptionPane.showMessageDialog(frame, "Please enter a input file name", "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		if ((outputFileNameTextField.getText() == null) || (outputFileNameTextField.getText().trim().length() == 0)) {
			JOptionPane.showMessageDialog(frame, "Please enter a target file name", "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}

		final File inputFile = new File(inputFileNameTextField.getText());
		if (!inputFile.exists()) {
			JOptionPane.showMessageDialog(frame, "The input file does not exist", "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// An existing target is refused before validFileName runs. This matters because
		// validFileName creates and deletes the file while probing it.
		final File target = new File(outputFileNameTextField.getText());
		if (target.exists()) {
			JOptionPane.showMessageDialog(frame, "The target file already exists, please choose a different file name", "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		if (!this.validFileName(outputFileNameTextField.getText())) {
			JOptionPane.showMessageDialog(frame, "Please enter a correct target file name (fully qualified)", "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}

		// The parameter checks apply only to SMF to STF. The other direction fills in its encoding
		// itself on the worker.
		if (smfToSTF) {
			if (!STFParametersDialog.validateSTFParameterVO(transfParameterVO)) {
				JOptionPane.showMessageDialog(frame, "Please enter all mandatory transformation parameters.", 
						"Transformation properties", JOptionPane.ERROR_MESSAGE);
				return;
			}
			if (!STFParametersDialog.validateSTFParameterTaxYearList(transfParameterVO)) {
				JOptionPane.showMessageDialog(frame, "The value for Tax Year list is not correct.\n" +
						"It can be one or multiple dates in the format yyyy-mm-dd,\n" +
				"multiple dates should be separated by a space.","Transformation properties", JOptionPane.ERROR_MESSAGE);
				return;
			}
		}

		// Each run gets a new bridge. stopTransformation calls haltTransformation on this same
		// instance.
		bridge = new OECDBridge();
		disableGUI();
		clearMessages();
		addMessage("Transformation started ...");

		// Work done here must not touch Swing directly. Every message and dialog goes through
		// runOnEventThread, which waits for the event thread to finish that step.
		thread = new Thread( new Runnable () {
			public void run() {
				try {
					boolean valid = true;
					if (smfToSTF) {
						int nrRecords = bridge.smfToSTFInChuncks(inputFileNameTextField.getText(),outputFileNameTextField.getText(), transfParameterVO);
						runOnEventThread(new Runnable() {
							public void run() {
								addMessage("Transformation ended (" + nrRecords + " records processed, encoding used: " + transfParameterVO.getSmftoStfEncoding() + ")");
							}
						});
					}
					else {
						// The worker lowers its own priority for the STF to SMF path, which
						// includes the schema validation, so the GUI stays responsive.
						thread.setPriority(Thread.NORM_PRIORITY - 2);

						// The input STF is checked against the schema before any conversion. If it
						// has errors, no SMF file is written and the errors become savable.
						BridgeSchemaValidationErrorHandler erh = bridge.validateStf(inputFileNameTextField.getText());
						if (erh.containsErrors()) {
							runOnEventThread(new Runnable() {
								public void run() {
									validationErrors = new ArrayList<String>(erh.getErrors());
									validationErrorType = VALIDATION_ERROR_STF;
									displayValidationErrors(validationErrors);
									showSaveAsButton();
									JOptionPane.showMessageDialog(frame, "The STF file is not valid following the schema definition\n" +
									"The errors can be saved to a file via the 'Save Errors' button","Validation", JOptionPane.WARNING_MESSAGE);
									closeStopConfirmDialog();
									closeTransformDialog();
								}
							});
							// This return still runs the finally block, which re-enables the GUI
							// and closes the progress dialog.
							return;
						}
						if (transfParameterVO.getStfToSmfEncoding() == null)
							//default to UTF-8 when no encoding was chosen
							transfParameterVO.setStfToSmfEncoding(SMFParametersDialog.DEFAULT_ENCODING);
						
						// The input size is passed in whole megabytes, using integer division by
						// 1,000,000. A file of 250,000,000 bytes becomes 250, which maps to 1000
						// MB in calculateRequiredMemoryForSMF.
						if (!MainWindow.this.verifyRequiredMemory((int) (new File(inputFileNameTextField.getText()).length()/1000000)))
							return;

						// The stylesheet is chosen from the input's STF version. A version that
						// cannot be detected surfaces as a BridgeException, whose detailed message
						// covers STF_VERSION_DETECTION_FAILED.
						String stylesheet = bridge.getStylesheetForSTFVersion(inputFileNameTextField.getText(), transfParameterVO.getStfToSmfEncoding());
						bridge.stfToSMFWithoutValidation(inputFileNameTextField.getText(),outputFileNameTextField.getText(), stylesheet, transfParameterVO);
						runOnEventThread(new Runnable() {
							public void run() {
								addMessage("Transformation ended (SMF encoded in: " + transfParameterVO.getStfToSmfEncoding() + ")");
							}
						});
						// The SMF that was just written is checked next. A null or empty list
						// means it passed, and any entries are shown and made savable.
						ArrayList errorList = bridge.validateSMF(outputFileNameTextField.getText(), transfParameterVO.getStfToSmfEncoding());
						if ((errorList != null) && (errorList.size() > 0)) {
							runOnEventThread(new Runnable() {
								public void run() {
									validationErrors = errorList;
									validationErrorType = VALIDATION_ERROR_SMF;
									displayValidationErrors(validationErrors);
									showSaveAsButton();
								}
							});
							// SMF errors do not stop the run. They only switch the final dialog
							// from success to a warning about record length.
							valid = false;
						}
					}
					final boolean result = valid;
					runOnEventThread(new Runnable() {
						public void run() {
							closeStopConfirmDialog();
							closeTransformDialog();
							if (result) JOptionPane.showMessageDialog(frame, "Transformation successful","Info", JOptionPane.INFORMATION_MESSAGE);
							else  JOptionPane.showMessageDialog(frame,"Transformation ended, but the SMF file has one or more records that do not meet the SMF record length.","Transformation result",JOptionPane.WARNING_MESSAGE);
							// Only a produced STF can be validated afterwards, so the Validate
							// button appears only for that direction.
							if (smfToSTF) showValidateButton();
						}
					});
				} catch (BridgeException e) {
					runOnEventThread(new Runnable() {
						public void run() {
							closeStopConfirmDialog();
						}
					});
					// A failed run removes the partial target file before reporting, so the next
					// run does not hit the "already exists" check.
					target.delete();
					// A BridgeException that wraps a ThreadDeath, or one of type
					// TRANSFORMATION_INTERRUPTED, ends quietly without an error dialog.
					if (skipException(e)) return;
					if ("TRANSFORMATION_INTERRUPTED".equals(e.getType())) return;
					e.printStackTrace(System.err);
					runOnEventThread(new Runnable() {
						public void run() {
							addMessage(translateDetailedMessage(e.getType(), e));
							JOptionPane.showMessageDialog(frame, translateMessage(e.getType()), "Error", JOptionPane.ERROR_MESSAGE);
						}
					});
				} 
				catch (Throwable ex) {
					// thread.stop() can also reach the worker as a bare ThreadDeath. That stop was
					// asked for and stopTransformation() has already reported it.
					if (ex instanceof ThreadDeath) {
						target.delete();
						return;
					}
					runOnEventThread(new Runnable() {
						public void run() {
							closeStopConfirmDialog();
							addMessage("A technical error occurred: " + ex.toString());
							ex.printStackTrace(System.err);
							JOptionPane.showMessageDialog(frame, "A technical error occurred: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
						}
					});
					target.delete();
					return;
				}
				finally {
					// Runs after every path, including the early returns, so the GUI is always
					// unlocked and the progress dialog closed once the worker ends.
					runOnEventThread(new Runnable() {
						public void run() {
							MainWindow.this.enableGUI();
							MainWindow.this.closeTransformDialog();
						}
					});
				}
			}
		});
		// The time estimate comes from the input size only and is passed on to TransformDialog.
		int requiredTime;	
		if (smfToSTF) requiredTime = calculateRequiredTimeToSTF(inputFile.length());
		else requiredTime = calculateRequiredTimeToSMF(inputFile.length());
		// The field is assigned before the worker starts, so the worker's calls to
		// closeTransformDialog find a dialog.
		transformDialog = new TransformDialog(frame, this, requiredTime);
		thread.start();
	}

	/**
	 * Validates the target file named in the output field, which is the STF produced by the last
	 * run, on a low-priority worker. The GUI is locked while it runs.
	 */
	public void validateSTF() {
		final OECDBridge bridge = new OECDBridge();
		// The file name is read once on the event thread, so the worker is not affected by later
		// edits to the field.
		final String fileName = outputFileNameTextField.getText();
		if (validationErrors != null) {
			validationErrors.clear();
			validationErrors = null;
		}
		disableGUI();
		addMessage("Validation started ...");

		thread = new Thread( new Runnable () {      
			BridgeSchemaValidationErrorHandler erh = null;

			public void run() {
				try {
					thread.setPriority(Thread.NORM_PRIORITY - 2);
					erh = bridge.validateStf(fileName);
					runOnEventThread(new Runnable() {
						public void run() {
							if (erh.containsErrors()) {
								validationErrors = new ArrayList<String>(erh.getErrors());
								validationErrorType = VALIDATION_ERROR_STF;
								displayValidationErrors(validationErrors);
								hideValidateButton();
								showSaveAsButton();
								JOptionPane.showMessageDialog(frame,"The STF file is not valid following the schema definition\n" +
								"The errors can be saved to a file via the 'Save Errors As' button","Validation", JOptionPane.WARNING_MESSAGE);
							}
							else {
								addMessage("Validation ended");
								JOptionPane.showMessageDialog(frame, "The STF file is valid following the schema definition","Validation",JOptionPane.INFORMATION_MESSAGE);
							}
						}
					});

				} catch (Throwable e) {
					runOnEventThread(new Runnable() {
						public void run() {
							addMessage("A technical error occurred: " + e.toString());
							e.printStackTrace();
							JOptionPane.showMessageDialog(frame,"A technical error occurred when performing the validation: " + e.getMessage()+ "","Validation", JOptionPane.ERROR_MESSAGE);
							// erh is non-null here only when validateStf returned and the failure
							// came afterwards. In that case the errors it collected are still
							// shown.
							if (erh != null && erh.getErrors() != null && erh.getErrors().size() > 0) {
								validationErrors = new ArrayList<String>(erh.getErrors());
								validationErrorType = VALIDATION_ERROR_STF;
								displayValidationErrors(validationErrors);
							}
						}
					});
				}
				finally {
					runOnEventThread(new Runnable() {
						public void run() {
							MainWindow.this.enableGUI();
							// enableGUI does not touch the Validate button, so it is re-enabled
							// here to allow another validation.
							validateButton.setEnabled(true);
						}
					});
				}
			}}); 
		thread.start();
	}




	/**
	 * Asks for confirmation, then stops the worker. SMF to STF is halted through the bridge, and
	 * STF to SMF is stopped by stopping the thread. In the second case the worker's ThreadDeath
	 * handling deletes the partial target file.
	 */
	public void stopTransformation() {
		if (!thread.isAlive()) return;
		int response = JOptionPane.showConfirmDialog(frame, "Are you sure you want to stop the transformation ?","Stop Transformation", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE); 
		switch (response) {
			case JOptionPane.YES_OPTION:
				// The worker may have finished while the confirmation was open, and its own
				// cleanup has then already run. This check skips the stop in that case.
				if (thread.isAlive()) { 
					if (smfToSTF) bridge.haltTransformation();
					else {
						thread.stop();
					}
					MainWindow.this.enableGUI();
					addMessage("Transformation interrupted by user");
					closeTransformDialog();
				}
				break;
			default: return; 
		}
	}



	/**
	 * Writes a count header and at most max_errors_in_display lines. For example, with 5000 errors
	 * the header reads 5000, a warning follows, and the first 2000 lines are shown.
	 */
	private void displayValidationErrors(List errors) {
		addMessage ("\nValidation errors (" + errors.size()+"):");
		// The buffer is sized at about 100 characters per displayed line, based on the capped
		// count rather than the full list.
		StringBuffer buffer = new StringBuffer((errors.size() > max_errors_in_display ? max_errors_in_display : errors.size()) *100);
		Iterator it = errors.iterator();
		int i = 0;
		while (it.hasNext() && i < max_errors_in_display) {
			i++;
			String error = (String)it.next();
			buffer.append(error + "\n");
		}
		if (errors.size() > max_errors_in_display) addMessage("WARNING: Only the first "+ max_errors_in_display + " errors are displayed, the complete list of errors can be obtained by saving the errors to a file.");
		addMessage(buffer.toString());
	}

	/**
	 * Writes the environment line, a title chosen by validationErrorType, a blank line, and then
	 * every stored error, one per line. It relies on validationErrors being set, which holds
	 * whenever Save Errors is visible. A write failure is reported in a dialog.
	 */
	private void saveErrorReport (String fileName, String validatedFile) {
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(fileName))) {
			writer.write(bridgeInfo());
			writer.newLine();
			if (validationErrorType == VALIDATION_ERROR_STF)
				writer.write("Validation errors (as a result of validating against the STF XML schema definition) for file: " + validatedFile);
			else writer.write ("Validation errors for file: "+validatedFile);
			writer.newLine();
			writer.newLine();
			Iterator it = validationErrors.iterator();
			while (it.hasNext()) {
				String error = (String)it.next();
				writer.write(error);
				writer.newLine();
			}
			writer.close();
		}   catch (IOException e) {
			JOptionPane.showMessageDialog(frame, "The errors could not be saved: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}


	/**
	 * Builds a single line with the bridge version and the Java runtime and OS versions read from
	 * the system properties. It heads every saved error report.
	 */
	private String bridgeInfo() {
		Properties sysProps = System.getProperties();
		String bridgeInfo = "Bridge version " + BRIDGE_VERSION;
		bridgeInfo += ", java runtime version '"+ sysProps.get("java.runtime.version"); 
		bridgeInfo += "', os name '"+ sysProps.get("os.name");
		bridgeInfo += "', os version '"+ sysProps.get("os.version") + "'";
		return  bridgeInfo;
	}

	/**
	 * Accepts only a name with an existing parent directory, so a bare name such as "out.stf"
	 * fails, which is why the message asks for a fully qualified name. It then proves the file can
	 * be created by creating it and deleting it again.
	 */
	private boolean validFileName(String fileName) {
		File target = new File(fileName);
		File parent = target.getParentFile();
		if (parent == null) return false;
		if (!parent.exists()) return false;
		if (target.getName() == null) return false;
		try {
			// createNewFile returns false if the file already exists, and it throws when the
			// directory cannot be written. Both cases reject the name.
			boolean result = target.createNewFile();
			if (!result) return false;
			target.delete();
		}
		catch (Exception e) { return false; }
		return true;
	}

	/**
	 * The size is counted in whole megabytes. For example, 50,000,000 bytes gives (int)(50*1.7)+1
	 * = 86, and anything under 1 MB gives 1.
	 */
	private int calculateRequiredTimeToSTF(long filesize) {
		long fileSizeMB = filesize/1000000;
		return (int)(fileSizeMB*1.7)+1;
	}
	
	private int calculateRequiredTimeToSMF(long filesize) {
		long fileSizeMB = filesize/1000000;
		// Grows faster than linearly with size. For example, 100 MB gives pow(100,1.2) ≈ 251,
		// truncated, and then (int)(251*0.7)+1 = 176.
		fileSizeMB = (long)Math.pow(fileSizeMB,1.2);
		return (int)(fileSizeMB*0.7)+1;
	}


	//Estimated memory to perform Transformation to SMF
	//returns memory in MB
	private int calculateRequiredMemoryForSMF(int filesize) {
		// Step table keyed on whole megabytes. Each upper bound is inclusive, so 20 gives 60 and
		// 21 gives 500, and anything above 400 gives 1600.
		if (filesize <=20) return 60;
		if (filesize > 20 && filesize <=150) return 500; 
		if (filesize > 150 && filesize <=300) return 1000;
		if (filesize > 300 && filesize <=400) return 1500;
		return 1600;
	}

	private boolean verifyRequiredMemory(int filesize) {
		long jvmMaxMemory = Runtime.getRuntime().maxMemory();
		int estimatedMemory = calculateRequiredMemoryForSMF(filesize);
		// The estimate is turned into bytes with int arithmetic. The largest value,
		// 1600*1,000,000, still fits in an int before it is compared with the long maxMemory.
		if (jvmMaxMemory < (estimatedMemory *1000000)) {
			String msg = "The java virtual machine has not enough memory to transform this file.\n"; 
			msg += "Please start the bridge tool in a command prompt with the following command:\n java  -Xmx"+estimatedMemory + "m  -jar  OECD-bridge-"+BRIDGE_VERSION+".jar";
			final String message = msg;
			// This runs on the worker thread, so the message is shown by the event dispatch thread.
			runOnEventThread(new Runnable() {
				public void run() {
					addMessage(message);
					JOptionPane.showMessageDialog(frame,message, "Insufficient memory", JOptionPane.ERROR_MESSAGE);
				}
			});
			return false;
		}
		return true;
	}



	/**
	 * Short text for the error dialog. Any key not listed here gets the generic text.
	 */
	private String translateMessage (String key) {
		if ("TRANSFORMATION_FAILED".equals(key)) return "Transformation failed, see console for details"; 
		if ("SMF_TO_XML_FAILED".equals(key)) return "Failed to convert SMF to XML, see console for details";
		if ("STF_NOT_VALID".equals(key)) return "The STF document is not valid, see console for details";
		if ("SMF_NOT_VALID".equals(key)) return "The SMF file is not valid, see console for details";
		if ("CONFIGURATION_EXCEPTION".equals(key)) return "Your environment doesn't support feautures required for this tool, see console for details";
		if ("SMF2XML_FILE_LOCATION_NOT_FOUND".equals(key)) return "The SMF2XML file could not be created or found, see console for details";
		if ("VALIDATION_FAILED".equals(key)) return "The STF document is not valid, see console for details";
		return "Unknown error, see console for details";
	}

	/**
	 * Longer text for the message area, usually ending with the root cause from
	 * getRootCauseMessage.
	 */
	private String translateDetailedMessage (String key,Throwable exc) {
		if ("TRANSFORMATION_FAILED".equals(key)) return "Transformation failed: " + getRootCauseMessage(exc);
		if ("SMF_TO_XML_FAILED".equals(key)) return "Failed to convert SMF to XML: " + getRootCauseMessage(exc);
		// This branch reads the first parser message, so it relies on getParserMessages() holding
		// at least one entry for this type.
		if ("STF_NOT_VALID".equals(key)) return "The STF document is not valid: " + ((BridgeException)exc).getParserMessages().get(0);
		if ("SMF_NOT_VALID".equals(key)) return "The SMF document is not valid: " + getRootCauseMessage(exc);
		if ("CONFIGURATION_EXCEPTION".equals(key)) return "Your environment doesn't support feautures required for this tool: " + getRootCauseMessage(exc);
		if ("SMF2XML_FILE_LOCATION_NOT_FOUND".equals(key)) return "The SMF2XML file could not be created or found: " + getRootCauseMessage(exc);
		if ("VALIDATION_FAILED".equals(key)) return "The STF document is not valid: " + getRootCauseMessage(exc);
		if ("STF_VERSION_DETECTION_FAILED".equals(key)) return "The version of the STF could not be detected: " + getRootCauseMessage(exc);
		return "Unknown error, see console for details";
	}

	/**
	 * Joins the top message and the innermost cause's message with a colon. For example,
	 * "Transformation failed" over a root "no space" gives "Transformation failed:no space". With
	 * no cause, only the top message is returned, which is empty when that message is null.
	 */
	private String getRootCauseMessage(Throwable exc) {
		String message ="";
		if (exc.getMessage() != null) message += exc.getMessage();
		if (exc.getCause() == null) return message;
		Throwable loop = exc;
		while (loop.getCause() != null) loop = loop.getCause();
		message +=":" + loop.getMessage(); 
		return message;
	} 

	/**
	 * Runs the given code on the event dispatch thread and waits until it is done. The workers
	 * leave every change to the components, and every dialog, to that thread.
	 */
	private void runOnEventThread(Runnable runnable) {
		try {
			SwingUtilities.invokeAndWait(runnable);
		} catch (InterruptedException e) {
			// Stopping the worker also interrupts this wait. The code still runs on the event
			// dispatch thread, only the worker no longer waits for it.
			Thread.currentThread().interrupt();
		} catch (InvocationTargetException e) {
			// A failure inside the runnable is rethrown on the worker as a RuntimeException
			// carrying the original cause. The worker's own catch blocks then handle it.
			throw new RuntimeException(e.getCause());
		}
	}

	/**
	 * Must run on the event dispatch thread, which is why workers route messages through
	 * runOnEventThread. Moving the caret to the end keeps the newest line selected as the
	 * insertion point.
	 */
	private void addMessage (String message) {
		messagesTextArea.append(message + "\n");
		messagesTextArea.setCaretPosition(messagesTextArea.getText().length());
		messagesTextArea.moveCaretPosition(messagesTextArea.getText().length());
		// The scroll is deferred until after the appended text has been laid out, so the maximum
		// of the scroll bar already includes the new lines.
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				JScrollBar v = scrollPane.getVerticalScrollBar();
				v.setValue(v.getMaximum());
			}});
	}

	/**
	 * setText(null) empties the area, and the header is then printed again ahead of the new run's
	 * messages.
	 */
	private void clearMessages() {
		messagesTextArea.setText(null);
		initializeMessages();
	}

	/**
	 * Hides and disposes whichever JDialog currently has focus. When the worker finishes first,
	 * this dismisses an open stop confirmation, and any exception from dispose is ignored.
	 */
	private void closeStopConfirmDialog() {
		FocusManager manager = FocusManager.getCurrentManager();
		Window window = manager.getFocusedWindow();
		if (window instanceof JDialog) {
			window.setVisible(false);
			try { window.dispose(); } catch (Exception e) { }
		}
	}

	/**
	 * Returns an ImageIcon, or null if the path was invalid.
	 */
	private ImageIcon createImageIcon(String path,
			String description) {
		// The path is resolved against the class path through the class loader, so it must be
		// relative to a class path root.
		URL imgURL = this.getClass().getClassLoader().getResource(path);
		if (imgURL != null) {
			return new ImageIcon(imgURL, description);
		} else {
			System.err.println("Couldn't find file: " + path);
			return null;
		}
	}

	//should this exception be skipped or not
	private boolean skipException(Exception e) {
		// Reports whether the innermost cause is a ThreadDeath, meaning the worker was stopped
		// while inside the bridge.
		Throwable root = getRootCause(e);
		if (root != null && root instanceof ThreadDeath) return true;
		return false;
	}

	/**
	 * Follows getCause() to the last link. It returns e itself when there is no cause.
	 */
	private Throwable getRootCause(Throwable e) {
		Throwable loop = e;
		while (loop.getCause() != null) {
			loop = loop.getCause();
		}
		return loop;
	}
}
