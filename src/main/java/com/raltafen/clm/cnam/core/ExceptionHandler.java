/*
 * Maps a failure of a service call to a CNAMException. A CNAMException is rethrown unchanged. A
 * WebServiceException becomes an instance of the configured subtype, carrying the configured code
 * and the message of its deepest cause. For any other exception handleException returns normally,
 * so the caller must still deal with it.
 */
package com.raltafen.clm.cnam.core;

import javax.xml.ws.WebServiceException;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Traitement des exceptions d'un appel de service : une CNAMException est relancee, une erreur
 * d'appel du service Web devient une exception du type donne, avec le code et le message de sa
 * cause premiere. Les autres exceptions sont laissees a l'appelant.
 * @param <T>
 */
public class ExceptionHandler<T extends CNAMException> {

	private final Class<T> exceptionClass;
	private final CNAMContext context;
	private final String code;

	/**
	 * CONSTRUCTEUR
	 * @param exceptionClass
	 * @param context
	 * @param code
	 */
	public ExceptionHandler(Class<T> exceptionClass, CNAMContext context, String code) {
		this.exceptionClass = exceptionClass;
		this.context = context;
		this.code = code;
	}

	/**
	 * TRAITE L'EXCEPTION
	 * @param e
	 * @throws CNAMException
	 */
	public void handleException(Exception e) throws CNAMException {
		if (e instanceof CNAMException) {
			throw (CNAMException) e;
		}
		if (e instanceof WebServiceException) {
			Throwable rootCause = ExceptionUtils.getRootCause(e);
			// If the exception has no cause, its own message is used.
			String cause = rootCause != null ? rootCause.getMessage() : e.getMessage();
			T exception;
			try {
				// This needs a public (String, String[]) constructor on the subtype. Without one,
				// a plain CNAMException with "code : cause" is thrown, and neither it nor the
				// context gets the error code.
				exception = exceptionClass.getConstructor(String.class, String[].class).newInstance(code, new String[] { cause });
			} catch (ReflectiveOperationException roe) {
				throw new CNAMException(code + " : " + cause);
			}
			exception.setErrorCode(code);
			// Recording the code in the shared context lets the caller read it after catching the
			// exception.
			context.setErrorCode(code);
			throw exception;
		}
	}
}
