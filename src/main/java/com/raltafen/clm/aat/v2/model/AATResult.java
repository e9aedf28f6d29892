/*
 * Carries one outcome: an identification, a nature, a type, two dates, a person's nir and names, a
 * binary receipt, and error code, message and detail fields. It has no root element annotation, so
 * JAXB writes it only nested inside another element, such as the result of AATResponse. Field
 * access makes the XML element names follow the field names, not the setter parameters.
 */
package com.raltafen.clm.aat.v2.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

@XmlAccessorType(XmlAccessType.FIELD)
public class AATResult {

	private String identification;

	private String nature;
	private String type;
	private String dateDepot;
	private String dateCreation;

	private String nir;
	private String nomFamille;
	private String prenom;

	/**
	 * Marked transient, so these bytes never appear in the XML and reach only Java callers;
	 * setAvisDepot stores the given array itself, not a copy.
	 */
	@XmlTransient
	private byte[] avisDepot;

	private String erreurCode;
	private String erreurMessage;
	private String erreurDetailCode;
	private String erreurDetailLabel;

	public byte[] getAvisDepot() {
		return avisDepot;
	}

	public void setAvisDepot(byte[] ar) {
		this.avisDepot = ar;
	}

	public String getIdentification() {
		return identification;
	}

	public void setIdentification(String identification) {
		this.identification = identification;
	}

	public String getNature() {
		return nature;
	}

	public void setNature(String natureAvis) {
		this.nature = natureAvis;
	}

	public String getType() {
		return type;
	}

	public void setType(String originesDemande) {
		this.type = originesDemande;
	}

	public String getDateDepot() {
		return dateDepot;
	}

	public void setDateDepot(String dateTransmission) {
		this.dateDepot = dateTransmission;
	}

	public String getDateCreation() {
		return dateCreation;
	}

	public void setDateCreation(String dateCreation) {
		this.dateCreation = dateCreation;
	}

	/**
	 * With field access the XML element is still named nir, whatever the accessor names say.
	 */
	public String getNIR() {
		return nir;
	}

	public void setNIR(String nir) {
		this.nir = nir;
	}

	public String getNomFamille() {
		return nomFamille;
	}

	public void setNomFamille(String nomEnCours) {
		this.nomFamille = nomEnCours;
	}

	public String getPrenom() {
		return prenom;
	}

	public void setPrenom(String prenom) {
		this.prenom = prenom;
	}

	public String getErreurMessage() {
		return erreurMessage;
	}

	public void setErreurMessage(String erreurLabel) {
		this.erreurMessage = erreurLabel;
	}

	public String getErreurCode() {
		return erreurCode;
	}

	public void setErreurCode(String erreurCode) {
		this.erreurCode = erreurCode;
	}

	public String getErreurDetailCode() {
		return erreurDetailCode;
	}

	public void setErreurDetailCode(String detailCode) {
		this.erreurDetailCode = detailCode;
	}

	public String getErreurDetailLabel() {
		return erreurDetailLabel;
	}

	public void setErreurDetailLabel(String detailLabel) {
		this.erreurDetailLabel = detailLabel;
	}

}
