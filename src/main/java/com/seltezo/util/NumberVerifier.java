/*
 * Swing input verifier that parses a text component's text as a double or an int and optionally
 * checks it against an inclusive range. On failure, shouldYieldFocus beeps and shows an error
 * dialog. verify and shouldYieldFocus share getErrorString, where null means the input is valid.
 */
package com.seltezo.util;

import java.awt.Toolkit;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.text.JTextComponent;

public class NumberVerifier extends InputVerifier {
	/**
	 * Only the five-argument constructor sets this, so minValue and maxValue are ignored
	 * otherwise.
	 */
	boolean checkRange = false;

	double minValue = 0;

	double maxValue = Double.POSITIVE_INFINITY;

	boolean dingOnError;

	boolean allowDecimal;

	private final Object errorName;

	public NumberVerifier(String errorName, boolean dingOnError, boolean allowDecimal) {
		super();
		this.dingOnError = dingOnError;
		this.allowDecimal = allowDecimal;
		this.errorName = errorName;
	}

	public NumberVerifier(String errorName, boolean dingOnError, boolean allowDecimal,
			double minValue, double maxValue) {
		this(errorName, dingOnError, allowDecimal);
		this.checkRange = true;
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	/**
	 * Returns null for valid input, else the message to show. For example, with allowDecimal
	 * false, "2.5" fails Integer.parseInt and gives "Input must be an integer". Bounds are printed
	 * cast to int, so a minimum of 1.9 shows as 1.
	 */
	private String getErrorString(JComponent input) {
		if (input instanceof JTextComponent) {
			String text = ((JTextComponent) input).getText();
			double value;

			if (allowDecimal)
				try {
					value = Double.parseDouble(text);
				} catch (NumberFormatException e) {
					return "Input must be a number";
				}
			else
				try {
					value = Integer.parseInt(text);
				} catch (NumberFormatException e) {
					return "Input must be an integer";
				}

			if (checkRange) {
				if (value < minValue) {
					if (allowDecimal)
						return "Value must be at least " + minValue;
					else
						return "Value must be at least " + ((int) minValue);
				} else if (value > maxValue) {
					if (allowDecimal)
						return "Value must be at most " + maxValue;
					else
						return "Value must be at most " + ((int) maxValue);
				}
			}

			return null;
		} else
			return "Bad GUI configuration.";
	}

	@Override
	public boolean verify(JComponent input) {
		return getErrorString(input) == null;
	}

	@Override
	public boolean shouldYieldFocus(JComponent input) {
		String error = getErrorString(input);
		if (error == null)
			return true;
		else {
			if (dingOnError)
				Toolkit.getDefaultToolkit().beep();
			// A null name skips the dialog, but focus is still refused.
			if (errorName != null)
				JOptionPane.showMessageDialog(input, error, "Bad input for " + errorName,
						JOptionPane.ERROR_MESSAGE);

			return false;
		}
	}

}
