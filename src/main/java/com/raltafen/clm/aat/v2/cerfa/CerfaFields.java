/*
 * Turns a flat map of dotted-path values describing a work-stoppage notice into a new map keyed by
 * form field names, which are the string constants declared below. soap2pdf does all the work in
 * one pass. It copies some values unchanged, maps status and flag codes onto checkbox values,
 * splits pipe-separated address complements into separate fields, and rewrites dates through
 * xmlDateToCerfaDate or the two per-thread formatters. Those formatters are the only state shared
 * across calls. The practitioner identifier comes from CNAMContextHolder's current context rather
 * than from the input map, so each call depends on that context being available.
 */
package com.raltafen.clm.aat.v2.cerfa;

import com.raltafen.clm.cnam.core.CNAMContextHolder;
import com.raltafen.clm.cnam.core.util.DateUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class CerfaFields {

    /**
     * SimpleDateFormat keeps mutable state while formatting, so each thread gets its own instance
     * from initialValue on its first get(). This pattern yields eight digits (day, month,
     * four-digit year) with no separators.
     */
    private static final ThreadLocal<DateFormat> SDF = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return new SimpleDateFormat("ddMMyyyy");
        }
    };
    /**
     * Uses the same per-thread scheme. Four or more M letters select the full month name, and the
     * fixed French locale makes that name French whatever the JVM default locale is. Only the
     * end-of-stoppage date written in words uses it.
     */
    private static final ThreadLocal<DateFormat> SDF_LETTRES = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return new SimpleDateFormat("dd MMMMM yyyy", new Locale("fr", "FR"));
        }
    };

    /**
     * String.split takes a regular expression, where a bare pipe means alternation of empty
     * patterns, so the pipe is escaped to split on the literal character.
     */
    private static final String PIPE_SEPARATOR = "\\|";
    /**
     * The circumstance flags and both permitted-outing flags compare against this with equals, so
     * only an upper-case O counts there. The three illness flags use equalsIgnoreCase and also
     * accept a lower-case o.
     */
    private static final String O = "O";
    private static final String CODE_REGIME_RSI = "03";
    /**
     * Compared case-insensitively with the stoppage nature. When the nature matches, both outing
     * checkboxes are left out of the result instead of being set to NON.
     */
    private static final String VALEUR_TEMPS_PARTIEL = "TP";

    public static final String ACCIDENT_TIERS_CHECK = "ACCIDENT_CAUSE_TIERS";
    public static final String ACCIDENT_TIERS_NON = "NON";
    public static final String ACCIDENT_TIERS_OUI = "OUI";

    // Statut de l'assuré
    public static final String ACTIVITE_CHECK = "STATUT";
    public static final String ACTIVITE_INDEPENDANTE = "PI";
    public static final String ACTIVITE_SALARIEE = "SA";
    public static final String ACTIVITE_FONCTIONNAIRE = "FO";
    public static final String ACTIVITE_SANS = "SE";
    public static final String ACTIVITE_NON_SALARIEE_AGRICOLE = "NSA";

    public static final String ADRESSE_ASSURE = "ADRESSE_ASSURE";
    public static final String ADRESSE_EMPLOYEUR = "ADRESSE_EMPLOYEUR";
    public static final String APPARTEMENT = "APPART_ASSURE";
    public static final String TYPE = "TYPE";

    public static final String ARRET_INITIAL = "INITIAL";
    public static final String ARRET_PROLONGATION = "PROLONGATION";

    public static final String AUTRE_QUE_MEDECIN_AYANT_PRESCRIT_ARRET_INITIAL_AUTRE_CAS = "AUTRE_CAS";
    public static final String AUTRE_QUE_MEDECIN_AYANT_PRESCRIT_ARRET_INITIAL_CHECK = "TYPE_MEDECIN";
    public static final String AUTRE_QUE_MEDECIN_AYANT_PRESCRIT_ARRET_INITIAL_HOSPITALISATION = "MH";
    public static final String AUTRE_QUE_MEDECIN_AYANT_PRESCRIT_ARRET_INITIAL_REMPLACANT = "MR";
    public static final String AUTRE_QUE_MEDECIN_AYANT_PRESCRIT_ARRET_INITIAL_SPECIALISTE = "MS";

    public static final String BATIMENT = "BATIMENT_ASSURE";
    public static final String CLE_IMMAT = "CLE_NIR";

    public static final String CODE_IDENTIFICATION_PRATICIEN = "CODE_IDENTIFICATION_PRATICIEN";
    public static final String CODE_IDENTIFICATION_STRUCTURE = "CODE_IDENTIFICATION_STRUCTURE";
    public static final String CODE_ORGANISME = "ORGANISME_RATTACHEMENT";
    public static final String CODE_POSTAL_ASSURE = "CP_ASSURE";
    public static final String CODE_RESIDENCE = "CODE_ACCES_ASSURE";
    public static final String CODIF_MOTIF_MEDICAL = "CODE_MOTIF_MEDICAL";
    public static final String COMPLEMENT = "LIBELLE_MOTIF_MEDICAL_2";

    public static final String CURE_THERMALE_CHECK = "CURE_THERMALE";
    public static final String CURE_THERMALE_NON = "NON";
    public static final String CURE_THERMALE_OUI = "OUI";

    public static final String DATE_ACCIDENT_TIERS = "DATE_ACCIDENT_CAUSE_TIERS";
    public static final String DATE_CERTIFICAT = "DATE CERTIFICAT";
    public static final String DATE_CESSATION_ACTIVITE = "DATE_CESSATION_ACTIVITE";
    public static final String DATE_DEBUT_TEMPS_PARTIEL = "DATE_DEBUT_TEMPS_PARTIEL";
    public static final String DATE_DEPART_REPR_TEMPS_PARTIEL = "DATE DEPART REPR TEMPS PARTIEL";
    public static final String DATE_DEPART_SORTIES_AUTORISEES = "DATE_DEBUT_SORTIES_STANDARD";
    public static final String DATE_DEPART_SORTIES_AUTORISEES_SANS_RESTRICT_HORAIRES = "DATE_DEBUT_SORTIES_EXCEPTION";
    public static final String DATE_FIN_ARRET = "DATE_FIN_ARRET";
    public static final String DATE_FIN_ARRET_EN_LETTRES = "DATE_FIN_ARRET_LETTRES";
    public static final String DATE_FIN_TEMPS_PARTIEL = "DATE_FIN_TEMPS_PARTIEL";
    public static final String DATE_PRESCRIPTION = "DATE PRESCRIPTION";
    public static final String DATE_SIGNATURE = "DATE_SIGNATURE";

    public static final String ELEMENTS_D_ORDRE_MEDICAL = "LIBELLE_MOTIF_MEDICAL_1";
    public static final String EMAIL_EMPLOYEUR = "EMAIL_EMPLOYEUR";
    public static final String EMPLOYEUR = "NOM_EMPLOYEUR";
    public static final String ESCALIER = "ESCALIER_ASSURE";
    public static final String ETAGE = "ETAGE_ASSURE";
    public static final String ETAT_PATHO_GROSSESSE_CHECK = "RAPPORT_GROSSESSE";
    public static final String ETAT_PATHO_GROSSESSE_NON = "NON";
    public static final String ETAT_PATHO_GROSSESSE_OUI = "OUI";

    public static final String LIBELLE_IDENTIFICATION_PRATICIEN = "LIBELLE_IDENTIFICATION_PRATICIEN";
    public static final String LIBELLE_IDENTIFICATION_STRUCTURE = "LIBELLE_IDENTIFICATION_STRUCTURE";

    public static final String MOTIF_EXCEPTION_DE_SORTIE = "MOTIF EXCEPTION DE SORTIE";
    public static final String MOTIF_PRESCR_PAR_AUTRE_QUE_MEDECIN_AYT_PRESCR_ARR_INITIAL = "MOTIF_TYPE_MEDECIN_AUTRE";
    public static final String MOTIF_REPRISE_A_TEMPS_PARTIEL = "MOTIF REPRISE A TEMPS PARTIEL";

    public static final String NOM_ET_PRENOM_ASSURE = "NOM_PRENOM_ASSURE";
    public static final String NOM_ET_PRENOM_BENEFICIAIRE = "NOM_PRENOM_BENEFICIAIRE";
    public static final String NUM_IMMAT = "NIR";
    public static final String PENSIONNE_GUERRE_CHECK = "PENSIONNE_GUERRE";
    public static final String PENSIONNE_GUERRE_NON = "NON";
    public static final String PENSIONNE_GUERRE_OUI = "OUI";

    public static final String PRECISION_SITUATION = "SITUATION_CESSATION_ACTIVITE";

    public static final String RAPPORT_ALD_CHECK = "RAPPORT_ALD";
    public static final String RAPPORT_ALD_NON = "NON";
    public static final String RAPPORT_ALD_OUI = "OUI";
    public static final String RAPPORT_ALD_TEMPS_PARTIEL = "RAPPORT_ALD_TEMPS_PARTIEL";

    public static final String REPRISE_TEMPS_PARTIEL_CHECK = "REPRISE TEMPS PARTIEL";
    public static final String REPRISE_TEMPS_PARTIEL_OUI = "Oui";

    public static final String SORTIES_AUTORISEES_CHECK = "SORTIES_STANDARD";
    public static final String SORTIES_AUTORISEES_NON = "NON";
    public static final String SORTIES_AUTORISEES_OUI = "OUI";
    public static final String SORTIES_AUTORISEES_SANS_RESTRICT_HORAIRES_CHECK = "SORTIES_EXCEPTION";
    public static final String SORTIES_AUTORISEES_SANS_RESTRICT_HORAIRES_NON = "NON";
    public static final String SORTIES_AUTORISEES_SANS_RESTRICT_HORAIRES_OUI = "OUI";

    public static final String TELEPHONE_ASSURE = "TEL_ASSURE";
    public static final String TELEPHONE_EMPLOYEUR = "TEL_EMPLOYEUR";
    public static final String VILLE_ASSURE = "VILLE_ASSURE";

    public static final String RSI = "RSI";

    /**
     * Maps the name received in activite.info to the label written into PRECISION_SITUATION.
     * Lookup is by exact constant name, so the input must be CH, LC, DM, CSS, CSA or AUT in upper
     * case.
     */
    private enum SESituation {
        CH("Chômage indemnisé"), LC("Licenciement"), DM("Démission"), CSS("Congé sans solde"), CSA("Congé sabbatique"),
        AUT("Autre");
        SESituation(String label) {
            this.label = label;
        }

        private String label;

        public String getLabel() {
            return label;
        }
    }

    /**
     * Builds a new HashMap and only reads f, whose keys are full dotted paths; a missing path
     * reads as null. Many fields are put straight from f.get, so the result can hold null values.
     * Fields set only under a condition are absent when that condition fails, so readers of the
     * result must handle both cases.
     */
    public static Map<String, String> soap2pdf(Map<String, String> f) {

        Map<String, String> pdf = new HashMap<>();

        // Only the code i, in any case, marks an initial stoppage. Any other value, including a
        // missing one, yields PROLONGATION.
        if ("i".equalsIgnoreCase(f.get("avisArretTravail.type"))) {
            pdf.put(TYPE, ARRET_INITIAL);
        } else {
            pdf.put(TYPE, ARRET_PROLONGATION);
        }

        pdf.put(NUM_IMMAT, f.get("avisArretTravail.beneficiaire.NIR"));
        pdf.put(CLE_IMMAT, f.get("avisArretTravail.beneficiaire.NIR.cle"));

        String nomFamille = f.get("avisArretTravail.beneficiaire.nomFamille");
        String nomUsage = f.get("avisArretTravail.beneficiaire.nomUsage");
        String prenom = f.get("avisArretTravail.beneficiaire.prenom");
        // Builds "family usage first" from the non-empty parts in that order. For example,
        // nomFamille X, nomUsage x and prenom Y give "X Y", because the usage name equals the
        // family name when case is ignored. With all three parts missing, the join yields an empty
        // string, not null.
        List<String> identity = new ArrayList<>();
        if (nomFamille != null && !nomFamille.isEmpty()) {
            identity.add(nomFamille);
        }
        if (nomUsage != null && !nomUsage.isEmpty() && !nomUsage.equalsIgnoreCase(nomFamille)) {
            identity.add(nomUsage);
        }
        if (prenom != null && !prenom.isEmpty()) {
            identity.add(prenom);
        }
        // The same string also fills NOM_ET_PRENOM_BENEFICIAIRE in the stoppage section further
        // down.
        String nomsPrenomBeneficiaire = StringUtils.join(identity, " ");

        pdf.put(NOM_ET_PRENOM_ASSURE, nomsPrenomBeneficiaire);

        // code organisme
        pdf.put(CODE_ORGANISME, f.get("avisArretTravail.beneficiaire.assureur.ORGIR"));

        pdf.put(ADRESSE_ASSURE, f.get("avisArretTravail.beneficiaire.adresseVisite.nomVoie"));
        pdf.put(CODE_POSTAL_ASSURE, f.get("avisArretTravail.beneficiaire.adresseVisite.codePostal"));
        pdf.put(VILLE_ASSURE, f.get("avisArretTravail.beneficiaire.adresseVisite.localite"));
        pdf.put(TELEPHONE_ASSURE, f.get("avisArretTravail.beneficiaire.telephone.numero"));

        // bâtiment et code accès résidence
        String complement = f.get("avisArretTravail.beneficiaire.adresseVisite.complement");
        if (complement != null) {
            // split drops trailing empty strings. So "B1|" gives one element and leaves
            // CODE_RESIDENCE unset, "|C" gives an empty BATIMENT with C as the code, and a lone
            // "|" gives an empty array, which is why the length is checked before reading index 0.
            // Segments past the second are ignored.
            String[] complements = complement.split(PIPE_SEPARATOR);
            if (complements.length >= 1) {
                pdf.put(BATIMENT, complements[0]);
            }
            if (complements.length >= 2) {
                pdf.put(CODE_RESIDENCE, complements[1]);
            }
        }

        // escalier-etage-appartement
        String pointRemise = f.get("avisArretTravail.beneficiaire.adresseVisite.pointRemise");
        if (pointRemise != null) {
            // Follows the same splitting rules as the complement, with up to three segments in the
            // order staircase, floor, apartment. For example, "A|3|12" fills all three, while
            // "A|3" leaves APPARTEMENT unset.
            String[] pointRemises = pointRemise.split(PIPE_SEPARATOR);
            if (pointRemises.length >= 1) {
                pdf.put(ESCALIER, pointRemises[0]);
            }
            if (pointRemises.length >= 2) {
                pdf.put(ETAGE, pointRemises[1]);
            }
            if (pointRemises.length >= 3) {
                pdf.put(APPARTEMENT, pointRemises[2]);
            }
        }

        // Statut de l'assuré
        String activite = f.get("avisArretTravail.beneficiaire.activite.statut");
        // Status codes are matched ignoring case, and a missing or unrecognised code leaves STATUT
        // unset. The input code ns becomes the three-letter NSA.
        if ("sa".equalsIgnoreCase(activite)) {
            pdf.put(ACTIVITE_CHECK, ACTIVITE_SALARIEE);
        } else if ("pi".equalsIgnoreCase(activite)) {
            pdf.put(ACTIVITE_CHECK, ACTIVITE_INDEPENDANTE);
        } else if ("fo".equalsIgnoreCase(activite)) {
            pdf.put(ACTIVITE_CHECK, ACTIVITE_FONCTIONNAIRE);
        } else if ("ns".equalsIgnoreCase(activite)) {
            pdf.put(ACTIVITE_CHECK, ACTIVITE_NON_SALARIEE_AGRICOLE);
        } else if ("se".equalsIgnoreCase(activite)) {
            // Only the no-activity status carries extra fields: the end-of-activity date and, when
            // the info value resolves, a situation label.
            pdf.put(ACTIVITE_CHECK, ACTIVITE_SANS);
            pdf.put(DATE_CESSATION_ACTIVITE, xmlDateToCerfaDate(f.get("avisArretTravail.beneficiaire.activite.fin")));
            String precisionSituation = f.get("avisArretTravail.beneficiaire.activite.info");
            try {
                // valueOf throws NullPointerException for a missing value and
                // IllegalArgumentException for an unknown name. Both are caught, so the field is
                // simply left out.
                SESituation situation = SESituation.valueOf(precisionSituation);
                pdf.put(PRECISION_SITUATION, situation.getLabel());
            } catch (Exception e) {
                // aucune précision possible
            }
        }

        // Accident causé par un tiers
        if (O.equals(f.get("avisArretTravail.beneficiaire.arretDeTravail.circonstance.at"))) {
            // Only an exact O sets OUI. The accident date is written only in this branch, and it
            // is null when parsing yields no date.
            pdf.put(ACCIDENT_TIERS_CHECK, ACCIDENT_TIERS_OUI);
            pdf.put(DATE_ACCIDENT_TIERS,
                    xmlDateToCerfaDate(f.get("avisArretTravail.beneficiaire.arretDeTravail.circonstance.at.date")));
        } else {
            pdf.put(ACCIDENT_TIERS_CHECK, ACCIDENT_TIERS_NON);
        }

        // Pendant la période d'arrêt, cure thermale
        if (O.equals(f.get("avisArretTravail.beneficiaire.arretDeTravail.circonstance.cu"))) {
            pdf.put(CURE_THERMALE_CHECK, CURE_THERMALE_OUI);
        } else {
            pdf.put(CURE_THERMALE_CHECK, CURE_THERMALE_NON);
        }

        // Pendant la période d'arrêt, pensionné guerre
        if (O.equals(f.get("avisArretTravail.beneficiaire.arretDeTravail.circonstance.pg"))) {
            pdf.put(PENSIONNE_GUERRE_CHECK, PENSIONNE_GUERRE_OUI);
        } else {
            pdf.put(PENSIONNE_GUERRE_CHECK, PENSIONNE_GUERRE_NON);
        }

        // Certificat établi par un autre médecin que celui ayant prescrit l’arrêt initial. 
        String cadreCode = f.get("avisArretTravail.prescripteur.cadre.code");
        String cadreLibelle = f.get("avisArretTravail.prescripteur.cadre.libelle");
        // MS, MH and MR map to the checkbox value with the same letters, ignoring case. 8 must
        // match exactly, and it is the only code that also copies the free-text reason from
        // cadre.libelle. Any other code leaves both fields unset.
        if ("MS".equalsIgnoreCase(cadreCode)) {
            pdf.put(AUTRE_QUE_MEDECIN_AYANT_PRESCRIT_ARRET_INITIAL_CHECK,
                    AUTRE_QUE_MEDECIN_AYANT_PRESCRIT_ARRET_INITIAL_SPECIALISTE);
        } else if ("MH".equalsIgnoreCase(cadreCode)) {
            pdf.put(AUTRE_QUE_MEDECIN_AYANT_PRESCRIT_ARRET_INITIAL_CHECK,
                    AUTRE_QUE_MEDECIN_AYANT_PRESCRIT_ARRET_INITIAL_HOSPITALISATION);
        } else if ("MR".equalsIgnoreCase(cadreCode)) {
            pdf.put(AUTRE_QUE_MEDECIN_AYANT_PRESCRIT_ARRET_INITIAL_CHECK,
                    AUTRE_QUE_MEDECIN_AYANT_PRESCRIT_ARRET_INITIAL_REMPLACANT);
        } else if ("8".equals(cadreCode)) {
            pdf.put(AUTRE_QUE_MEDECIN_AYANT_PRESCRIT_ARRET_INITIAL_CHECK,
                    AUTRE_QUE_MEDECIN_AYANT_PRESCRIT_ARRET_INITIAL_AUTRE_CAS);
            pdf.put(MOTIF_PRESCR_PAR_AUTRE_QUE_MEDECIN_AYT_PRESCR_ARR_INITIAL, cadreLibelle);
        }

        // employeur
        pdf.put(EMPLOYEUR, f.get("avisArretTravail.employeur.raisonSociale"));
        pdf.put(ADRESSE_EMPLOYEUR, f.get("avisArretTravail.employeur.adresse.ligne"));
        pdf.put(TELEPHONE_EMPLOYEUR, f.get("avisArretTravail.employeur.telephone.numero"));
        pdf.put(EMAIL_EMPLOYEUR, f.get("avisArretTravail.employeur.email.numero"));

        // Prolongation
        pdf.put(NOM_ET_PRENOM_BENEFICIAIRE, nomsPrenomBeneficiaire);
        if ("tc".equalsIgnoreCase(f.get("avisArretTravail.beneficiaire.arretDeTravail.nature"))
                || "tcp".equalsIgnoreCase(f.get("avisArretTravail.beneficiaire.arretDeTravail.nature"))) {
            // Only the natures tc and tcp, in any case, fill these two fields. The same Date is
            // formatted twice, once as digits and once in French words. Nothing is written when
            // parsing returns null.
            Date dateFin = DateUtils.INSTANCE.parseToDate(f.get("avisArretTravail.beneficiaire.arretDeTravail.dateFin"));

            if (dateFin != null) {
                pdf.put(DATE_FIN_ARRET, SDF.get().format(dateFin));
                pdf.put(DATE_FIN_ARRET_EN_LETTRES, SDF_LETTRES.get().format(dateFin));
            }
        }

        // Etat pathologique avec rapport ALD
        if (O.equalsIgnoreCase(f.get("avisArretTravail.beneficiaire.arretDeTravail.maladie.a"))) {
            pdf.put(RAPPORT_ALD_CHECK, RAPPORT_ALD_OUI);
        } else {
            pdf.put(RAPPORT_ALD_CHECK, RAPPORT_ALD_NON);
        }

        // Etat pathologique lié à la grossesse
        if (O.equalsIgnoreCase(f.get("avisArretTravail.beneficiaire.arretDeTravail.maladie.g"))) {
            pdf.put(ETAT_PATHO_GROSSESSE_CHECK, ETAT_PATHO_GROSSESSE_OUI);
        } else {
            pdf.put(ETAT_PATHO_GROSSESSE_CHECK, ETAT_PATHO_GROSSESSE_NON);
        }

        // Reprise à temps partiel thérapeutique avec rapport ALD
        if (O.equalsIgnoreCase(f.get("avisArretTravail.beneficiaire.arretDeTravail.maladie.p"))) {
            pdf.put(RAPPORT_ALD_TEMPS_PARTIEL, RAPPORT_ALD_OUI);
        } else {
            pdf.put(RAPPORT_ALD_TEMPS_PARTIEL, RAPPORT_ALD_NON);
        }

        // sorties autorisées
        if (StringUtils.isNotEmpty(f.get("avisArretTravail.beneficiaire.sortieStandard.autorise"))
                && O.equals(f.get("avisArretTravail.beneficiaire.sortieStandard.autorise"))) {
            // For both kinds of outing, OUI needs exactly O, and only then is the start date
            // written. Otherwise NON is written, unless the nature is TP, in which case neither
            // the check nor the date is set. A missing nature counts as not TP, so it leads to
            // NON.
            pdf.put(SORTIES_AUTORISEES_CHECK, SORTIES_AUTORISEES_OUI);
            pdf.put(DATE_DEPART_SORTIES_AUTORISEES,
                    xmlDateToCerfaDate(f.get("avisArretTravail.beneficiaire.sortieStandard.date")));
        } else if (!VALEUR_TEMPS_PARTIEL
                .equalsIgnoreCase(f.get("avisArretTravail.beneficiaire.arretDeTravail.nature"))) {
            pdf.put(SORTIES_AUTORISEES_CHECK, SORTIES_AUTORISEES_NON);
        }

        // sorties autorisées sans les horaires
        if (StringUtils.isNotEmpty(f.get("avisArretTravail.beneficiaire.sortieException.autorise"))
                && O.equals(f.get("avisArretTravail.beneficiaire.sortieException.autorise"))) {
            pdf.put(SORTIES_AUTORISEES_SANS_RESTRICT_HORAIRES_CHECK, SORTIES_AUTORISEES_SANS_RESTRICT_HORAIRES_OUI);
            pdf.put(DATE_DEPART_SORTIES_AUTORISEES_SANS_RESTRICT_HORAIRES,
                    xmlDateToCerfaDate(f.get("avisArretTravail.beneficiaire.sortieException.date")));
            // Only the first argument's info is copied as the outing reason.
            pdf.put(MOTIF_EXCEPTION_DE_SORTIE,
                    f.get("avisArretTravail.beneficiaire.sortieException.argument[0].info"));
        } else if (!VALEUR_TEMPS_PARTIEL
                .equalsIgnoreCase(f.get("avisArretTravail.beneficiaire.arretDeTravail.nature"))) {
            pdf.put(SORTIES_AUTORISEES_SANS_RESTRICT_HORAIRES_CHECK, SORTIES_AUTORISEES_SANS_RESTRICT_HORAIRES_NON);
        }

        // temps partiel
        if ("tp".equalsIgnoreCase(f.get("avisArretTravail.beneficiaire.arretDeTravail.nature"))) {
            // arrêt TP
            pdf.put(DATE_DEBUT_TEMPS_PARTIEL, xmlDateToCerfaDate(f.get("avisArretTravail.beneficiaire.arretDeTravail.dateDeb")));

            // For tp, the part-time span is the stoppage's own start and end dates, while tcp
            // takes both dates from repriseActivite instead. For any other nature, both fields are
            // absent.
            pdf.put(DATE_FIN_TEMPS_PARTIEL, xmlDateToCerfaDate(f.get("avisArretTravail.beneficiaire.arretDeTravail.dateFin")));
        } else if ("tcp".equalsIgnoreCase(f.get("avisArretTravail.beneficiaire.arretDeTravail.nature"))) {
            // arrêt complémentaire à une reprise d'activité TP
            pdf.put(DATE_DEBUT_TEMPS_PARTIEL,
                    xmlDateToCerfaDate(f.get("avisArretTravail.beneficiaire.arretDeTravail.repriseActivite.date")));

            pdf.put(DATE_FIN_TEMPS_PARTIEL,
                    xmlDateToCerfaDate(f.get("avisArretTravail.beneficiaire.arretDeTravail.repriseActivite.dateFin")));
        }

        // praticien
        String idPs = StringUtils.substring(
                CNAMContextHolder.currentContext().getParameters()
                        .get("porteur.caracteristiquesNationales.identifiantNational.value"),
                1);
        // The identifier comes from the current context's parameters, with its first character
        // dropped by substring from index 1; a null parameter stays null. Name and first name are
        // joined with a space, and join treats a null element as empty, so a missing first name
        // leaves a trailing space.
        pdf.put(LIBELLE_IDENTIFICATION_PRATICIEN, StringUtils.join(new String[] {
                f.get("avisArretTravail.prescripteur.nom"), f.get("avisArretTravail.prescripteur.prenom") }, " "));
        pdf.put(CODE_IDENTIFICATION_PRATICIEN, idPs);

        // structure
        pdf.put(LIBELLE_IDENTIFICATION_STRUCTURE,
                StringUtils.join(new String[] { f.get("avisArretTravail.prescripteur.structure.raisonSociale"),
                        f.get("avisArretTravail.prescripteur.structure.adresse.ligne") }, " "));
        // Identifiers are tried in the order SIRET, FINESS, PSAM. The first non-null one wins even
        // if it is an empty string, and with none the field is absent. The label above joins name
        // and address in the same null-tolerant way.
        if (f.get("avisArretTravail.prescripteur.structure.identite.siret") != null) {
            pdf.put(CODE_IDENTIFICATION_STRUCTURE, f.get("avisArretTravail.prescripteur.structure.identite.siret"));
        } else if (f.get("avisArretTravail.prescripteur.structure.identite.finess") != null) {
            pdf.put(CODE_IDENTIFICATION_STRUCTURE, f.get("avisArretTravail.prescripteur.structure.identite.finess"));
        } else if (f.get("avisArretTravail.prescripteur.structure.identite.psam") != null) {
            pdf.put(CODE_IDENTIFICATION_STRUCTURE, f.get("avisArretTravail.prescripteur.structure.identite.psam"));
        }

        // The signature date is the start date of the stop; no separate signature field is read.
        // date de signature
        pdf.put(DATE_SIGNATURE, xmlDateToCerfaDate(f.get("avisArretTravail.beneficiaire.arretDeTravail.dateDeb")));

        // Only the first medical argument, at index 0, is read for the label, the code and the
        // complement.
        pdf.put(ELEMENTS_D_ORDRE_MEDICAL,
                f.get("avisArretTravail.beneficiaire.arretDeTravail.argument[0].libelle"));
        pdf.put(CODIF_MOTIF_MEDICAL,
                f.get("avisArretTravail.beneficiaire.arretDeTravail.argument[0].codification"));
        pdf.put(COMPLEMENT,
                f.get("avisArretTravail.beneficiaire.arretDeTravail.argument[0].info"));

        // gestion des différents régimes
        if (CODE_REGIME_RSI.equals(f.get("contexteBAM.couverture.grandRegime"))) {
            // Only the exact regime code in CODE_REGIME_RSI sets O. Any other or missing value
            // gives N, so this key is always present.
            pdf.put(RSI, "O"); // RSI
        } else {
            pdf.put(RSI, "N");
        }

        return pdf;
    }

    /**
     * Parses with the DateUtils instance and formats with this thread's digit formatter. Returns
     * null when parseToDate yields null, so callers may store a null value.
     */
    private static String xmlDateToCerfaDate(String xmlDate) {
        Date date = DateUtils.INSTANCE.parseToDate(xmlDate);
        return date != null ? SDF.get().format(date) : null;
    }
}
