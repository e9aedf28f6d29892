/*
 * Lists the three natures of a work stoppage, each code paired with its display label, and maps a
 * code back to that label.
 */
package com.raltafen.clm.aat.v2.model;

/**
 * Natures d'un arret de travail.
 */
public enum AATNature {

	TC("Temps complet"),
	TP("Temps partiel"),
	TCP("Temps complet suite à un temps partiel");

	private final String label;

	AATNature(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * LIBELLE DE LA NATURE de code donne (casse ignoree), null pour un code inconnu
	 * @param code
	 * @return
	 */
	public static String getLabelByCode(String code) {
		for (AATNature nature : values()) {
			// The constant name is compared without regard to case, so "tc" gives the TC label; a
			// null or unknown code falls through to the null below.
			if (nature.name().equalsIgnoreCase(code)) {
				return nature.getLabel();
			}
		}
		return null;
	}
}
