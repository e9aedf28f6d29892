/*
 * Holds the mutable state of one CNAM call: a parameter map that callers fill and read in place,
 * the error code left by the last failed call, and whether the card's billing situation must be
 * read. One instance lives per thread through CNAMContextHolder and keeps its content until clear
 * is called.
 */
package com.raltafen.clm.cnam.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Contexte d'un appel aux services CNAM : les parametres, le code d'erreur du dernier appel et
 * la lecture ou non de la situation de facturation de la carte.
 */
public class CNAMContext {

	private final Map<String, String> parameters = new HashMap<String, String>();

	private String errorCode;

	private boolean readFacturation;

	/**
	 * VIDE LE CONTEXTE
	 */
	public void clear() {
		parameters.clear();
		errorCode = null;
		readFacturation = false;
	}

	/**
	 * This returns the live map held in the field, so callers' changes become the context's
	 * parameters.
	 */
	public Map<String, String> getParameters() {
		return parameters;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public boolean isReadFacturation() {
		return readFacturation;
	}

	public void setReadFacturation(boolean readFacturation) {
		this.readFacturation = readFacturation;
	}
}
