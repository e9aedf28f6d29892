/*
 * Names each AAT service operation and pairs it with its SOAP action URN, read through getUrn;
 * check logs the action name.
 */
package com.raltafen.clm.cnam.core.impl;

/**
 * Actions du service AAT et leurs soapActions.
 */
public enum TLSActions {

	CREER_FLUX_AATv2("urn:AATv2:creerFluxAAT"),
	GET_VERSIONS_REFERENTIEL("urn:AATv2:getVersionsReferentiel"),
	GET_DUREES_INDICATIVES("urn:AATv2:getDureesIndicatives"),
	GET_LISTE_MOTIFS("urn:AATv2:getListeMotifs");

	private final String urn;

	TLSActions(String urn) {
		this.urn = urn;
	}

	public String getUrn() {
		return urn;
	}
}
