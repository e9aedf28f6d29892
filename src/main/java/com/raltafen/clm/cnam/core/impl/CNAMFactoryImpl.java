package com.raltafen.clm.cnam.core.impl;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Contexte Spring des clients CNAM, charge une seule fois depuis les fichiers XML
 * META-INF/clm/*.xml du classpath.
 */
public final class CNAMFactoryImpl {

	private static final String SPRING_FILES = "classpath*:META-INF/clm/*.xml";

	private static ApplicationContext applicationContext;

	private CNAMFactoryImpl() {
	}

	/**
	 * GET APPLICATION CONTEXT
	 * @return
	 */
	public static synchronized ApplicationContext getApplicationContext() {
		if (applicationContext == null) {
			// If construction throws, the field stays null and the next call tries again.
			applicationContext = new ClassPathXmlApplicationContext(SPRING_FILES);
		}
		return applicationContext;
	}
}
