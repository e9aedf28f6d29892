/*
 * PDFBox helpers that read a whole PDF stream into memory, change it and write the result to the
 * given stream. fillForm fills AcroForm fields, selectPages keeps chosen pages and concat appends
 * documents. The streams are neither opened nor closed here, so the caller owns them. Any
 * IOException is rethrown as UncheckedIOException.
 */
package com.raltafen.clm.tools.pdf;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;

/**
 * Outils PDF (PDFBox) : remplissage de formulaire, selection de pages et concatenation.
 */
public final class PdfUtil {

	private PdfUtil() {
	}

	/**
	 * REMPLIT LE FORMULAIRE : chaque champ nomme recoit sa valeur ; les noms absents du
	 * formulaire et les valeurs nulles sont ignores
	 * @param template
	 * @param out
	 * @param fields
	 */
	public static void fillForm(InputStream template, OutputStream out, Map<String, String> fields) {
		try (PDDocument document = Loader.loadPDF(template.readAllBytes())) {
			PDAcroForm form = document.getDocumentCatalog().getAcroForm();
			for (Map.Entry<String, String> entry : fields.entrySet()) {
				// Fields are looked up by full name. A name with no field is skipped silently, as
				// is a null value.
				PDField field = form.getField(entry.getKey());
				if (field != null && entry.getValue() != null) {
					field.setValue(entry.getValue());
				}
			}
			document.save(out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * GARDE LES PAGES donnees (numerotees a partir de 1), dans l'ordre du document
	 * @param in
	 * @param out
	 * @param pages
	 */
	public static void selectPages(InputStream in, OutputStream out, Integer... pages) {
		// Numbers beyond the page count and duplicates have no effect, and argument order does not
		// matter. With no page given, every page is removed.
		List<Integer> kept = Arrays.asList(pages);
		try (PDDocument document = Loader.loadPDF(in.readAllBytes())) {
			// Pages are walked from the last down because removing a page shifts the indexes of
			// the pages after it. Example: with four pages and pages 2 and 4 kept, index 2 then
			// index 0 are removed, which leaves two pages in their original order.
			for (int page = document.getNumberOfPages(); page >= 1; page--) {
				if (!kept.contains(page)) {
					// Page numbers are 1-based, while removePage takes a 0-based index.
					document.removePage(page - 1);
				}
			}
			document.save(out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * CONCATENE les documents dans l'ordre ; une entree vide n'ajoute rien
	 * @param out
	 * @param inputs
	 */
	public static void concat(OutputStream out, InputStream[] inputs) {
		PDFMergerUtility merger = new PDFMergerUtility();
		try (PDDocument result = new PDDocument()) {
			for (InputStream input : inputs) {
				byte[] bytes = input.readAllBytes();
				// An empty input is skipped; if all inputs are empty, a document with no page is
				// written.
				if (bytes.length > 0) {
					// Each source is closed once it has been appended to the result.
					try (PDDocument document = Loader.loadPDF(bytes)) {
						merger.appendDocument(result, document);
					}
				}
			}
			result.save(out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
