/*
 * Enum singleton that builds a fresh ContexteLPS header from the current thread's CNAM parameters,
 * so it must run on the thread whose context was filled.
 */
package com.raltafen.clm.cnam.core;

import com.raltafen.clm.beans.BeanConverter;

import siram.lps.ctxlps.v2.ContexteLPS;

/**
 * Fabrique des en-tetes communs aux services CNAM.
 */
public enum CNAMObjectFactory {

	INSTANCE;

	/**
	 * CREE LE CONTEXTE LPS a partir des parametres "contexteLPS." du contexte courant
	 * @return
	 */
	public ContexteLPS createContextLPSv2() {
		BeanConverter beanConverter = new BeanConverter();
		// COOL ignores parameters with no matching property. The prefix keeps only contexteLPS.*
		// keys, so "contexteLPS.LPS.version" sets LPS.version.
		beanConverter.setPolicy(BeanConverter.Policy.COOL);
		beanConverter.setPrefix("contexteLPS.");
		ContexteLPS contexteLPS = new ContexteLPS();
		beanConverter.putMetadata(contexteLPS, CNAMContextHolder.currentContext().getParameters());
		return contexteLPS;
	}
}
