package be.belrarex.minfin.sdetocde.bridge.gui;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Text field document that refuses input past a number of characters and optionally upper-cases
 * what is typed.
 */
public class JTextFieldLimit extends PlainDocument {

	private static final long serialVersionUID = 1L;
	private int limit;
	private boolean upperCase;

	public JTextFieldLimit(int limit, boolean upperCase) {
		this.limit = limit;
		this.upperCase = upperCase;
	}

	public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
		if (str == null) return;
		if (getLength() + str.length() > limit) return;
		if (upperCase) str = str.toUpperCase();
		super.insertString(offset, str, attr);
	}
}
