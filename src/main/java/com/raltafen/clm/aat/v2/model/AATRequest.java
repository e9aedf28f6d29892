/*
 * Request bound by JAXB to the root element requeteAAT and carrying three string-to-string maps;
 * with field access, the fields rather than the getters define the XML content.
 */
package com.raltafen.clm.aat.v2.model;

import com.raltafen.clm.cnam.core.MetadataAdapter;

import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "requeteAAT")
public class AATRequest {

	/**
	 * Each of the three maps passes through MetadataAdapter when marshalled or unmarshalled; the
	 * setters keep the caller's map instance, so later changes to that map show up here.
	 */
	@XmlJavaTypeAdapter(MetadataAdapter.class)
	private Map<String, String> referentiel;

	@XmlJavaTypeAdapter(MetadataAdapter.class)
	private Map<String, String> transmettre;

	@XmlJavaTypeAdapter(MetadataAdapter.class)
	private Map<String, String> cerfa;

	public Map<String, String> getReferentiel() {
		return referentiel;
	}

	public Map<String, String> getTransmettre() {
		return transmettre;
	}

	public Map<String, String> getCerfa() {
		return cerfa;
	}
	
	public void setReferentiel(Map<String, String> parameters) {
		this.referentiel = parameters;
	}

	public void setTransmettre(Map<String, String> parameters) {
		this.transmettre = parameters;
	}

	public void setCerfa(Map<String, String> parameters) {
		this.cerfa = parameters;
	}

}
