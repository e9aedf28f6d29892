/*
 * Gives each thread its own CNAMContext, created empty on first access and reused by later calls
 * on that thread until cleared.
 */
package com.raltafen.clm.cnam.core;

/**
 * Un contexte CNAM par thread.
 */
public final class CNAMContextHolder {

	private static final ThreadLocal<CNAMContext> CONTEXT = ThreadLocal.withInitial(CNAMContext::new);

	private CNAMContextHolder() {
	}

	/**
	 * CONTEXTE DU THREAD COURANT
	 * @return
	 */
	public static CNAMContext currentContext() {
		return CONTEXT.get();
	}
}
