package com.raltafen.clm.aat.v2;

import com.raltafen.clm.aat.v2.model.AATResult;
import com.raltafen.clm.cnam.core.CNAMException;
import com.raltafen.clm.cnam.core.impl.CNAMFactoryImpl;

import java.util.Map;

import org.springframework.context.ApplicationContext;

/**
 * Client contract for the notice services. Instances come from Factory, which hands out the Spring
 * bean instead of building a new object.
 */
public interface AATClient {

	/**
	 * INITIALISE LE CLIENT
	 * @param parameters
	 * @throws CNAMException
	 */
	void init(Map<String, String> parameters) throws CNAMException;
	
	/**
	 * RETOURNE LE REFERENTIEL DES DUREES
	 * @return
	 * @throws CNAMException
	 */
	String getReferentielDurees() throws CNAMException;
	
	/**
	 * RETOURNE LE REFERENTIEL DES MOTIFS
	 * @return
	 * @throws CNAMException
	 */
	String getReferentielMotifs() throws CNAMException;
	
	/**
	 * APPEL LE PROCESSUS METIER DE L'ARRET DE TRAVAIL
	 * @param parameters
	 * @throws CNAMException
	 */
	AATResult creerFluxAAT(Map<String, String> parameters) throws CNAMException;

	/**
	 * CREE LE CERFA ET LE RETOURNE EN UN TABLEAU DE BYTES
	 * @param parameters
	 * @return
	 * @throws CNAMException
	 */
	byte[] creerCerfa(Map<String, String> parameters) throws CNAMException;

	/**
	 * APPEL LE SERVICE DE L'ARRET DE TRAVAIL
	 * @param xmlInput
	 * @return
	 * @throws CNAMException
	 */
	String callAat(String xmlInput) throws CNAMException;
	
	
	
	/**
     * FACTORY
     */
    static class Factory {

        /** INSTANCE */
    	private static AATClient AAT_CLIENT = null;

        /**
         * GET INSTANCE.
         *
         * @return
         *            the instance
         */
        public static AATClient getInstance() {
            // The bean is looked up only on the first call. Every later call returns the cached
            // instance, even if the application context changes afterwards.
            if (AAT_CLIENT == null) {
            	final ApplicationContext springContext = CNAMFactoryImpl.getApplicationContext();
            	// This name must match a bean declared in the Spring context, and that bean must
            	// implement AATClient, or the cast fails.
            	AAT_CLIENT = (AATClient) springContext.getBean("aatv2-client.client");
            }
            return AAT_CLIENT;
        }
    }
	
}
