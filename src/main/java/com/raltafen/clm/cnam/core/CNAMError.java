/*
 * Error answer returned as XML text. JAXB writes the four fields as child elements of an erreurAAT
 * root, reading the fields directly rather than through accessors. Only code and message have
 * setters, so the detail values come from the four-argument constructor.
 */
package com.raltafen.clm.cnam.core;

import java.io.StringWriter;

import javax.xml.bind.JAXB;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Reponse d'erreur : toString() en donne le XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "erreurAAT")
public class CNAMError {

	private String code;
	private String message;
	private String detailCode;
	private String detailLabel;

	/**
	 * CONSTRUCTEUR
	 */
	public CNAMError() {
	}

	/**
	 * CONSTRUCTEUR
	 * @param code
	 * @param message
	 * @param detailCode
	 * @param detailLabel
	 */
	public CNAMError(String code, String message, String detailCode, String detailLabel) {
		this.code = code;
		this.message = message;
		this.detailCode = detailCode;
		this.detailLabel = detailLabel;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		// The object is marshalled afresh on each call, so a later setCode or setMessage shows in
		// the next string.
		StringWriter sw = new StringWriter();
		JAXB.marshal(this, sw);
		return sw.toString();
	}
}
