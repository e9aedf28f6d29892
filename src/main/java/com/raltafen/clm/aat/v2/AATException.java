/*
 * Carries AAT errors either as a ready label or as a code whose text the inherited getErrorLabel
 * builds from the French bundle and the params; only the code form stores the code on the
 * exception.
 */
package com.raltafen.clm.aat.v2;

import com.raltafen.clm.cnam.core.CNAMException;

import java.util.Locale;
import java.util.ResourceBundle;

public class AATException extends CNAMException {
	
	/** BUNDLE */
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.raltafen.clm.aat.v2.i18n.exception", Locale.FRENCH);

	/**
	 * CONSTRUCTEUR
	 * @param errorLabel
	 */
    public AATException(String errorLabel) {
        super(errorLabel);
    }

    /**
     * CONSTRUCTEUR
     * @param code
     * @param params
     */
    public AATException(String code, String... params) {
        // The label is built before the code is set; getError returns that same text without
        // throwing.
        super(getErrorLabel(BUNDLE, code, params));
        this.setErrorCode(code);
    }

    /**
     * GET ERROR
     * @param code
     * @param params
     * @return
     */
    public static String getError(String code, String... params) {
        return getErrorLabel(BUNDLE, code, params);
    }
}
