/*
 * Tests how the AAT client is obtained and initialised. The factory gives the Spring
 * implementation as one shared instance, and init refuses a blank service URL with an
 * AATException.
 */
package com.raltafen.clm.aat.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltafen.clm.aat.v2.impl.AATClientImpl;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AATClientTest {

	@Test
	void factoryHandsOutTheSpringBean() {
		AATClient client = AATClient.Factory.getInstance();
		assertTrue(client instanceof AATClientImpl);
		assertSame(client, AATClient.Factory.getInstance());
	}

	@Test
	void initRefusesABlankServiceUrl() {
		Map<String, String> parameters = new HashMap<>();
		parameters.put(AATParameters.AATv2_SERVER_URL, " ");
		AATException e = assertThrows(AATException.class, () -> AATClient.Factory.getInstance().init(parameters));
		// The message is the bare error code.
		assertEquals("AAT_CLIENT_000", e.getMessage());
	}
}
