/*
 * Keeps, per thread, the identity of the card last read. The key store info stays null until set
 * and persists on that thread until it is replaced.
 */
package com.raltafen.clm.security;

/**
 * Contexte de securite du thread courant : la carte en cours d'utilisation.
 */
public class CLMSecurityContext {

	private static final ThreadLocal<CLMSecurityContext> CONTEXT = ThreadLocal.withInitial(CLMSecurityContext::new);

	private KeyStoreInfo keyStoreInfo;

	/**
	 * CONTEXTE DU THREAD COURANT
	 * @return
	 */
	public static CLMSecurityContext get() {
		return CONTEXT.get();
	}

	public KeyStoreInfo getKeyStoreInfo() {
		return keyStoreInfo;
	}

	public void setKeyStoreInfo(KeyStoreInfo keyStoreInfo) {
		this.keyStoreInfo = keyStoreInfo;
	}

	/**
	 * IDENTITE DE LA CARTE LUE
	 */
	public static class KeyStoreInfo {

		/**
		 * KeyStoreInfo is immutable: nameId is the card identity given at construction.
		 */
		private final String nameId;

		public KeyStoreInfo(String nameId) {
			this.nameId = nameId;
		}

		public String getNameId() {
			return nameId;
		}
	}
}
