/*
 * Plain bean holding two reference lists, MotifUnique entries and MotifDureesIndicatives entries,
 * plus a timestamp; the setters keep the caller's list instances.
 */
package com.raltafen.clm.aat.v2.model;

import fr.ixneria.certificatmedical.MotifDureesIndicatives;
import fr.ixneria.certificatmedical.MotifUnique;

import java.util.Date;
import java.util.List;

public class AATReferentiel {

	/**
	 * Starts as the moment the object is built, so an unset date still reports creation time.
	 */
	private Date date = new Date();
	private List<MotifUnique> motifs;
	private List<MotifDureesIndicatives> durees;
	
	public List<MotifUnique> getMotifs() {
		return motifs;
	}
	public void setMotifs(List<MotifUnique> motifs) {
		this.motifs = motifs;
	}

	public List<MotifDureesIndicatives> getDurees() {
		return durees;
	}
	public void setDurees(List<MotifDureesIndicatives> durees) {
		this.durees = durees;
	}

	public Date getDate() {
		return date;
	}
	public void setDate(Date date) {
		this.date = date;
	}

}
