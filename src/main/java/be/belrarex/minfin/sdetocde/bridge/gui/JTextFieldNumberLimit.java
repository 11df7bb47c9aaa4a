/*
 * Digit-only text field document: a single non-digit rejects the whole insert, a paste included,
 * before the parent's length limit and upper-casing apply.
 */
package be.belrarex.minfin.sdetocde.bridge.gui;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

/**
 * A JTextFieldLimit that refuses anything but the digits 0 to 9.
 */
public class JTextFieldNumberLimit extends JTextFieldLimit {

	private static final long serialVersionUID = 1L;

	public JTextFieldNumberLimit(int limit, boolean upperCase) {
		super(limit, upperCase);
	}

	public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
		if (str == null) return;
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			// Returning here drops the insert silently.
			if (c < '0' || c > '9') return;
		}
		super.insertString(offset, str, attr);
	}
}
