/*
 * Stand-in for the patched DSS's eu.europa.esig.dss.client.http.commons.NativeTimestampDataLoader, which no
 * served DSS 5.2 holds: the NativeCommonsDataLoader posting with the fixed content type
 * application/timestamp-query, as DSS 5.2's TimestampDataLoader does.
 */
package eu.europa.esig.dss.client.http.commons;

public class NativeTimestampDataLoader extends NativeCommonsDataLoader {

	private static final long serialVersionUID = 6000874523449839722L;

	public NativeTimestampDataLoader() {
		super(TimestampDataLoader.TIMESTAMP_QUERY_CONTENT_TYPE);
	}

	/**
	 * The content type is fixed to application/timestamp-query.
	 */
	@Override
	public void setContentType(final String contentType) {
		// fixed
	}

}
