package com.raltafen.clm.aat.v2.impl;

import com.raltafen.clm.aat.v2.AATException;

import java.io.File;
import java.io.IOException;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * Accès aux fichiers contenant les référence motifs et durées :</br>
 * <ul>
 * <li>clm-aatv2-motifs.xml : contenant le XML du référentiel motifs</li>
 * <li>clm-aatv2-durees.xml : contenant le XML du référentiel durées</li>
 * <li>clm-aatv2.properties : contenant la date de la dernière vérification
 * du référentiel ainsi que les versions répondues</li>
 * </ul>
 * 
 */
public class AATReferentielFiles {

	private static final String YYYY_MM_DD = "yyyyMMdd";

	private static final Logger LOGGER = LogManager.getLogger(AATReferentielFiles.class);

	public static final String PROPERTIES_FILE = "clm-aatv2.properties";
	public static final String REFERENTIEL_MOTIFS_FILENAME = "clm-aatv2-motifs.xml";
	public static final String REFERENTIEL_DUREES_FILENAME = "clm-aatv2-durees.xml";
	private PropertiesConfiguration config;
	/** chemin vers le repertoire servant de stockage */
	private String resourcePath = null;
	/** fichier exsitant ou non, contenant le referentiel motifs */
	private File motifsFile = null;
	/** fichier exsitant ou non, contenant le referentiel durees */
	private File dureesFile = null;
	/** version du xml du referentiel motif */
	private String motifsVersion = null;
	/** version du xml du referentiel duree */
	private String dureesVersion = null;
	/** date de la derniere demande de chargement de version */
	private DateTime checkDate = null;
	/** nom de la propriete de la date de dernier check */
	public static final String CHECK_DATE_KEY = "checkDate";
	/** nom de la propriete contenant la version en cours du referentiel dureees */
	public static final String VERSION_DUREES_KEY = "versionDurees";
	/** nom de la propriete contenant la version en cours du referentiel motifs */
	public static final String VERSION_MOTIFS_KEY = "versionMotifs";
	private File propertiesFile = null;

	/**
	 * Constructeur par defaut : les fichiers sont mis dans le repertoire
	 * temporaire par defaut
	 * 
	 * @throws AATException
	 */
	public AATReferentielFiles() throws AATException {
		this(null);
	}

	/**
	 * Constructeur avec le chemin vers le repertoire contenant les fichiers. Si
	 * non definit, les fichiers sont mis dans le repertoire temporaire par defaut
	 * 
	 * @param pResourcePerso
	 * @throws AATException
	 */
	public AATReferentielFiles(final String pResourcePerso) throws AATException {
		super();
		resourcePath = pResourcePerso;
		// chemin non defini, on passera sur le repertoire "systeme" temporaire
		if (pResourcePerso == null) {
			// With no path given, files go to the JVM temporary directory.
			resourcePath = System.getProperty("java.io.tmpdir");
		}
		motifsFile = new File(resourcePath, REFERENTIEL_MOTIFS_FILENAME);
		dureesFile = new File(resourcePath, REFERENTIEL_DUREES_FILENAME);
		propertiesFile = new File(resourcePath, PROPERTIES_FILE);
		// verifie l'existance des fichiers et charge les proprietes
		checkFilesExistence();
		readPropertiesFile();
	}

	/**
	 * Retourne faux et supprime les fichiers 1 - si le fichier motifs n'exsite pas
	 * 2 - si le fichier durees n'exsite pas 3 - si le properties file n'exsite pas
	 * 
	 * @return false si un ou plusieurs fichiers manquaient
	 */
	private boolean checkFilesExistence() {
		// The three files are kept or dropped together. One missing file deletes the others and
		// clears the state, which makes mustVerify return true.
		if (!(motifsFile.exists() && dureesFile.exists() && propertiesFile.exists())) {
			motifsFile.delete();
			dureesFile.delete();
			propertiesFile.delete();
			checkDate = null;
			motifsVersion = dureesVersion = null;
			return false;
		}
		return true;
	}

	/**
	 * Retourne sous forme d'une chaine le XML du referentiel durees utilisable
	 * pour JAXB
	 */
	public String readDureesFile() throws AATException {
		try {
			return FileUtils.readFileToString(dureesFile, "UTF-8");
		} catch (IOException e) {
			// Only the message is passed on, with code "999"; the IOException itself is not kept
			// as the cause.
			throw new AATException("999", e.getMessage());
		}
	}

	/**
	 * Retourne sous forme d'une chaine le XML du referentiel motifs utilisable
	 * pour JAXB
	 */
	public String readMotifsFile() throws AATException {
		try {
			return FileUtils.readFileToString(motifsFile, "UTF-8");
		} catch (IOException e) {
			throw new AATException("999", e.getMessage());
		}
	}

	public void writeMotifsFile(final String pRefMotifs) throws AATException {
		try {
			FileUtils.writeStringToFile(motifsFile, pRefMotifs, "UTF-8");
		} catch (IOException e) {
			throw new AATException("999", e.getMessage());
		}

	}

	public void writeDureesFile(final String pRefDurees) throws AATException {
		try {
			FileUtils.writeStringToFile(dureesFile, pRefDurees, "UTF-8");
		} catch (IOException e) {
			throw new AATException("999", e.getMessage());
		}
	}

	/**
	 * Lecture du contenu du fichier "properties" dans "config" (pour
	 * persistance) et affectation des variables correspondantes
	 * <p>
	 * si fichier vide, contenu null
	 * <i> {@link AATReferentielFiles#CHECK_DATE_KEY} </i></p>
	 * <p>
	 * contiendra la date de la derniere verification des versions
	 * <i> {@link AATReferentielFiles#VERSION_DUREES_KEY} </i>
	 * </p>
	 * <p>
	 * contiendra la version de la grille durée dont dispose le systeme
	 * <i> {@link AATReferentielFiles#VERSION_MOTIFS_KEY} </i></p>
	 * <p>
	 * contiendra la version de la grille motifs dont dispose le système
	 */

	private void readPropertiesFile() {
		try {
			// config is kept, even when loading fails, so writePropertiesFile can update and save the same file.
			config = new PropertiesConfiguration();
			config.setFile(propertiesFile);
			if (propertiesFile.exists()) {
				config.load();
			}
			// The check date is stored with the day only (yyyyMMdd). After a reload it is read
			// back as midnight of that day.
			checkDate = config.getString(CHECK_DATE_KEY) == null ? null
					: DateTimeFormat.forPattern(YYYY_MM_DD).parseDateTime(config.getString(CHECK_DATE_KEY));
			dureesVersion = config.getString(VERSION_DUREES_KEY);
			motifsVersion = config.getString(VERSION_MOTIFS_KEY);
		} catch (Exception ex) {
			// Any read or parse error is only logged. Fields set before the failure keep their new
			// values and the rest stay unchanged.
			LOGGER.warn("error reading config" + ex);
		}
	}

	/**
	 * Stockage des versions des referentiels et de la date de verification
	 * 
	 * @param pMotifsVersion
	 * @param pDureesVersion
	 */
	public void writePropertiesFile(final String pMotifsVersion, final String pDureesVersion) {
		// In memory, checkDate keeps the current time, but only the day is saved.
		checkDate = new DateTime();
		motifsVersion = pMotifsVersion;
		dureesVersion = pDureesVersion;

		config.setProperty(CHECK_DATE_KEY, checkDate.toString(YYYY_MM_DD));
		config.setProperty(VERSION_MOTIFS_KEY, motifsVersion);
		config.setProperty(VERSION_DUREES_KEY, dureesVersion);
		try {
			// A failed save is only logged. The new values stay in memory and are used until the
			// next instance reads the file again.
			config.save();
		} catch (ConfigurationException e) {
			LOGGER.warn("Error writing config", e);
		}
	}

	/**
	 * Indique si les versions des referentiels doivent etre verifiees
	 * 
	 * @return true si un fichier manque ou si la derniere verification date de
	 *         plus de 24h
	 */
	public boolean mustVerify() {

		// dernière demande > 24h
		checkFilesExistence();
		// Example: after a reload, a check on day D counts from midnight of D, so verification is
		// needed again just after midnight of D+1.
		return (checkDate == null || checkDate.plusDays(1).isBeforeNow());
	}

	public String getDureesVersion() {
		return dureesVersion;
	}

	public String getMotifsVersion() {
		return motifsVersion;
	}

	public String getDureesChemin() {
		return (dureesFile == null) ? "" : dureesFile.getAbsolutePath();
	}

	public String getMotifsChemin() {
		return (motifsFile == null) ? "" : motifsFile.getAbsolutePath();
	}

}
