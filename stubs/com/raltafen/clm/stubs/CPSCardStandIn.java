/*
 * STAND-IN: the health-professional card (CPS) and its reader are a device. This plain stand-in
 * reads the card holder from a properties file instead: the file named by the system property
 * "clm.cps.card", else cps-card.properties on the classpath (stubs/cps-card.properties). The file
 * is read again at every check, as if the card were inserted again.
 */
package com.raltafen.clm.stubs;

import com.raltafen.clm.cnam.core.CNAMContext;
import com.raltafen.clm.cnam.core.CNAMException;
import com.raltafen.clm.security.CLMSecurityContext;
import com.raltafen.clm.security.CPSListenerAndTLSManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

public class CPSCardStandIn implements CPSListenerAndTLSManager {

	private static final String NATIONAL_ID = "porteur.caracteristiquesNationales.identifiantNational.value";
	private static final String[] HOLDER_KEYS = { "porteur.caracteristiquesNationales.nomExercice", "porteur.prenomUsuel", NATIONAL_ID };
	private static final String[] BILLING_KEYS = { "porteur.situationExercice.situationFacturation.identifiantFacturation.value",
			"porteur.situationExercice.situationFacturation.identifiantFacturation.cle" };

	private Properties card;

	@Override
	public void check(boolean reload, CNAMContext context) throws CNAMException {
		String file = System.getProperty("clm.cps.card");
		try (InputStream in = file != null ? new FileInputStream(file) : getClass().getClassLoader().getResourceAsStream("cps-card.properties")) {
			if (in == null) {
				throw new IOException("cps-card.properties");
			}
			card = new Properties();
			card.load(in);
		} catch (IOException e) {
			card = null;
			throw new CNAMException("Aucune carte CPS lisible : " + e.getMessage());
		}
		CLMSecurityContext.get().setKeyStoreInfo(new CLMSecurityContext.KeyStoreInfo(card.getProperty("nameId")));
	}

	@Override
	public void checkPS(CNAMContext context) throws CNAMException {
		if (card == null || card.getProperty(NATIONAL_ID) == null) {
			throw new CNAMException("La carte n'est pas celle d'un professionnel de santé");
		}
	}

	@Override
	public void initPSParams(CNAMContext context) {
		Map<String, String> parameters = context.getParameters();
		for (String key : HOLDER_KEYS) {
			parameters.put(key, card.getProperty(key));
		}
		if (context.isReadFacturation()) {
			// the billing situation chosen by the caller is kept
			for (String key : BILLING_KEYS) {
				parameters.putIfAbsent(key, card.getProperty(key));
			}
		}
	}
}
