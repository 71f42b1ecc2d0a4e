/*
 * Stand-in for the patched DSS's eu.europa.esig.dss.client.http.commons.CommonsDataLoaderException, which
 * no served DSS 5.2 holds: thrown unwrapped by NativeCommonsDataLoader.post for an HTTP answer other than
 * 200, carrying the status code and the answer's body.
 */
package eu.europa.esig.dss.client.http.commons;

import eu.europa.esig.dss.DSSException;

public class CommonsDataLoaderException extends DSSException {

	private static final long serialVersionUID = 2401946226400469217L;

	private final int responseCode;

	private final byte[] responseContent;

	public CommonsDataLoaderException(String message, int responseCode, byte[] responseContent) {
		super(message);
		this.responseCode = responseCode;
		this.responseContent = responseContent;
	}

	public int getResponseCode() {
		return responseCode;
	}

	/**
	 * @return the body of the HTTP answer, or null if it had none
	 */
	public byte[] getResponseContent() {
		return responseContent;
	}

}
