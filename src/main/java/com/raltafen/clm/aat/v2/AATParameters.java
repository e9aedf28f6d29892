/*
 * Holds key names, as dotted strings, adding them to those inherited from CNAMParameters. The keys
 * fall into groups by prefix: connection values under aatv2.client, contexteLPS and contexteBAM,
 * then the avisArretTravail fields split into beneficiaire, prescripteur and employeur branches,
 * then local values under aat for the cerfa, paths and file storage. The class has no state or
 * behaviour of its own, so only the string values matter to code that reads them, and changing one
 * breaks any stored data still using the old key.
 */
package com.raltafen.clm.aat.v2;

import com.raltafen.clm.cnam.core.CNAMParameters;

/**
 * Every constant is a public static final String initialised with a literal, so Java inlines it
 * into calling classes at compile time; after a value changes, classes that use it must be
 * recompiled or they keep the old text.
 */
public class AATParameters extends CNAMParameters {

	
		/**********************************************************
		 ************************ CONSTANTES **********************
		 **********************************************************/
	
		// CONNEXION
		public static final String AATv2_SERVER_URL = "aatv2.client.prefixUrl";
		
		// CONNEXION - CONTEXTE LPS
		public static final String CONTEXTE_LPS_IDAM_VALUE_V2 = "contexteLPS.LPS.IDAM.value";
		/**
		 * All five contexteLPS keys share the prefix contexteLPS.LPS.; IDAM alone goes one level
		 * deeper with .value, while instance, id, version and nom are direct fields.
		 */
		public static final String CONTEXTE_LPS_INSTANCE_V2 = "contexteLPS.LPS.instance";
		public static final String CONTEXTE_LPS_ID_V2 = "contexteLPS.LPS.id";
		public static final String CONTEXTE_LPS_VERSION_V2 = "contexteLPS.LPS.version";
		public static final String CONTEXTE_LPS_NOM_V2 = "contexteLPS.LPS.nom";
		// CONNEXION - CONTEXTE BAM
		public static final String CONTEXTE_BAM_CENTRE_V2 = "contexteBAM.COUVERTURE.codeCentre";
		/**
		 * The contexteBAM keys all sit under contexteBAM.COUVERTURE., giving three sibling fields:
		 * codeCentre, grandRegime and organisme.
		 */
		public static final String CONTEXTE_BAM_REGIME_V2 = "contexteBAM.COUVERTURE.grandRegime";
		public static final String CONTEXTE_BAM_ORGANISME_V2 = "contexteBAM.COUVERTURE.organisme";
		
		// GENERAL
		public static final String AAT_TYPE = "avisArretTravail.type";
		/**
		 * The avisArretTravail keys read as paths into a nested structure, each dot one level
		 * down, so avisArretTravail.beneficiaire.adresseVisite.codePostal names the codePostal
		 * field of adresseVisite inside beneficiaire.
		 */
		public static final String AAT_INFO = "avisArretTravail.info";
		public static final String AAT_ASSURE_NIR = "avisArretTravail.assure.NIR";
		public static final String AAT_BENEFICIAIRE_NIR = "avisArretTravail.beneficiaire.NIR";
		/**
		 * NIR.cle extends the NIR key above by one segment, so avisArretTravail.beneficiaire.NIR
		 * is both a value and the parent of another key, and the key set is not a strict tree.
		 */
		public static final String AAT_BENEFICIAIRE_NIR_CLE = "avisArretTravail.beneficiaire.NIR.cle";
		public static final String AAT_BENEFICIAIRE_QUALITE = "avisArretTravail.beneficiaire.qualite";
		public static final String AAT_BENEFICIAIRE_NOM_FAMILLE = "avisArretTravail.beneficiaire.nomFamille";
		public static final String AAT_BENEFICIAIRE_NOM_USAGE = "avisArretTravail.beneficiaire.nomUsage";
		public static final String AAT_BENEFICIAIRE_PRENOM = "avisArretTravail.beneficiaire.prenom";
		public static final String AAT_BENEFICIAIRE_DATE_NAI = "avisArretTravail.beneficiaire.dateNai";
		public static final String AAT_BENEFICIAIRE_RANG = "avisArretTravail.beneficiaire.rang";
		public static final String AAT_BENEFICIAIRE_ADRESSE_POINT_REMISE = "avisArretTravail.beneficiaire.adresseVisite.pointRemise";
		public static final String AAT_BENEFICIAIRE_ADRESSE_COMPLEMENT = "avisArretTravail.beneficiaire.adresseVisite.complement";
		public static final String AAT_BENEFICIAIRE_ADRESSE_NOM_VOIE = "avisArretTravail.beneficiaire.adresseVisite.nomVoie";
		public static final String AAT_BENEFICIAIRE_ADRESSE_CP = "avisArretTravail.beneficiaire.adresseVisite.codePostal";
		public static final String AAT_BENEFICIAIRE_ADRESSE_LOCALITE = "avisArretTravail.beneficiaire.adresseVisite.localite";
		public static final String AAT_BENEFICIAIRE_TELEPHONE = "avisArretTravail.beneficiaire.telephone.numero";
		public static final String AAT_BENEFICIAIRE_ASSUREUR_ORGIR = "avisArretTravail.beneficiaire.assureur.ORGIR";
		public static final String AAT_BENEFICIAIRE_ACTIVITE_STATUT = "avisArretTravail.beneficiaire.activite.statut";
		public static final String AAT_BENEFICIAIRE_ACTIVITE_FIN = "avisArretTravail.beneficiaire.activite.fin";
		public static final String AAT_BENEFICIAIRE_ACTIVITE_INFO = "avisArretTravail.beneficiaire.activite.info";
		public static final String AAT_BENEFICIAIRE_ARRET_DE_TRAVAIL_NATURE = "avisArretTravail.beneficiaire.arretDeTravail.nature";
		public static final String AAT_BENEFICIAIRE_ARRET_DE_TRAVAIL_DATE_DEB = "avisArretTravail.beneficiaire.arretDeTravail.dateDeb";
		public static final String AAT_BENEFICIAIRE_ARRET_DE_TRAVAIL_DATE_FIN = "avisArretTravail.beneficiaire.arretDeTravail.dateFin";
		public static final String AAT_BENEFICIAIRE_ARRET_DE_TRAVAIL_CIRCONSTANCE_AT = "avisArretTravail.beneficiaire.arretDeTravail.circonstance.at";
		/**
		 * Same pattern here: circonstance.at holds a value and circonstance.at.date hangs under
		 * it.
		 */
		public static final String AAT_BENEFICIAIRE_ARRET_DE_TRAVAIL_CIRCONSTANCE_AT_DATE = "avisArretTravail.beneficiaire.arretDeTravail.circonstance.at.date";
		public static final String AAT_BENEFICIAIRE_ARRET_DE_TRAVAIL_CIRCONSTANCE_CU = "avisArretTravail.beneficiaire.arretDeTravail.circonstance.cu";
		public static final String AAT_BENEFICIAIRE_ARRET_DE_TRAVAIL_CIRCONSTANCE_PG = "avisArretTravail.beneficiaire.arretDeTravail.circonstance.pg";
		public static final String AAT_BENEFICIAIRE_ARRET_DE_TRAVAIL_MALADIE_A = "avisArretTravail.beneficiaire.arretDeTravail.maladie.a";
		public static final String AAT_BENEFICIAIRE_ARRET_DE_TRAVAIL_MALADIE_G = "avisArretTravail.beneficiaire.arretDeTravail.maladie.g";
		public static final String AAT_BENEFICIAIRE_ARRET_DE_TRAVAIL_MALADIE_P = "avisArretTravail.beneficiaire.arretDeTravail.maladie.p";
		public static final String AAT_BENEFICIAIRE_ARRET_DE_TRAVAIL_REPRISE_ACTIVITE_DATE = "avisArretTravail.beneficiaire.arretDeTravail.repriseActivite.date";
		public static final String AAT_BENEFICIAIRE_ARRET_DE_TRAVAIL_REPRISE_ACTIVITE_DATE_FIN = "avisArretTravail.beneficiaire.arretDeTravail.repriseActivite.dateFin";
		public static final String AAT_BENEFICIAIRE_ARRET_DE_TRAVAIL_REPRISE_ACTIVITE_MOTIF = "avisArretTravail.beneficiaire.arretDeTravail.repriseActivite.motif";
		/**
		 * The argument keys fix the index at [0], so these constants address only the first
		 * argument; any further entry needs a key with another index written out in full.
		 */
		public static final String AAT_BENEFICIAIRE_ARRET_DE_TRAVAIL_ARGUMENT_CODE = "avisArretTravail.beneficiaire.arretDeTravail.argument[0].code";
		public static final String AAT_BENEFICIAIRE_ARRET_DE_TRAVAIL_ARGUMENT_LIBELLE = "avisArretTravail.beneficiaire.arretDeTravail.argument[0].libelle";
		public static final String AAT_BENEFICIAIRE_ARRET_DE_TRAVAIL_ARGUMENT_CODIFICATION = "avisArretTravail.beneficiaire.arretDeTravail.argument[0].codification";
		public static final String AAT_BENEFICIAIRE_ARRET_DE_TRAVAIL_ARGUMENT_INFO = "avisArretTravail.beneficiaire.arretDeTravail.argument[0].info";
		public static final String AAT_BENEFICIAIRE_SORTIE_STANDARD_AUTORISE = "avisArretTravail.beneficiaire.sortieStandard.autorise";
		public static final String AAT_BENEFICIAIRE_SORTIE_STANDARD_DATE = "avisArretTravail.beneficiaire.sortieStandard.date";
		public static final String AAT_BENEFICIAIRE_SORTIE_EXCEPTION_AUTORISE = "avisArretTravail.beneficiaire.sortieException.autorise";
		public static final String AAT_BENEFICIAIRE_SORTIE_EXCEPTION_DATE = "avisArretTravail.beneficiaire.sortieException.date";
		/**
		 * sortieException.argument[0].info likewise names only the info field of the first
		 * sortieException argument.
		 */
		public static final String AAT_BENEFICIAIRE_SORTIE_EXCEPTION_ARGUMENT_INFO = "avisArretTravail.beneficiaire.sortieException.argument[0].info";
		public static final String AAT_PRESCRIPTEUR_NOM = "avisArretTravail.prescripteur.nom";
		public static final String AAT_PRESCRIPTEUR_PRENOM = "avisArretTravail.prescripteur.prenom";
		public static final String AAT_PRESCRIPTEUR_CADRE_LIBELLE = "avisArretTravail.prescripteur.cadre.libelle";
		public static final String AAT_PRESCRIPTEUR_CADRE_CODE = "avisArretTravail.prescripteur.cadre.code";
		public static final String AAT_PRESCRIPTEUR_IDENTIFIANT_FACTURATION = "avisArretTravail.prescripteur.identifiant.facturation";
		/**
		 * The structure keys put finess, psam and siret side by side under structure.identite,
		 * with raisonSociale and adresse.ligne one level up under structure.
		 */
		public static final String AAT_PRESCRIPTEUR_STRUCTURE_FINESS = "avisArretTravail.prescripteur.structure.identite.finess";
		public static final String AAT_PRESCRIPTEUR_STRUCTURE_PSAM = "avisArretTravail.prescripteur.structure.identite.psam";
		public static final String AAT_PRESCRIPTEUR_STRUCTURE_SIRET = "avisArretTravail.prescripteur.structure.identite.siret";
		public static final String AAT_PRESCRIPTEUR_STRUCTURE_RAISON_SOCIALE = "avisArretTravail.prescripteur.structure.raisonSociale";
		public static final String AAT_PRESCRIPTEUR_STRUCTURE_LIGNE_ADRESSE = "avisArretTravail.prescripteur.structure.adresse.ligne";
		/**
		 * The employeur keys stay shallow: raisonSociale sits directly under employeur, while
		 * telephone, email and adresse each carry one child field.
		 */
		public static final String AAT_EMPLOYEUR_RAISON_SOCIALE = "avisArretTravail.employeur.raisonSociale";
		public static final String AAT_EMPLOYEUR_TELEPHONE = "avisArretTravail.employeur.telephone.numero";
		public static final String AAT_EMPLOYEUR_EMAIL = "avisArretTravail.employeur.email.numero";
		public static final String AAT_EMPLOYEUR_ADRESSE = "avisArretTravail.employeur.adresse.ligne";
		
		// CERFA
		public static final String AAT_CERFA_TYPE = "aat.cerfa.type";
		/**
		 * The cerfa keys leave avisArretTravail for the aat.cerfa prefix; impression and the two
		 * teletransmission variants, complet and partiel, are siblings of aat.cerfa.type.
		 */
		public static final String AAT_CERFA_IMPRESSION = "aat.cerfa.impression";
		public static final String AAT_CERFA_TELETRANSMISSION_COMPLET = "aat.cerfa.teletransmission.complet";
		public static final String AAT_CERFA_TELETRANSMISSION_PARTIEL = "aat.cerfa.teletransmission.partiel";

		// CHEMIN
		public static final String AAT_CHEMIN_AVIS = "aat.chemin.avis";
		/**
		 * aat.chemin holds two separate path keys, avis and cerfa, so each can point somewhere
		 * different; the storage directory key follows under aat.files.
		 */
		public static final String AAT_CHEMIN_CERFA = "aat.chemin.cerfa";
		
		// STOCKAGE FICHIERS
		public static final String AAT_FILES_DIRECTORY = "aat.files.directory";
		
}
