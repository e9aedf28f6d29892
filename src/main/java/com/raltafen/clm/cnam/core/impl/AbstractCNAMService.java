/*
 * Shared base of the CNAM service clients. It builds SOAP 1.2 CXF proxies, runs the card checks
 * through the injected CPSListenerAndTLSManager, and validates, cleans and logs the parameter map.
 * check uses the manager without a null test, so setCpsListenerAndTLSManager must be called first.
 * The parameter helpers change the given map in place, so it must be mutable.
 */
package com.raltafen.clm.cnam.core.impl;

import com.raltafen.clm.cnam.core.CNAMContext;
import com.raltafen.clm.cnam.core.CNAMException;
import com.raltafen.clm.security.CPSListenerAndTLSManager;

import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.xml.ws.BindingProvider;
import javax.xml.ws.soap.SOAPBinding;

import org.apache.commons.lang3.StringUtils;
import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base des clients des services CNAM : creation du proxy SOAP 1.2, lecture de la carte et
 * traitement des parametres.
 */
public abstract class AbstractCNAMService {

	private static final Logger LOGGER = LogManager.getLogger(AbstractCNAMService.class);

	/** jeton ApCV (application carte Vitale), au format JWT */
	public static final String APCV_TOKEN = "apcv.token";

	/**
	 * Matches three dot-separated segments of letters, digits, underscores or hyphens. The last
	 * segment may be empty, so "ab.cd." matches but "ab.cd" does not.
	 */
	private static final Pattern JWT_PATTERN = Pattern.compile("[\\w-]+\\.[\\w-]+\\.[\\w-]*");

	/** valeurs personnelles masquees dans les traces */
	private static final Pattern PERSONAL_KEY_PATTERN = Pattern.compile("(?i).*(nir|nom|prenom|datenai|adresse|telephone|email|porteur).*");

	protected CPSListenerAndTLSManager cpsListenerAndTLSManager;

	public void setCpsListenerAndTLSManager(CPSListenerAndTLSManager cpsListenerAndTLSManager) {
		this.cpsListenerAndTLSManager = cpsListenerAndTLSManager;
	}

	/**
	 * FABRIQUE DU PROXY du service (SOAP 1.2) a l'url donnee
	 * @param serviceClass
	 * @param url
	 * @return
	 */
	protected JaxWsProxyFactoryBean getServiceFactory(Class<?> serviceClass, String url) {
		JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
		factory.setServiceClass(serviceClass);
		factory.setAddress(url);
		// Only the class, the address and the SOAP 1.2 binding are set on the returned factory.
		factory.setBindingId(SOAPBinding.SOAP12HTTP_BINDING);
		return factory;
	}

	/**
	 * POINTE LE PROXY sur l'url
	 * @param service
	 * @param context
	 * @param url
	 */
	protected void initService(Object service, CNAMContext context, String url) {
		((BindingProvider) service).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, url);
	}

	/**
	 * LIT LA CARTE et place son porteur dans le contexte
	 * @param context
	 * @param readFacturation lire aussi la situation de facturation
	 * @param action
	 * @throws CNAMException
	 */
	protected void check(CNAMContext context, boolean readFacturation, TLSActions action) throws CNAMException {
		LOGGER.debug("check " + action);
		// Order matters. The card is read without reload and checked as a practitioner card, and
		// only then is the billing flag set, because initPSParams reads that flag when filling the
		// porteur parameters.
		cpsListenerAndTLSManager.check(false, context);
		cpsListenerAndTLSManager.checkPS(context);
		context.setReadFacturation(readFacturation);
		cpsListenerAndTLSManager.initPSParams(context);
	}

	/**
	 * TEXTE DES PARAMETRES pour les traces, valeurs personnelles masquees
	 * @param parameters
	 * @return
	 */
	protected String anonymizeLogsForParameters(Map<String, String> parameters) {
		Map<String, String> anonymized = new TreeMap<String, String>();
		for (Map.Entry<String, String> entry : parameters.entrySet()) {
			// A null value is shown as null even under a personal key. The TreeMap prints entries
			// sorted by key, for example {a=1, nir=****}.
			boolean personal = PERSONAL_KEY_PATTERN.matcher(entry.getKey()).matches() && entry.getValue() != null;
			anonymized.put(entry.getKey(), personal ? "****" : entry.getValue());
		}
		return anonymized.toString();
	}

	/**
	 * REFUSE un jeton ApCV present qui n'a pas la forme d'un JWT
	 * @param parameters
	 * @throws CNAMException
	 */
	protected void validateApCVToken(Map<String, String> parameters) throws CNAMException {
		String token = parameters.get(APCV_TOKEN);
		// An absent token passes. A present one is checked only for its form, not for its content.
		if (token != null && !JWT_PATTERN.matcher(token).matches()) {
			throw new CNAMException("Jeton ApCV invalide");
		}
	}

	/**
	 * REFUSE l'absence de la version commerciale du logiciel (contexteLPS.lps.version)
	 * @param parameters
	 * @throws CNAMException
	 */
	protected void validateVersionCommercialeParameter(Map<String, String> parameters) throws CNAMException {
		// An absent, empty or whitespace-only version is refused alike.
		if (StringUtils.isBlank(parameters.get("contexteLPS.LPS.version"))) {
			throw new CNAMException("Version commerciale du logiciel absente (contexteLPS.lps.version)");
		}
	}

	/**
	 * RETIRE les parametres sans valeur
	 * @param parameters
	 */
	protected void cleanEmptyParameters(Map<String, String> parameters) {
		// Removing through the values view deletes the whole entries; whitespace-only values count
		// as blank.
		parameters.values().removeIf(StringUtils::isBlank);
	}

	/**
	 * FORMATE les valeurs des parametres (espaces de debut et de fin retires)
	 * @param parameters
	 */
	protected void formatParameters(Map<String, String> parameters) {
		// StringUtils.trim keeps null values as null, so cleanEmptyParameters is still needed to
		// drop them.
		parameters.replaceAll((key, value) -> StringUtils.trim(value));
	}
}
