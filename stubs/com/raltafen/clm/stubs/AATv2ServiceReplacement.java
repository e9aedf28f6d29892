/*
 * REPLACEMENT: the insurer's notice web service (AAT v2) cannot be had here. This small working
 * replacement implements the generated AATv2Service as a CXF SOAP 1.2 endpoint on localhost. It
 * serves the motifs and indicative durations of the data files data/motifs.csv and
 * data/durees.csv (their versions are checksums of the files, read at each call) and computes the
 * deposit receipt of a notice from the request.
 *
 * Start: main(port [data directory, default stubs/data]); the address is http://localhost:PORT/aatv2
 */
package com.raltafen.clm.stubs;

import com.raltafen.clm.cnam.core.util.DateUtils;

import fr.ixneria.certificatmedical.MotifDureesIndicatives;
import fr.ixneria.certificatmedical.MotifUnique;
import fr.ixneria.certificatmedical.v2.AATv2Service;
import fr.ixneria.certificatmedical.v2.Accusev2DepotAAT;
import fr.ixneria.certificatmedical.v2.ArretDeTravail;
import fr.ixneria.certificatmedical.v2.AvisArretTravailSEAvisArretTravail;
import fr.ixneria.certificatmedical.v2.Beneficiaire;
import fr.ixneria.certificatmedical.v2.BeneficiaireDepot;
import fr.ixneria.certificatmedical.v2.CreerFluxAATv2Request;
import fr.ixneria.certificatmedical.v2.CreerFluxAATv2Response;
import fr.ixneria.certificatmedical.v2.Erreur;
import fr.ixneria.certificatmedical.v2.ErreurDetail;
import fr.ixneria.certificatmedical.v2.GetDureesIndicativesRequest;
import fr.ixneria.certificatmedical.v2.GetDureesIndicativesResponse;
import fr.ixneria.certificatmedical.v2.GetListeMotifsRequest;
import fr.ixneria.certificatmedical.v2.GetListeMotifsResponse;
import fr.ixneria.certificatmedical.v2.GetVersionsReferentielRequest;
import fr.ixneria.certificatmedical.v2.GetVersionsReferentielResponse;
import fr.ixneria.certificatmedical.v2.VersionsReferentiel;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.CRC32;

import javax.xml.ws.soap.SOAPBinding;

import org.apache.cxf.endpoint.Server;
import org.apache.cxf.jaxws.JaxWsServerFactoryBean;

import siram.bam.ctxbam.v2.ContexteBAM;
import siram.lps.ctxlps.v2.ContexteLPS;

/**
 * Serves the notice web service as a SOAP 1.2 endpoint on localhost, built from two
 * semicolon-separated files in the data directory, which are read again at every call with blank
 * and "#" lines skipped. Each reference version is the hexadecimal CRC32 of its file's bytes. A
 * missing file raises UncheckedIOException. A notice without a beneficiary, NIR, work stoppage or
 * its start or end date is refused with an Erreur coded AAT-001. Any other notice gets a receipt
 * with a random eight-character identifier. The routing, LPS context, token and BAM context
 * arguments are ignored.
 */
public class AATv2ServiceReplacement implements AATv2Service {

	private static final String MOTIFS_FILE = "motifs.csv";
	private static final String DUREES_FILE = "durees.csv";

	private final Path dataDirectory;

	public AATv2ServiceReplacement(Path dataDirectory) {
		this.dataDirectory = dataDirectory;
	}

	public static void main(String[] args) throws InterruptedException {
		int port = Integer.parseInt(args[0]);
		Path data = Paths.get(args.length > 1 ? args[1] : "stubs/data");
		new AATv2ServiceReplacement(data).start(port);
		System.out.println("AAT v2 service replacement listening on http://localhost:" + port + "/aatv2");
		Thread.currentThread().join();
	}

	/**
	 * Publishes this service on localhost at the port.
	 */
	public Server start(int port) {
		JaxWsServerFactoryBean factory = new JaxWsServerFactoryBean();
		factory.setServiceClass(AATv2Service.class);
		factory.setServiceBean(this);
		factory.setAddress("http://localhost:" + port + "/aatv2");
		factory.setBindingId(SOAPBinding.SOAP12HTTP_BINDING);
		return factory.create();
	}

	@Override
	public GetVersionsReferentielResponse getVersionsReferentiel(GetVersionsReferentielRequest parameters, String routage,
			ContexteLPS contexteLPS, String jeton) {
		VersionsReferentiel versions = new VersionsReferentiel();
		versions.setVersionMotifs(version(MOTIFS_FILE));
		versions.setVersionDureesIndicatives(version(DUREES_FILE));
		GetVersionsReferentielResponse response = new GetVersionsReferentielResponse();
		response.setGetVersionReferentielReturn(versions);
		return response;
	}

	@Override
	public GetListeMotifsResponse getListeMotifs(GetListeMotifsRequest parameters, String routage, ContexteLPS contexteLPS,
			String jeton) {
		GetListeMotifsResponse response = new GetListeMotifsResponse();
		for (String[] row : rows(MOTIFS_FILE)) {
			MotifUnique motif = new MotifUnique();
			motif.setCode(row[0]);
			motif.setLibelle(row[1]);
			response.getMotif().add(motif);
		}
		return response;
	}

	@Override
	public GetDureesIndicativesResponse getDureesIndicatives(GetDureesIndicativesRequest parameters, String routage,
			ContexteLPS contexteLPS, String jeton) {
		GetDureesIndicativesResponse response = new GetDureesIndicativesResponse();
		for (String[] row : rows(DUREES_FILE)) {
			MotifDureesIndicatives duree = new MotifDureesIndicatives();
			duree.setCode(row[0]);
			duree.setDureeIndicative(Integer.parseInt(row[1]));
			response.getDuree().add(duree);
		}
		return response;
	}

	@Override
	public CreerFluxAATv2Response creerFluxAAT(CreerFluxAATv2Request parameters, String routage, ContexteLPS contexteLPS,
			String jeton, ContexteBAM contexteBAM) throws Erreur {
		AvisArretTravailSEAvisArretTravail avis = parameters.getAvisArretTravail();
		Beneficiaire beneficiaire = avis.getBeneficiaire();
		required(beneficiaire, "avisArretTravail.beneficiaire");
		required(beneficiaire.getNIR(), "avisArretTravail.beneficiaire.NIR");
		ArretDeTravail arret = beneficiaire.getArretDeTravail();
		required(arret, "avisArretTravail.beneficiaire.arretDeTravail");
		required(arret.getDateDeb(), "avisArretTravail.beneficiaire.arretDeTravail.dateDeb");
		required(arret.getDateFin(), "avisArretTravail.beneficiaire.arretDeTravail.dateFin");

		Accusev2DepotAAT.AvisArretTravail depot = new Accusev2DepotAAT.AvisArretTravail();
		depot.setIdentification("AAT-" + UUID.randomUUID().toString().substring(0, 8).toUpperCase());
		depot.setNature(arret.getNature());
		depot.setType(avis.getType());
		depot.setDateCreation(DateUtils.INSTANCE.parseToXMLDate(LocalDate.now().toString()));
		depot.setDateDepot(DateUtils.INSTANCE.currentXMLDateUTC());
		BeneficiaireDepot beneficiaireDepot = new BeneficiaireDepot();
		beneficiaireDepot.setNir(beneficiaire.getNIR());
		beneficiaireDepot.setNomBeneficiaire(beneficiaire.getNomFamille());
		beneficiaireDepot.setPrenomBeneficiaire(beneficiaire.getPrenom());

		Accusev2DepotAAT accuse = new Accusev2DepotAAT();
		accuse.setAvisArretTravail(depot);
		accuse.setBeneficiaire(beneficiaireDepot);
		CreerFluxAATv2Response response = new CreerFluxAATv2Response();
		response.setCreerFluxAATiReturn(accuse);
		return response;
	}

	private static void required(Object value, String field) throws Erreur {
		if (value == null) {
			ErreurDetail detail = new ErreurDetail();
			detail.setCode("AAT-001");
			detail.setValue("Champ obligatoire absent : " + field);
			throw new Erreur("Avis d'arrêt de travail incomplet", detail);
		}
	}

	private String version(String file) {
		CRC32 crc = new CRC32();
		try {
			crc.update(Files.readAllBytes(dataDirectory.resolve(file)));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return Long.toHexString(crc.getValue());
	}

	private List<String[]> rows(String file) {
		List<String[]> rows = new ArrayList<>();
		try {
			for (String line : Files.readAllLines(dataDirectory.resolve(file), StandardCharsets.UTF_8)) {
				if (!line.isBlank() && !line.startsWith("#")) {
					rows.add(line.split(";"));
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return rows;
	}
}
