/*
 * JAXB root element reponseAAT pairing two path strings with an AATResult; with field access,
 * result is written as a nested result element that uses AATResult's own field bindings.
 */
package com.raltafen.clm.aat.v2.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "reponseAAT")
public class AATResponse {

	private String cheminMotifs;
	private String cheminDurees;
	private AATResult result;

	public String getCheminMotifs() {
		return cheminMotifs;
	}

	public void setCheminMotifs(String cheminMotifs) {
		this.cheminMotifs = cheminMotifs;
	}

	public String getCheminDurees() {
		return cheminDurees;
	}

	public void setCheminDurees(String cheminDurees) {
		this.cheminDurees = cheminDurees;
	}

	public AATResult getResult() {
		return result;
	}

	public void setResult(AATResult result) {
		this.result = result;
	}

}
