/*
 * Shows a non-modal dialog with an estimated processing time in seconds and a Stop button that
 * calls MainWindow.stopTransformation. The window cannot be closed by the user, so Stop is its
 * only control.
 */
package be.belrarex.minfin.sdetocde.bridge.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class TransformDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	MainWindow window;

	/**
	 * Create the dialog.
	 */
	public TransformDialog(JFrame frame, MainWindow window, int timeRequired) {
		// The dialog is non-modal, so setVisible at the end of the constructor returns at once and
		// the caller keeps running.
		super(frame, "Transformation started", false); //$NON-NLS-1$

		this.window = window;
		setResizable(false);
		getContentPane().setLayout(null);
		setBounds(100, 100, 420, 149);
				
		JLabel estTimeRequiredLabel = new JLabel();
		estTimeRequiredLabel.setText("Estimated time required for processing this file:"); //$NON-NLS-1$
		estTimeRequiredLabel.setBounds(20, 30, 301, 16);
		getContentPane().add(estTimeRequiredLabel);

		JLabel timeRequiredLabel = new JLabel();
		timeRequiredLabel.setBounds(305, 30, 127, 16);
		getContentPane().add(timeRequiredLabel);
		timeRequiredLabel.setHorizontalTextPosition(SwingConstants.LEFT);
		// Shows the value followed by " seconds", so 42 is shown as "42 seconds".
		timeRequiredLabel.setText(formatTimeRequired(timeRequired));
						
		JButton stopButton = new JButton();
		stopButton.setText("Stop"); //$NON-NLS-1$
		stopButton.setBounds(145, 80, 90, 25);
		getContentPane().add(stopButton);
		stopButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				TransformDialog.this.stop();
            }
        });
		
		// Close requests do nothing. This is backed by the empty processWindowEvent override
		// below, which keeps window events from reaching any listener.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		
		setLocationRelativeTo(frame);
		setVisible(true);		
	}

	private String formatTimeRequired(int timeRequired) {
		return String.valueOf(timeRequired) + " seconds"; //$NON-NLS-1$
	}

	private void stop() {
		window.stopTransformation();
	}
	
	/**
	 * limit the window events on this dialogbox. In this case : prevents close 
	 */
	@Override
    protected void processWindowEvent(WindowEvent e) {
    }
}
