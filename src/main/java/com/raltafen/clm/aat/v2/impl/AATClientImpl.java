/*
 * Builds and sends AAT requests to a SOAP service, keeps two local referential files up to date,
 * and produces cerfa PDFs. Callers run init first: it normalises the parameter map, loads it into
 * the thread's CNAMContext, and creates the service proxy and the referential file holder once.
 * creerFluxAAT and creerCerfa then copy their own parameters into that context, and
 * completeContextParams rewrites them into indexed property keys that the shared BeanConverter
 * maps onto the request beans. callAat is the XML entry point: it unmarshals an AATRequest, sends
 * it to the referential, transmission or cerfa path, and always returns either a marshalled
 * AATResponse or a CNAMError string.
 */
package com.raltafen.clm.aat.v2.impl;

import com.raltafen.clm.aat.v2.AATClient;
import com.raltafen.clm.aat.v2.AATException;
import com.raltafen.clm.aat.v2.cerfa.CreateAccuseDepot;
import com.raltafen.clm.aat.v2.cerfa.CreateCerfa;
import com.raltafen.clm.aat.v2.model.AATRequest;
import com.raltafen.clm.aat.v2.model.AATResponse;
import com.raltafen.clm.aat.v2.model.AATResult;
import com.raltafen.clm.beans.BeanConverter;
import com.raltafen.clm.cnam.core.CNAMContext;
import com.raltafen.clm.cnam.core.CNAMContextHolder;
import com.raltafen.clm.cnam.core.CNAMError;
import com.raltafen.clm.cnam.core.CNAMException;
import com.raltafen.clm.cnam.core.CNAMObjectFactory;
import com.raltafen.clm.cnam.core.ExceptionHandler;
import com.raltafen.clm.cnam.core.impl.AbstractCNAMService;
import com.raltafen.clm.cnam.core.impl.TLSActions;
import com.raltafen.clm.cnam.core.util.DateUtils;
import com.raltafen.clm.security.CLMSecurityContext;
import com.raltafen.clm.tools.pdf.PdfUtil;

import fr.ixneria.certificatmedical.v2.AATv2Service;
import fr.ixneria.certificatmedical.v2.Accusev2DepotAAT;
import fr.ixneria.certificatmedical.v2.AvisArretTravailSEAvisArretTravail;
import fr.ixneria.certificatmedical.v2.CreerFluxAATv2Request;
import fr.ixneria.certificatmedical.v2.CreerFluxAATv2Response;
import fr.ixneria.certificatmedical.v2.Erreur;
import fr.ixneria.certificatmedical.v2.GetDureesIndicativesRequest;
import fr.ixneria.certificatmedical.v2.GetDureesIndicativesResponse;
import fr.ixneria.certificatmedical.v2.GetListeMotifsRequest;
import fr.ixneria.certificatmedical.v2.GetListeMotifsResponse;
import fr.ixneria.certificatmedical.v2.GetVersionsReferentielRequest;
import fr.ixneria.certificatmedical.v2.ObjectFactory;
import fr.ixneria.certificatmedical.v2.VersionsReferentiel;

import java.beans.PropertyEditorSupport;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.PropertyException;
import javax.xml.bind.Unmarshaller;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.WebServiceException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.InputSource;

import siram.bam.ctxbam.v2.ContexteBAM;

/**
 * Implementation of {@link AATClient}.
 *
 */
public class AATClientImpl extends AbstractCNAMService implements AATClient {

	/**
	 * Generic error code used when an unexpected exception is turned into an AATException or an
	 * AATResult error message.
	 */
	private static final String AAT_CLIENT_001 = "AAT_CLIENT_001";

	private static final String ADELI_TYPE = "0";

	private static final String ADELI_PATTERN = "[0-9]{9}";

	private static final String VALEUR_SANS_EMPLOI = "SE";

	private static final String VALEUR_TEMPS_PARTIEL = "TP";

	private static final String VALEUR_OUI = "O";

	private static final String REFERENCE_PREFIX = "AAT-AS-";

	/**
	 * SimpleDateFormat is not thread-safe, so each of these formatters is kept per thread and each
	 * thread gets its own instance.
	 */
	private static final ThreadLocal<DateFormat> DF_NOM_FICHIER = new ThreadLocal<DateFormat>() {
		@Override
		protected DateFormat initialValue() {
			return new SimpleDateFormat("yyMMdd-HHmmss-SSS");
		}
	};

	private static final ThreadLocal<DateFormat> DF_YYYYMMDD = new ThreadLocal<DateFormat>() {
		@Override
		protected DateFormat initialValue() {
			return new SimpleDateFormat("yyyy-MM-dd");
		}
	};

	private static final ThreadLocal<DateFormat> DF_YYYYMMDDHHMMSS = new ThreadLocal<DateFormat>() {
		@Override
		protected DateFormat initialValue() {
			return new SimpleDateFormat("yyyy-MM-dd-HHmmss");
		}
	};

	/**
	 * Formats the creation date copied into AATResult by creerFluxAAT, as day/month/four-digit
	 * year.
	 */
	private static final ThreadLocal<DateFormat> DF_DDMMYYYY = new ThreadLocal<DateFormat>() {
		@Override
		protected DateFormat initialValue() {
			return new SimpleDateFormat("dd/MM/yyyy");
		}
	};

	/**
	 * Filter code sent with every GetListeMotifsRequest in downloadReferentielMotifs.
	 */
	private static final int LISTE_MOTIFS_CODE_FILTRE = 1;

	/**
	 * Context key that completeContextParams fills with a fixed identification value before each
	 * request is mapped.
	 */
	private static final String AAT_IDENTIFICATION = "avisArretTravail.identification";

	private static final Logger LOGGER = LogManager.getLogger(AATClientImpl.class);

	/**
	 * SOAP proxy created on the first init and reused afterwards; every service call casts it to
	 * BindingProvider to set the SOAP action for that operation.
	 */
	private AATv2Service aatService;

	private BeanConverter beanConverter = new BeanConverter();

	/**
	 * Created on the first init from the "aat.files.directory" parameter; later init calls keep
	 * the first instance even if the directory changes.
	 */
	private AATReferentielFiles referentielFiles;
	/**
	 * Fixed indexed keys: circonstance[0], [1] and [2] always carry the AT, CU and PG qualifiers,
	 * while the maladie and identite keys are only the slots that completeContextParams fills by
	 * name.
	 */
	private static final String AAT_BENEFICIAIRE_ARRET_DE_TRAVAIL_CIRCONSTANCE_AT_Q = "avisArretTravail.beneficiaire.arretDeTravail.circonstance[0].nature.Q";
	private static final String AAT_BENEFICIAIRE_ARRET_DE_TRAVAIL_CIRCONSTANCE_AT_VALUE = "avisArretTravail.beneficiaire.arretDeTravail.circonstance[0].nature.value";
	private static final String AAT_BENEFICIAIRE_ARRET_DE_TRAVAIL_CIRCONSTANCE_AT_DATE = "avisArretTravail.beneficiaire.arretDeTravail.circonstance[0].date";

	private static final String AAT_BENEFICIAIRE_ARRET_DE_TRAVAIL_CIRCONSTANCE_CU_Q = "avisArretTravail.beneficiaire.arretDeTravail.circonstance[1].nature.Q";
	private static final String AAT_BENEFICIAIRE_ARRET_DE_TRAVAIL_CIRCONSTANCE_CU_VALUE = "avisArretTravail.beneficiaire.arretDeTravail.circonstance[1].nature.value";

	private static final String AAT_BENEFICIAIRE_ARRET_DE_TRAVAIL_CIRCONSTANCE_PG_VALUE = "avisArretTravail.beneficiaire.arretDeTravail.circonstance[2].nature.value";
	private static final String AAT_BENEFICIAIRE_ARRET_DE_TRAVAIL_CIRCONSTANCE_PG_Q = "avisArretTravail.beneficiaire.arretDeTravail.circonstance[2].nature.Q";

	private static final String AAT_BENEFICIAIRE_ARRET_DE_TRAVAIL_MALADIE_0_Q = "avisArretTravail.beneficiaire.arretDeTravail.maladie[0].classe.Q";
	private static final String AAT_BENEFICIAIRE_ARRET_DE_TRAVAIL_MALADIE_0_VALUE = "avisArretTravail.beneficiaire.arretDeTravail.maladie[0].classe.value";

	private static final String AAT_BENEFICIAIRE_ARRET_DE_TRAVAIL_MALADIE_1_Q = "avisArretTravail.beneficiaire.arretDeTravail.maladie[1].classe.Q";
	private static final String AAT_BENEFICIAIRE_ARRET_DE_TRAVAIL_MALADIE_1_VALUE = "avisArretTravail.beneficiaire.arretDeTravail.maladie[1].classe.value";

	private static final String AAT_PRESCRIPTEUR_IDENTITE_0_Q = "avisArretTravail.prescripteur.identite[0].Q";
	private static final String AAT_PRESCRIPTEUR_IDENTITE_0_VALUE = "avisArretTravail.prescripteur.identite[0].value";

	private static final String AAT_PRESCRIPTEUR_IDENTITE_1_Q = "avisArretTravail.prescripteur.identite[1].Q";
	private static final String AAT_PRESCRIPTEUR_IDENTITE_1_VALUE = "avisArretTravail.prescripteur.identite[1].value";


	/**
	 * Default constructor.
	 * @throws AATException
	 */
	public AATClientImpl() throws AATException {
		// The super constructor runs first, so anything AbstractCNAMService sets up is in place
		// before the converter is configured.
		super();
		
		beanConverter = new BeanConverter();
		beanConverter.setPolicy(BeanConverter.Policy.COOL);

		// Converts between text and XMLGregorianCalendar, so that date-valued parameters can be
		// mapped onto the generated request beans.
		beanConverter.registerCustomEditor(XMLGregorianCalendar.class, new PropertyEditorSupport() {
			@Override
			public void setAsText(String text) {
				setValue(DateUtils.INSTANCE.parseToXMLDate(text));
			}

			@Override
			public String getAsText() {
				XMLGregorianCalendar date = (XMLGregorianCalendar) getValue();
				return date.toXMLFormat();

			}
		});

		// Accepts integral text only: "12" becomes BigDecimal 12, while "1.5" makes Long.parseLong
		// throw a NumberFormatException; toPlainString writes the value back without exponent
		// notation.
		beanConverter.registerCustomEditor(BigDecimal.class, new PropertyEditorSupport() {
			@Override
			public void setAsText(String text) {
				long l = Long.parseLong(text);
				setValue(BigDecimal.valueOf(l));
			}

			@Override
			public String getAsText() {
				BigDecimal value = (BigDecimal) getValue();
				return value.toPlainString();

			}
		});
	}


	@Override
	public void init(Map<String, String> parameters) throws CNAMException, AATException {
		// Parameters go through anonymizeLogsForParameters before they are logged, never raw.
		LOGGER.info("init parameters : " + anonymizeLogsForParameters(parameters));
		// Only required parameter: a blank prefix URL stops init with AAT_CLIENT_000 before the
		// context or the proxy is touched.
		String serviceUrl = parameters.get("aatv2.client.prefixUrl");
		if(StringUtils.isBlank(serviceUrl)) {
			throw new AATException("AAT_CLIENT_000");
		}

		if(parameters.containsKey("avisArretTravail.prescripteur.identifiant.facturation")) {
			String identifiantFacturation = parameters.get("avisArretTravail.prescripteur.identifiant.facturation");
			parameters.put("identifiant.facturation", identifiantFacturation);
		}

		// Copies the lowercase contexteLPS keys to the uppercase LPS keys; a missing source key is
		// copied as a null value.
		parameters.put("contexteLPS.LPS.version", parameters.get("contexteLPS.lps.version"));
		parameters.put("contexteLPS.LPS.IDAM.value", parameters.get("contexteLPS.lps.idam.value"));
		parameters.put("contexteLPS.LPS.id", parameters.get("contexteLPS.lps.id"));
		parameters.put("contexteLPS.LPS.nom", parameters.get("contexteLPS.lps.nom"));
		parameters.put("contexteLPS.LPS.instance", parameters.get("contexteLPS.lps.instance"));

		// A one-character qualite is left-padded with zero, so "3" becomes "03"; values of any
		// other length are kept as they are.
		if (parameters.containsKey("avisArretTravail.beneficiaire.qualite")) {
			String val = parameters.get("avisArretTravail.beneficiaire.qualite");
			if (val !=null && val.length() == 1) {
				val = "0".concat(val);
				parameters.put("avisArretTravail.beneficiaire.qualite", val);
			}
		}

		if(referentielFiles == null) {
			referentielFiles = new AATReferentielFiles(parameters.get("aat.files.directory"));
		}

		// Both validations run before the context is cleared, so a rejected parameter map leaves
		// the previous context untouched.
		validateApCVToken(parameters);
		validateVersionCommercialeParameter(parameters);

		CNAMContext cnamContext = CNAMContextHolder.currentContext();
		// Clearing first means keys from an earlier call on this thread do not survive into the
		// new parameter set.
		cnamContext.clear();
		cnamContext.getParameters().putAll(parameters);

		if(aatService == null) {
			aatService = (AATv2Service) getServiceFactory(AATv2Service.class, serviceUrl).create();
	    }
		// initService runs on every init, even when the proxy already exists, so it is applied
		// again with the current context and URL.
		initService(aatService, cnamContext, serviceUrl);
	}


	@Override
	public String getReferentielDurees() throws CNAMException {
		CNAMContext cnamContext = CNAMContextHolder.currentContext();
		updateReferentiel(cnamContext);
		return referentielFiles.readDureesFile();
	}


	@Override
	public String getReferentielMotifs() throws CNAMException {
		CNAMContext cnamContext = CNAMContextHolder.currentContext();
		updateReferentiel(cnamContext);
		return referentielFiles.readMotifsFile();
	}


	@Override
	public AATResult creerFluxAAT(Map<String, String> parameters) {
		final CNAMContext cnamContext = CNAMContextHolder.currentContext();

		// The couverture values are copied to the COUVERTURE keys that completeContextParams reads
		// to build ORGIR.
		parameters.put("contexteBAM.COUVERTURE.organisme", parameters.get("contexteBAM.couverture.organisme"));
		parameters.put("contexteBAM.COUVERTURE.codeCentre", parameters.get("contexteBAM.couverture.codeCentre"));
		parameters.put("contexteBAM.COUVERTURE.grandRegime", parameters.get("contexteBAM.couverture.grandRegime"));

		cleanEmptyParameters(parameters);
		formatParameters(parameters);

		LOGGER.info("creerFluxAATv2 parameters : " + anonymizeLogsForParameters(parameters));

		// Splits the billing identifier into its first eight characters and its last one:
		// "123456789" gives value "12345678" and cle "9", which completeContextParams joins again
		// for the PSAM identity.
		if(parameters.containsKey("avisArretTravail.prescripteur.identifiant.facturation")) {
			String identifiantFacturation = parameters.get("avisArretTravail.prescripteur.identifiant.facturation");
			parameters.put("identifiant.facturation", identifiantFacturation);
			parameters.put("porteur.situationExercice.situationFacturation.identifiantFacturation.value", StringUtils.left(identifiantFacturation, 8));
			parameters.put("porteur.situationExercice.situationFacturation.identifiantFacturation.cle", StringUtils.right(identifiantFacturation, 1));
		}
		if (parameters.containsKey("avisArretTravail.beneficiaire.qualite")) {
			String val = parameters.get("avisArretTravail.beneficiaire.qualite");
			if (val !=null && val.length() == 1) {
				val = "0".concat(val);
				parameters.put("avisArretTravail.beneficiaire.qualite", val);
			}
		}

		Map<String, String> contextParams = cnamContext.getParameters();
		// Parameters are merged over what init loaded rather than replacing it, so init-time
		// values stay available unless overridden here.
		contextParams.putAll(parameters);

		final BindingProvider provider = (BindingProvider) aatService;
		AATResult aatResult = new AATResult();
		try {
			// Only checked when a beneficiary NIR is given; a mismatch throws a plain Exception,
			// which the generic catch below turns into an AAT_CLIENT_001 result.
			if(parameters.containsKey("avisArretTravail.beneficiaire.NIR") && !parameters.get("avisArretTravail.beneficiaire.NIR").equals(parameters.get("avisArretTravail.assure.NIR")) ) {
				throw new Exception("Le NIR bénéficiaire doit être identique au NIR assuré");
			}
			check(cnamContext, true, TLSActions.CREER_FLUX_AATv2);

			// Must run after the merge above, because it reads and rewrites the context map rather
			// than the caller's map.
			completeContextParams();

			final ObjectFactory factory = new ObjectFactory();
			final CreerFluxAATv2Request creerFluxAAT = new CreerFluxAATv2Request();
			final AvisArretTravailSEAvisArretTravail avisArretTravail = factory.createAvisArretTravailSEAvisArretTravail();
			creerFluxAAT.setAvisArretTravail(avisArretTravail);
			// The timestamp is set before the bean mapping, so the mapping fills the rest of the
			// request around it.
			creerFluxAAT.getAvisArretTravail().setTemps(DateUtils.INSTANCE.currentXMLDateUTC());

			// Maps every context entry onto the request by its dotted key, e.g.
			// "avisArretTravail.beneficiaire.NIR", with the custom editors converting date and
			// number text.
			beanConverter.putMetadata(creerFluxAAT, contextParams);

			provider.getRequestContext().put(BindingProvider.SOAPACTION_URI_PROPERTY, TLSActions.CREER_FLUX_AATv2.getUrn());
			provider.getRequestContext().put("schema-validation-enabled", Boolean.FALSE);
			// The BAM context is built from the same merged map, so the COUVERTURE keys copied
			// above end up in both the request and the BAM header.
			CreerFluxAATv2Response fluxAATResponse = aatService.creerFluxAAT(creerFluxAAT, null,
					CNAMObjectFactory.INSTANCE.createContextLPSv2(), null, createContexteBAM(contextParams));

			Accusev2DepotAAT accuse = fluxAATResponse.getCreerFluxAATiReturn();

			aatResult.setAvisDepot(CreateAccuseDepot.createAccuseDepot(accuse));
			aatResult.setNature(accuse.getAvisArretTravail().getNature());
			// Creation date is formatted as day/month/year, while the deposit date below uses the
			// yyyy-MM-dd-HHmmss pattern and is set only when the service returned one.
			GregorianCalendar dateCreation = accuse.getAvisArretTravail().getDateCreation().toGregorianCalendar();
			aatResult.setDateCreation(DF_DDMMYYYY.get().format(dateCreation.getTime()));
			aatResult.setIdentification(accuse.getAvisArretTravail().getIdentification());
			aatResult.setType(accuse.getAvisArretTravail().getType());
			aatResult.setNIR(accuse.getBeneficiaire().getNir());
			aatResult.setNomFamille(accuse.getBeneficiaire().getNomBeneficiaire());
			aatResult.setPrenom(accuse.getBeneficiaire().getPrenomBeneficiaire());
			if (accuse.getAvisArretTravail().getDateDepot()!=null) {
				GregorianCalendar gregorianCalendar = accuse.getAvisArretTravail().getDateDepot().toGregorianCalendar();
				aatResult.setDateDepot(DF_YYYYMMDDHHMMSS.get().format(gregorianCalendar.getTime()));
			}
			provider.getRequestContext().put("schema-validation-enabled", Boolean.FALSE);
		} catch (Erreur e) {

			// Erreur contrat fonctionnel
			aatResult.setErreurCode(CNAMContextHolder.currentContext().getErrorCode());
			CNAMContextHolder.currentContext().setErrorCode(null) ;
			aatResult.setErreurMessage(e.getMessage());
			// Detail code and label come from the fault info carried by the Erreur.
			aatResult.setErreurDetailCode(e.getFaultInfo().getCode());
			aatResult.setErreurDetailLabel(e.getFaultInfo().getValue());
		} catch (Exception ex) {
			try {
				// If the handler throws a CNAMException, its codes fill the result; if it returns
				// normally, only a message built from AAT_CLIENT_001 is set.
				ExceptionHandler<AATException> exh = new ExceptionHandler<AATException>(AATException.class, cnamContext, AAT_CLIENT_001);
				exh.handleException(ex);
				aatResult.setErreurMessage(AATException.getError(AAT_CLIENT_001, ex.getMessage()));
			} catch(CNAMException aate) {
				aatResult.setErreurCode(aate.getErrorCode());
				aatResult.setErreurMessage(aate.getMessage());
				aatResult.setErreurDetailCode(aate.getDetailCode());
				aatResult.setErreurDetailLabel(aate.getDetailLabel());
			}
		} finally {
			provider.getRequestContext().put("schema-validation-enabled", Boolean.FALSE);
			// Always hands back the result, whatever was thrown
			return aatResult;
		}
	}


	/**
	 * Complète les paramètres du context avec les valeurs nécessaires pour l'appel au service de l'AAT.
	 */
	private void completeContextParams() {

		// Writes directly into the thread's context map, so callers must have copied their
		// parameters there first.
		Map<String, String> contextParams = CNAMContextHolder.currentContext().getParameters();
		String regime = contextParams.get("contexteBAM.COUVERTURE.grandRegime");
		String organisme = contextParams.get("contexteBAM.COUVERTURE.organisme");
		String centre = contextParams.get("contexteBAM.COUVERTURE.codeCentre");

		// Balise identification arrêt de travail
		contextParams.put(AAT_IDENTIFICATION, "AAT-LPS");

		// classe b - type nature
		contextParams.put(AAT_BENEFICIAIRE_ARRET_DE_TRAVAIL_CIRCONSTANCE_AT_Q, "AT");
		// The three circonstance slots keep their qualifier even when the matching input value is
		// null, so indices 0, 1 and 2 are always AT, CU and PG.
		contextParams.put(AAT_BENEFICIAIRE_ARRET_DE_TRAVAIL_CIRCONSTANCE_AT_VALUE, contextParams.get("avisArretTravail.beneficiaire.arretDeTravail.circonstance.at"));
		contextParams.put(AAT_BENEFICIAIRE_ARRET_DE_TRAVAIL_CIRCONSTANCE_AT_DATE, contextParams.get("avisArretTravail.beneficiaire.arretDeTravail.circonstance.at.date"));

		contextParams.put(AAT_BENEFICIAIRE_ARRET_DE_TRAVAIL_CIRCONSTANCE_CU_Q, "CU");
		contextParams.put(AAT_BENEFICIAIRE_ARRET_DE_TRAVAIL_CIRCONSTANCE_CU_VALUE, contextParams.get("avisArretTravail.beneficiaire.arretDeTravail.circonstance.cu"));

		contextParams.put(AAT_BENEFICIAIRE_ARRET_DE_TRAVAIL_CIRCONSTANCE_PG_Q, "PG");
		contextParams.put(AAT_BENEFICIAIRE_ARRET_DE_TRAVAIL_CIRCONSTANCE_PG_VALUE, contextParams.get("avisArretTravail.beneficiaire.arretDeTravail.circonstance.pg"));

		// classe maladie
		List<List<String>> diseases = Arrays.asList(
				Arrays.asList(contextParams.get("avisArretTravail.beneficiaire.arretDeTravail.maladie.a"), "A"),
				Arrays.asList(contextParams.get("avisArretTravail.beneficiaire.arretDeTravail.maladie.p"), "P"),
				Arrays.asList(contextParams.get("avisArretTravail.beneficiaire.arretDeTravail.maladie.g"), "G"));
		// Only non-null classes are written, at compacted indices: with maladie.a absent and
		// maladie.p and maladie.g present, index 0 gets P and index 1 gets G.
		int diseaseIndex = 0;
		for (List<String> item : diseases) {
			if (item.get(0) != null) {
				contextParams.put(String.format("avisArretTravail.beneficiaire.arretDeTravail.maladie[%s].classe.Q", diseaseIndex), item.get(1));
				contextParams.put(String.format("avisArretTravail.beneficiaire.arretDeTravail.maladie[%s].classe.value", diseaseIndex), item.get(0));
				diseaseIndex++;
			}
		}
		// With no class given at all, two defaults are written: A with N at index 0 and G with N
		// at index 1.
		if(diseaseIndex == 0) {
			contextParams.put(AAT_BENEFICIAIRE_ARRET_DE_TRAVAIL_MALADIE_0_Q, "A");
			contextParams.put(AAT_BENEFICIAIRE_ARRET_DE_TRAVAIL_MALADIE_0_VALUE, "N");
			contextParams.put(AAT_BENEFICIAIRE_ARRET_DE_TRAVAIL_MALADIE_1_Q, "G");
			contextParams.put(AAT_BENEFICIAIRE_ARRET_DE_TRAVAIL_MALADIE_1_VALUE, "N");
		}

		// Identite Prescripteur
		contextParams.put("avisArretTravail.prescripteur.nom", contextParams.get("porteur.caracteristiquesNationales.nomExercice"));
		contextParams.put("avisArretTravail.prescripteur.prenom", contextParams.get("porteur.prenomUsuel"));

		contextParams.put(AAT_PRESCRIPTEUR_IDENTITE_0_Q, "PSAM");
		// Joins the billing value and key split in creerFluxAAT back into one PSAM identifier.
		contextParams.put(AAT_PRESCRIPTEUR_IDENTITE_0_VALUE, contextParams.get("porteur.situationExercice.situationFacturation.identifiantFacturation.value")
				+ contextParams.get("porteur.situationExercice.situationFacturation.identifiantFacturation.cle"));

		String natIdFirstChar = StringUtils.substring(contextParams.get("porteur.caracteristiquesNationales.identifiantNational.value"), 0, 1);
		// A national identifier starting with 6 or 8 adds a second identity, RPPS, made of that
		// identifier without its first character, e.g. "812345678901" gives "12345678901";
		// otherwise identite[1] is not written.
		if((contextParams.get("porteur.caracteristiquesNationales.identifiantNational.value") != null) && ("6".equals(natIdFirstChar) || "8".equals(natIdFirstChar))) {
			String idPs = StringUtils.substring(contextParams.get("porteur.caracteristiquesNationales.identifiantNational.value"), 1);

			contextParams.put(AAT_PRESCRIPTEUR_IDENTITE_1_Q, "RPPS");
			contextParams.put(AAT_PRESCRIPTEUR_IDENTITE_1_VALUE, idPs);
		}

		// Structure
		List<List<String>> psStructureIds = Arrays.asList(
				Arrays.asList(contextParams.get("avisArretTravail.prescripteur.structure.identite.finess"), "FINESS" ),
				Arrays.asList(contextParams.get("avisArretTravail.prescripteur.structure.identite.psam"), "PSAM" ),
				Arrays.asList(contextParams.get("avisArretTravail.prescripteur.structure.identite.siret"), "SIRET" ));
		// Same compaction as the maladie list: FINESS, PSAM and SIRET take consecutive indices in
		// that order, skipping absent ones.
		int structureIdIndex = 0;
		for (List<String> id : psStructureIds) {
			if (id.get(0) != null) {
				contextParams.put(String.format("avisArretTravail.prescripteur.structure.identite[%s].Q", structureIdIndex), id.get(1));
				contextParams.put(String.format("avisArretTravail.prescripteur.structure.identite[%s].value", structureIdIndex), id.get(0));
				structureIdIndex++;
			}
		}

		// Domicile Bénéficiaire
		String nomVoie = contextParams.get("avisArretTravail.beneficiaire.adresseVisite.nomVoie");
		String cp = contextParams.get("avisArretTravail.beneficiaire.adresseVisite.codePostal");
		String localite = contextParams.get("avisArretTravail.beneficiaire.adresseVisite.localite");
		String complement = contextParams.get("avisArretTravail.beneficiaire.adresseVisite.complement");
		String pointRemise = contextParams.get("avisArretTravail.beneficiaire.adresseVisite.pointRemise");
		// If any one address field is present, all five are written, trimmed and with missing ones
		// as empty strings, so the address is mapped as a whole.
		if(nomVoie != null || cp != null || localite != null
				|| complement != null || pointRemise != null) {
			contextParams.put("avisArretTravail.beneficiaire.adresseVisite.nomVoie", StringUtils.trimToEmpty(nomVoie));
			contextParams.put("avisArretTravail.beneficiaire.adresseVisite.codePostal", StringUtils.trimToEmpty(cp));
			contextParams.put("avisArretTravail.beneficiaire.adresseVisite.localite", StringUtils.trimToEmpty(localite));
			contextParams.put("avisArretTravail.beneficiaire.adresseVisite.complement", StringUtils.trimToEmpty(complement));
			contextParams.put("avisArretTravail.beneficiaire.adresseVisite.pointRemise", StringUtils.trimToEmpty(pointRemise));
		}

		// ORGIR
		contextParams.put("avisArretTravail.beneficiaire.assureur.ORGIR", regime + organisme + centre + "0");

		// The end date of activity is kept only when the statut is SE (case-insensitive); any
		// other statut removes it.
		if(!VALEUR_SANS_EMPLOI.equalsIgnoreCase(contextParams.get("avisArretTravail.beneficiaire.activite.statut"))) {
			contextParams.remove("avisArretTravail.beneficiaire.activite.fin");
		}

		// Sortie Standard
		if(!VALEUR_OUI.equalsIgnoreCase(contextParams.get("avisArretTravail.beneficiaire.sortieStandard.autorise"))
				|| VALEUR_TEMPS_PARTIEL.equalsIgnoreCase(contextParams.get("avisArretTravail.beneficiaire.arretDeTravail.nature"))) {
			contextParams.remove("avisArretTravail.beneficiaire.sortieStandard.date");
			contextParams.remove("avisArretTravail.beneficiaire.sortieStandard.autorise");
		}

		// Sortie Exceptionnelle
		if(!VALEUR_OUI.equalsIgnoreCase(contextParams.get("avisArretTravail.beneficiaire.sortieException.autorise"))
				|| VALEUR_TEMPS_PARTIEL.equalsIgnoreCase(contextParams.get("avisArretTravail.beneficiaire.arretDeTravail.nature"))) {
			contextParams.remove("avisArretTravail.beneficiaire.sortieException.date");
			contextParams.remove("avisArretTravail.beneficiaire.sortieException.autorise");
		}

		// Prolongation
		if(StringUtils.isNotBlank(contextParams.get("avisArretTravail.beneficiaire.arretDeTravail.argument[0].codification"))
				&& contextParams.get("avisArretTravail.beneficiaire.arretDeTravail.argument[0].codification").equals("999")) {
			contextParams.remove("avisArretTravail.beneficiaire.arretDeTravail.argument[0].codification");
		}
	}


	@Override
	public byte[] creerCerfa(Map<String, String> parameters) {
		final CNAMContext cnamContext = CNAMContextHolder.currentContext();

		// Here the empty parameters are cleaned before the COUVERTURE copy, the reverse of the
		// order in creerFluxAAT.
		cleanEmptyParameters(parameters);

		parameters.put("contexteBAM.COUVERTURE.organisme", parameters.get("contexteBAM.couverture.organisme"));
		parameters.put("contexteBAM.COUVERTURE.codeCentre", parameters.get("contexteBAM.couverture.codeCentre"));
		parameters.put("contexteBAM.COUVERTURE.grandRegime", parameters.get("contexteBAM.couverture.grandRegime"));

		// The context is cleared before the parameters are added, so unlike creerFluxAAT nothing
		// set by init remains.
		cnamContext.clear();
		try {
			// A failed check is only logged; cerfa generation goes on with whatever the context
			// then holds.
			check(cnamContext, false, TLSActions.CREER_FLUX_AATv2);
		} catch (CNAMException e) {
			LOGGER.error(e.getErrorCode()+" - "+e.getMessage());
		}
		CNAMContextHolder.currentContext().getParameters().putAll(parameters);

		String typeCerfa = parameters.get("aat.cerfa.type");

		// Uses the same context rewriting as the flux request, so the cerfa sees the same indexed
		// keys.
		completeContextParams();

		ByteArrayOutputStream baos;
		// The cerfa type picks the generator; each writes into a fresh in-memory stream, and an
		// unknown or missing type returns null.
		if ("aat.cerfa.impression".equals(typeCerfa)) {
			baos = new ByteArrayOutputStream();
			CreateCerfa.createCerfaImpression(baos);
			return baos.toByteArray();
		} else if ("aat.cerfa.teletransmission.complet".equals(typeCerfa)) {
			baos = new ByteArrayOutputStream();
			CreateCerfa.createCerfaTeletransmissionComplet(baos);
			return baos.toByteArray();
		} else if ("aat.cerfa.teletransmission.partiel".equals(typeCerfa)) {
			baos = new ByteArrayOutputStream();
			CreateCerfa.createCerfaTeletransmissionPartiel(baos);
			return baos.toByteArray();
		} else {
			return null;
		}
	}


	/**
	 * Traitement unique et centralisé des opérations de la librairie de l'AAT en entrée/sortie.
	 * @param xmlInput
	 * @return
	 * @throws CNAMException
	 * @throws AATException
	 */
	@Override
	public String callAat(String xmlInput) throws CNAMException, AATException {
		// These are JVM-wide system properties, so they affect every CXF client in the process,
		// not just this call.
		System.setProperty("org.apache.cxf.binding.soap.messageFactoryClassName",
				"com.sun.xml.internal.messaging.saaj.soap.ver1_2.SOAPMessageFactory1_2Impl");
		/**
		 * Use SOAP 1.2 i.e.
		 * com.sun.xml.internal.messaging.saaj.soap.ver1_2.SOAPHeaderImpl instead of
		 * SOAP 1.1 i.e. com.sun.xml.internal.messaging.saaj.soap.ver1_1.SOAPHeaderImpl
		 */
		System.setProperty("org.apache.cxf.binding.soap.soapFactoryClassName",
				"com.sun.xml.internal.messaging.saaj.soap.ver1_2.SOAPFactory1_2Impl");

		CNAMContext cnamContext = CNAMContextHolder.currentContext();
		try {
			InputSource inputSource = new InputSource(new StringReader(xmlInput));
			// A new JAXBContext is built on each call for both the request and the response types.
			JAXBContext jaxbContext = JAXBContext.newInstance(AATRequest.class);
			Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
			AATRequest aatRequest = (AATRequest) unmarshaller.unmarshal(inputSource);
			AATResponse aatResponse = new AATResponse();

			Map<String, String> requestReferentiel = aatRequest.getReferentiel();
			Map<String, String> transmettre = aatRequest.getTransmettre();
			// Only one branch runs, in this order: referentiel first, then transmettre, then
			// cerfa; a request with none of them produces an empty AATResponse.
			if (requestReferentiel != null) {
				requestReferentiel.put("TLVSV12_JRE6_COMPATIBILITY", "true");
				// The referential branch calls init with its own map and then refreshes the files,
				// returning their paths rather than their content.
				init(requestReferentiel);
				updateReferentiel(cnamContext);
				aatResponse.setCheminMotifs(referentielFiles.getMotifsChemin());
				aatResponse.setCheminDurees(referentielFiles.getDureesChemin());

			} else if (transmettre != null) {
				// Cleaning of map keys with empty values
				for (String key : new HashSet<String>(transmettre.keySet())) {
					if (StringUtils.isEmpty(transmettre.get(key))) {
						transmettre.remove(key);
					}
				}
				transmettre.put("TLVSV12_JRE6_COMPATIBILITY", "true");
				transmettre.put("avisArretTravail.info", "O");

				// init clears and reloads the context from transmettre before creerFluxAAT merges
				// the same map over it.
				init(transmettre);
				AATResult aatResult = creerFluxAAT(transmettre);
				aatResponse.setResult(aatResult);

				// Any error in the result is thrown as an AATException, so the catch blocks below
				// turn it into the error string instead of an AATResponse.
				if (aatResult.getErreurCode() != null) {
					throw new AATException("Erreur n°" + aatResult.getErreurCode() + " : " + aatResult.getErreurMessage());
				}
				if(StringUtils.isNotEmpty(aatResult.getErreurMessage())) {
					throw new AATException(aatResult.getErreurMessage());
				}

				// process cerfa
				transmettre.put("aat.cerfa.type", "aat.cerfa.teletransmission.partiel");
				byte[] cerfa = creerCerfa(transmettre);

				// process avis depot
				byte[] avis = aatResult.getAvisDepot();

				// concat cerfa and avis depot and write into file
				String cheminAvis = aatRequest.getTransmettre().get("aat.chemin.avis");
				if(StringUtils.isNotEmpty(cheminAvis)) {
					try (FileOutputStream fos = new FileOutputStream(cheminAvis)) {
						// The PDF written to aat.chemin.avis holds the deposit notice first and
						// the cerfa after it; with no path nothing is written and only a warning
						// is logged.
						PdfUtil.concat(fos, new InputStream[] { new ByteArrayInputStream(avis), new ByteArrayInputStream(cerfa) });
						fos.flush();
					} catch (FileNotFoundException e) {
						LOGGER.error(e.getMessage(), e);
						throw new AATException("AAT_CLIENT_003", e.getMessage());
					} catch (IOException e) {
						LOGGER.error(e.getMessage(), e);
						throw new AATException("AAT_CLIENT_003", e.getMessage());
					}
				}
				else {
					LOGGER.warn("Pas de chemin paramétré pour l'avis de dépot et le cerfa");
				}
			} else if (aatRequest.getCerfa() != null) {
				// Creation du cerfa
				byte[] cerfa = this.creerCerfa(aatRequest.getCerfa());
				String cerfaPath = aatRequest.getCerfa().get("aat.chemin.cerfa");

				// write cerfa into file
				if (StringUtils.isNotEmpty(cerfaPath)) {
					try (FileOutputStream fos = new FileOutputStream(cerfaPath)) {
						fos.write(cerfa);
						fos.flush();
					} catch (FileNotFoundException e) {
						LOGGER.error(e.getMessage(), e);
						throw new AATException("AAT_CLIENT_003", e.getMessage());
					} catch (IOException e) {
						LOGGER.error(e.getMessage(), e);
						throw new AATException("AAT_CLIENT_003", e.getMessage());
					}
				} else {
					// With no path the cerfa is generated but not saved, and the response is still
					// returned.
					LOGGER.error("Pas de chemin paramétré pour le cerfa");
				}
			}

			jaxbContext = JAXBContext.newInstance(aatResponse.getClass());
			Marshaller marshaller = jaxbContext.createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
			// UTF-8 is declared in the XML header, and the output is indented for reading.
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true); // pretty xml

			StringWriter sw = new StringWriter();
			marshaller.marshal(aatResponse, sw);

			return sw.toString();
		} catch (CNAMException e) {
			LOGGER.error(e.getMessage(), e);
			CNAMError cnamError = new CNAMError(e.getErrorCode(), e.getMessage(), e.getDetailCode(), e.getDetailLabel());
			return cnamError.toString();
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			CNAMError cnamError = new CNAMError();
			AATException aatException = new AATException(AAT_CLIENT_001, e.getMessage());
			cnamError.setCode("999");
			cnamError.setMessage(aatException.getMessage());
			return cnamError.toString();
		}
	}


	/**
	 * Invoque le service Web pour mettre à jour les fichiers de référentiels.
	 * @param cnamContext
	 * @throws CNAMException
	 */
	private void updateReferentiel(final CNAMContext cnamContext) throws CNAMException {
		try {
			// The service is called only when referentielFiles.mustVerify() says so; otherwise the
			// local files are used as they are.
			if(referentielFiles.mustVerify()) {
				final BindingProvider provider = (BindingProvider) aatService;
				// appel du getVersionsReferentiel
				GetVersionsReferentielRequest getVersionsReferentiel = new GetVersionsReferentielRequest();

				provider.getRequestContext().put(
						BindingProvider.SOAPACTION_URI_PROPERTY, TLSActions.GET_VERSIONS_REFERENTIEL.getUrn());
				// The same four steps, the two checks, setting readFacturation and initPSParams,
				// come before every referential call in this class.
				cpsListenerAndTLSManager.check(false, cnamContext);
				cpsListenerAndTLSManager.checkPS(cnamContext);
				cnamContext.setReadFacturation(true);
				cpsListenerAndTLSManager.initPSParams(cnamContext);
				VersionsReferentiel versionsReferentiel =
						aatService.getVersionsReferentiel(getVersionsReferentiel, null, CNAMObjectFactory.INSTANCE.createContextLPSv2(), null)
						.getGetVersionReferentielReturn();
				// Each file is downloaded only if its remote version differs (case-insensitively)
				// from the stored one, so an unchanged list is not fetched again.
				if(!StringUtils.equalsIgnoreCase(versionsReferentiel.getVersionMotifs(), referentielFiles.getMotifsVersion())) {
					referentielFiles.writeMotifsFile(downloadReferentielMotifs(cnamContext));
				}
				if(!StringUtils.equalsIgnoreCase(versionsReferentiel.getVersionDureesIndicatives(), referentielFiles.getDureesVersion())) {
					referentielFiles.writeDureesFile(downloadReferentielDurees(cnamContext));
				}
				// The versions are recorded after both downloads; if a download throws, the old
				// versions stay and the next verification compares against them again.
				referentielFiles.writePropertiesFile(
						versionsReferentiel.getVersionMotifs(),
						versionsReferentiel.getVersionDureesIndicatives());
			}
		} catch (Erreur e) {
			// An Erreur fault becomes an AATException carrying the fault code and value as detail
			// code and label.
			LOGGER.error(ToStringBuilder.reflectionToString(e.getFaultInfo()));
			// Transformation de l'erreur en exception AATException
			AATException aatException = new AATException(e.getMessage());
			aatException.setErrorCode(AAT_CLIENT_001);
			aatException.setDetailCode(e.getFaultInfo().getCode());
			aatException.setDetailLabel(e.getFaultInfo().getValue());
			aatException.setErrorCode(cnamContext.getErrorCode());
			throw aatException;
		} catch (CNAMException e) {
			throw e;
		}
	}


	/**
	 * Invoque le service Web pour récupérer le référentiel des durées indicatives.
	 * @return le référentiel des durées indicatives au format XML.
	 * @throws AATException
	 */
	private String downloadReferentielDurees(final CNAMContext cnamContext) throws AATException {
		try {
			final BindingProvider provider = (BindingProvider) aatService;
			provider.getRequestContext().put(
					BindingProvider.SOAPACTION_URI_PROPERTY, TLSActions.GET_DUREES_INDICATIVES.getUrn());
			final GetDureesIndicativesRequest getDureesIndicativesRequest = new GetDureesIndicativesRequest();
			cpsListenerAndTLSManager.check(false, cnamContext);
			cpsListenerAndTLSManager.checkPS(cnamContext);
			cnamContext.setReadFacturation(true);
			cpsListenerAndTLSManager.initPSParams(cnamContext);
			// The response object is marshalled back into formatted XML text and stored as the
			// local durees file content.
			GetDureesIndicativesResponse dureesIndicativesListe =
					aatService.getDureesIndicatives(getDureesIndicativesRequest, null, CNAMObjectFactory.INSTANCE.createContextLPSv2(), null);

			JAXBContext jaxbContext = JAXBContext.newInstance(GetDureesIndicativesResponse.class);
			Marshaller marshaller = jaxbContext.createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

			StringWriter sw = new StringWriter();
			marshaller.marshal(dureesIndicativesListe, sw);

			return sw.toString();
		}
		catch (Erreur e) {
			LOGGER.error(ToStringBuilder.reflectionToString(e.getFaultInfo()), e);
			// The fault code is prefixed to the message, since this constructor takes only the
			// text.
			throw new AATException(e.getFaultInfo().getCode() + " " + e.getMessage());
		}
		catch(WebServiceException e) {
			// The innermost cause's message is used when one exists, because it usually says more
			// than the wrapping WebServiceException's own message.
			String cause = e.getMessage();
			Throwable rootCause = ExceptionUtils.getRootCause(e);
			if(rootCause != null) {
				cause = rootCause.getMessage();
			}
			LOGGER.error(e.getMessage(), e);
			throw new AATException(cause);
		}
		catch (PropertyException e) {
			LOGGER.error(e.getMessage(), e);
			throw new AATException(e.getMessage());
		}
		catch (JAXBException e) {
			LOGGER.error(e.getMessage(), e);
			throw new AATException(e.getMessage());
		}
		catch (CNAMException e) {
			LOGGER.error(e.getMessage(), e);
			throw new AATException(e.getMessage());
		}
	}


	/**
	 * Invoque le service Web pour récupérer le référentiel des motifs.
	 * @return le référentiel des motifs au format XML.
	 * @throws CNAMException
	 */
	private String downloadReferentielMotifs(final CNAMContext cnamContext) throws CNAMException {
		try {

			final BindingProvider provider = (BindingProvider) aatService;
			provider.getRequestContext().put(
					BindingProvider.SOAPACTION_URI_PROPERTY, TLSActions.GET_LISTE_MOTIFS.getUrn());
			final GetListeMotifsRequest getListeMotifsRequest = new GetListeMotifsRequest();
			// Unlike the durees request, this one carries a filter code.
			getListeMotifsRequest.setCodeFiltre(LISTE_MOTIFS_CODE_FILTRE);
			cpsListenerAndTLSManager.check(false, cnamContext);
			cpsListenerAndTLSManager.checkPS(cnamContext);
			cnamContext.setReadFacturation(true);
			cpsListenerAndTLSManager.initPSParams(cnamContext);
			GetListeMotifsResponse motifsListe = aatService.getListeMotifs(getListeMotifsRequest, null, CNAMObjectFactory.INSTANCE.createContextLPSv2(), null);

			JAXBContext jaxbContext = JAXBContext.newInstance(GetListeMotifsResponse.class);
			Marshaller marshaller = jaxbContext.createMarshaller();
			// sortie du motifs XML au format UTF-8
			marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

			StringWriter sw = new StringWriter();
			marshaller.marshal(motifsListe, sw);

			return sw.toString();
		} catch (PropertyException e) {
			LOGGER.error(e.getMessage(), e);
			throw new AATException(e.getMessage());
		} catch (Erreur e) {
			LOGGER.error(ToStringBuilder.reflectionToString(e.getFaultInfo()), e);
			// Unlike the durees download, the fault code is passed separately and the
			// CNAMException branch below rethrows as is.
			throw new AATException(e.getFaultInfo().getCode(), e.getMessage());
		} catch (JAXBException e) {
			LOGGER.error(e.getMessage(), e);
			throw new AATException(e.getMessage());
		} catch (WebServiceException e) {
			String cause = e.getMessage();
			Throwable rootCause = ExceptionUtils.getRootCause(e);
			if(rootCause != null) {
				cause = rootCause.getMessage();
			}
			LOGGER.error(e.getMessage(), e);
			throw new AATException(cause);
		} catch (CNAMException e) {
			throw e;
		}
	}


	/**
	 * Construit le contexte BAM à partir des paramètres préfixés "contexteBAM.".
	 */
	private ContexteBAM createContexteBAM(final Map<String, String> parameters) {

		ContexteBAM contexteBAM = new ContexteBAM();
		// The shared converter is switched to the contexteBAM. prefix just for this mapping and
		// back to an empty prefix afterwards, which the unprefixed request mapping in creerFluxAAT
		// depends on.
		beanConverter.setPrefix("contexteBAM.");
		beanConverter.putMetadata(contexteBAM, parameters);
		beanConverter.setPrefix("");

		// A random id, the fixed nature and version, the keystore name as emetteur and the current
		// UTC time are set after the mapping, so they override any mapped values.
		contexteBAM.setId(UUID.randomUUID().toString());
		contexteBAM.setNature("CTXBAM");
		contexteBAM.setVersion("01_02");
		contexteBAM.setEmetteur(CLMSecurityContext.get().getKeyStoreInfo().getNameId());
		contexteBAM.setTemps(DateUtils.INSTANCE.currentXMLDateUTC());

		return contexteBAM;
	}

	/**
	 * Returns the proxy created by init, or null if init has not run yet.
	 */
	public AATv2Service getAatv2Service() {
		return aatService;
	}
}
