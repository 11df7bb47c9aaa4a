package be.belrarex.minfin.sdetocde.bridge.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;

/**
 * Right-click popup menu of the messages area, with Copy, Select All and Clear.
 */
public class TextAreaPopup extends JPopupMenu {

	private static final long serialVersionUID = 1L;

	public TextAreaPopup(JFrame frame, final JTextArea textArea, final MainWindow window) {
		JMenuItem copyItem = new JMenuItem("Copy");
		copyItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				textArea.copy();
			}
		});
		add(copyItem);

		JMenuItem selectAllItem = new JMenuItem("Select All");
		selectAllItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				textArea.requestFocusInWindow();
				textArea.selectAll();
			}
		});
		add(selectAllItem);

		JMenuItem clearItem = new JMenuItem("Clear");
		clearItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The header is put back, as MainWindow's clearMessages does.
				textArea.setText(null);
				window.initializeMessages();
			}
		});
		add(clearItem);

		// The popup trigger comes with the press on some platforms and with the release on others.
		textArea.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				showPopup(e);
			}

			public void mouseReleased(MouseEvent e) {
				showPopup(e);
			}

			private void showPopup(MouseEvent e) {
				if (e.isPopupTrigger()) show(e.getComponent(), e.getX(), e.getY());
			}
		});
	}
}
