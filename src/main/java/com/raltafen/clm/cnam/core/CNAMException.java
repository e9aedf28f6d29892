/*
 * Checked exception for CNAM service failures. Besides its message it carries an error code and
 * the service's detail code and label, all set through setters after construction. getErrorLabel
 * lets subclasses build a message from a resource bundle.
 */
package com.raltafen.clm.cnam.core;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.apache.commons.lang3.StringUtils;

/**
 * Exception des services CNAM : un message, un code d'erreur et le detail (code et libelle)
 * rendu par le service.
 */
public class CNAMException extends Exception {

	private static final long serialVersionUID = 1L;

	private String errorCode;
	private String detailCode;
	private String detailLabel;

	/**
	 * CONSTRUCTEUR
	 * @param message
	 */
	public CNAMException(String message) {
		super(message);
	}

	/**
	 * GET ERROR LABEL : le texte du bundle pour le code, complete par les parametres. Un code
	 * absent du bundle donne le code suivi des parametres.
	 * @param bundle
	 * @param code
	 * @param params
	 * @return
	 */
	protected static String getErrorLabel(ResourceBundle bundle, String code, String... params) {
		// Example: a bundle text "Champ {0} absent" with the parameter "dateFin" gives "Champ
		// dateFin absent". Without the key, code "X" with parameters "a" and "b" gives "X : a, b",
		// and with no parameters just "X". A null code skips the bundle.
		if (code != null && bundle.containsKey(code)) {
			return MessageFormat.format(bundle.getString(code), (Object[]) params);
		}
		return params == null || params.length == 0 ? code : code + " : " + StringUtils.join(params, ", ");
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getDetailCode() {
		return detailCode;
	}

	public void setDetailCode(String detailCode) {
		this.detailCode = detailCode;
	}

	public String getDetailLabel() {
		return detailLabel;
	}

	public void setDetailLabel(String detailLabel) {
		this.detailLabel = detailLabel;
	}
}
