/*
 * Command-line example that reads the XML request file named by the first argument as UTF-8,
 * passes the whole text to the AAT client's callAat and prints the answer.
 */
package com.raltafen.clm.example;

import com.raltafen.clm.aat.v2.AATClient;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * EXEMPLE : lit une requete requeteAAT (fichier XML), la passe a callAat et affiche la reponse.
 */
public class AATExample {

	public static void main(String[] args) throws Exception {
		String xmlInput = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
		System.out.println(AATClient.Factory.getInstance().callAat(xmlInput));
	}
}
