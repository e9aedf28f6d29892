package com.raltafen.clm.security;

import com.raltafen.clm.cnam.core.CNAMContext;
import com.raltafen.clm.cnam.core.CNAMException;

/**
 * Gestionnaire de la carte du professionnel de sante (CPS) et de son lecteur. Son implementation
 * est fournie par le contexte Spring.
 */
public interface CPSListenerAndTLSManager {

	/**
	 * VERIFIE la presence de la carte et la lit ; son identite est placee dans le
	 * {@link CLMSecurityContext}
	 * @param reload relire la carte
	 * @param context
	 * @throws CNAMException pas de carte lisible
	 */
	void check(boolean reload, CNAMContext context) throws CNAMException;

	/**
	 * VERIFIE que la carte est celle d'un professionnel de sante
	 * @param context
	 * @throws CNAMException
	 */
	void checkPS(CNAMContext context) throws CNAMException;

	/**
	 * PLACE les valeurs "porteur.*" du porteur de la carte dans les parametres du contexte, et sa
	 * situation de facturation si le contexte la demande
	 * @param context
	 * @throws CNAMException
	 */
	void initPSParams(CNAMContext context) throws CNAMException;
}
