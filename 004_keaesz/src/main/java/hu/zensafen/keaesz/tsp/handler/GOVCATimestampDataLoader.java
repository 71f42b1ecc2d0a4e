/*
 * Posts a timestamp request. When the configured timestamp URL starts with the NISZ URL, the
 * request is first signed through NISZTimestampService and then sent. Any error reply from that
 * service is parsed into a TsResponse, passed to the callback and raised as an exception. Every
 * failure leaves post as a DSSException. With debug logging on, the signed request and the error
 * reply are also saved to temporary files.
 */
package hu.zensafen.keaesz.tsp.handler;

import eu.europa.esig.dss.DSSException;
import eu.europa.esig.dss.client.http.commons.CommonsDataLoaderException;
import eu.europa.esig.dss.client.http.commons.NativeTimestampDataLoader;

import hu.gov.norrazo.eszigts.ns.tsresponse.TsResponse;
import hu.zensafen.keaesz.nisz.timestamp.NISZTimestampService;
import hu.zensafen.keaesz.sign.model.TimeStampParameter;
import hu.zensafen.keaesz.tsp.callback.GOVCATimestampSignCallback;
import hu.zensafen.keaesz.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GOVCATimestampDataLoader extends NativeTimestampDataLoader {

    private static final long serialVersionUID = -5500908173599141563L;

    private static final Logger LOGGER = LoggerFactory.getLogger(GOVCATimestampDataLoader.class);

    /**
     * Read once when the class loads, so turning on debug logging later does not start saving
     * files.
     */
    private static boolean SAVE_REQUEST_RESPONSE = LOGGER.isDebugEnabled();

    /**
     * Used only to pick NISZ mode by prefix; the request goes to the url argument of post instead.
     */
    private String timestampUrl;

    private String niszTimestampURL;

    private TimeStampParameter timeStampParameter;

    private GOVCATimestampSignCallback contentCallback;

    /**
     * Without a callback, contentCallback stays null, so the NISZ service gets no callback and
     * errorInfo is skipped.
     */
    public GOVCATimestampDataLoader(String timestampUrl, String niszTimestampURL, TimeStampParameter timeStampParameter) {
        this.timestampUrl = timestampUrl;
        this.niszTimestampURL = niszTimestampURL;
        this.timeStampParameter = timeStampParameter;
    }

    public GOVCATimestampDataLoader(String timestampUrl, String niszTimestampURL, TimeStampParameter timeStampParameter, GOVCATimestampSignCallback contentCallback) {
        this.timestampUrl = timestampUrl;
        this.niszTimestampURL = niszTimestampURL;
        this.timeStampParameter = timeStampParameter;
        this.contentCallback = contentCallback;
    }

    /**
     * This method returns a byte[] response to a timestamp http request, sent via POST
     *
     * @param url        timestamp service url
     * @param content    the timestamp request
     * @return a timestamp response as a byte array
     * @throws DSSException if an error occurred
     */
    @Override
    public byte[] post(String url, byte[] content) throws DSSException {
        LOGGER.debug("Fetching data via POST from timestamp URL: [" + url + "]");
        try {
            // The mode depends on the constructor's timestampUrl, not on the url argument. If
            // niszTimestampURL is null, the request is always posted unchanged.
            if (niszTimestampURL != null && timestampUrl.startsWith(niszTimestampURL)) {
                LOGGER.debug("norrazo.gov.hu timestampelés");
                final NISZTimestampService niszTimestampService = new NISZTimestampService(contentCallback);
                // This null chain guards only the debug line below.
                if (timeStampParameter != null && timeStampParameter.getTimestampSignRequest() != null && timeStampParameter.getTimestampSignRequest().getSigningCertificateSelector() != null) {
                    LOGGER.debug("Timestamp signing alias: " + timeStampParameter.getTimestampSignRequest().getSigningCertificateSelector().toString());
                }
                // The proxy settings are copied only when a manager is set, so the NISZ service
                // also uses the loader's proxy.
                if (this.getProxyPreferenceManager() != null) niszTimestampService.setProxyPreferenceManager(this.getProxyPreferenceManager());

                // Replaces the request with its signed form, so the superclass posts the signed
                // bytes.
                content = niszTimestampService.signTimestampRequest(content, timeStampParameter.getTimestampSignRequest());

                // A failed save only logs a warning and does not stop the request.
                if (SAVE_REQUEST_RESPONSE) try {
                    FileUtils.save(content, File.createTempFile("timestamp_signed_request_", ".xml").getAbsolutePath());
                } catch (Exception e) {
                    LOGGER.warn("Cannot save timestamped request", e);
                }
            }

            byte[] returnedBytes = null;
            try {
                // A CommonsDataLoaderException for a non-NISZ URL is thrown on; for the
                // NISZ one its answer is read below.
                returnedBytes = super.post(url, content);
            } catch (CommonsDataLoaderException e) {
                if (niszTimestampURL != null && timestampUrl.startsWith(niszTimestampURL)) {
                    LOGGER.debug("GOVCA HTTP response code: " + e.getResponseCode());
                    if (e.getResponseContent() != null) {
                        // Logs the raw reply bytes as a list of numbers, not as text.
                        LOGGER.debug("Timestamp error response: " + Arrays.toString(e.getResponseContent()));
                        if (SAVE_REQUEST_RESPONSE) try {
                            FileUtils.save(e.getResponseContent(), File.createTempFile("timestamp_error_response_", ".xml").getAbsolutePath());
                        } catch (Exception ex) {
                            LOGGER.warn("Cannot save timestamped response", ex);
                        }

                        // Made without a callback because it is used only to parse the error
                        // reply.
                        final NISZTimestampService niszTimestampService = new NISZTimestampService();
                        final TsResponse tsResponse = niszTimestampService.getTsResponse(e.getResponseContent());
                        // The message goes to the callback as "message (code)", for example
                        // "Invalid request (12)".
                        if (contentCallback != null)
                            contentCallback.errorInfo(tsResponse.getErrorMessage() + " (" + tsResponse.getErrorCode() + ")");

                        // This IOException is caught below and wrapped in a DSSException.
                        throw new IOException("GOVCA kérés hiba. [hibakód: " + tsResponse.getErrorCode() + ", üzenet: " + tsResponse.getErrorMessage() + "]");
                    } else
                        throw new IOException("Received GOVCA HTTP error. Check the log for more information");
                }
                throw e;
            }
            return returnedBytes;
        } catch (IOException e) {
            // The IOExceptions raised above for the NISZ errors come out here as DSSException.
            throw new DSSException(e);
        } catch (Exception ex) {
            // Any other failure is wrapped too, including the exception rethrown in the inner
            // catch.
            throw new DSSException(ex);
        }
    }
}
