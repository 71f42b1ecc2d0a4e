package hu.zensafen.keaesz.nisz.timestamp;

import eu.europa.esig.dss.DSSDocument;
import eu.europa.esig.dss.DigestAlgorithm;
import eu.europa.esig.dss.InMemoryDocument;
import eu.europa.esig.dss.SignatureLevel;
import eu.europa.esig.dss.SignaturePackaging;
import eu.europa.esig.dss.client.http.proxy.ProxyPreferenceManager;

import hu.gov.norrazo.eszigts.ns.tsrequest.TsRequest;
import hu.gov.norrazo.eszigts.ns.tsresponse.TsResponse;
import hu.zensafen.keaesz.sign.model.SignRequest;
import hu.zensafen.keaesz.sign.model.SignatureParameter;
import hu.zensafen.keaesz.sign.service.SignService;
import hu.zensafen.keaesz.tsp.callback.GOVCATimestampSignCallback;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.pdfbox.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps a standard timestamp request in the TsRequest XML form, gets it approved through the
 * optional callback and signs it as an enveloped XAdES document.
 */
public class NISZTimestampService {

    private static final Logger LOGGER = LoggerFactory.getLogger(NISZTimestampService.class);

    /**
     * When null, the approval step is skipped and every request goes straight to signing.
     */
    private GOVCATimestampSignCallback contentCallback;

    private ProxyPreferenceManager proxyPreferenceManager;

    public ProxyPreferenceManager getProxyPreferenceManager() {
		return proxyPreferenceManager;
	}

	public void setProxyPreferenceManager(ProxyPreferenceManager proxyPreferenceManager) {
		this.proxyPreferenceManager = proxyPreferenceManager;
	}

	public NISZTimestampService(){

    }

    /**
     * Empty call back is not handled
     * @param contentCallback
     */
    public NISZTimestampService(GOVCATimestampSignCallback contentCallback){
        this.contentCallback = contentCallback;
    }

    /**
     * Signs a standard Timestamp request, using the request custom format to send to the
     * governement sponsored timestamp service.
     *
     * @param standardTimestampRequest
     * @param signRequest
     * @return
     * @throws Exception
     */
    public byte[] signTimestampRequest(byte[] standardTimestampRequest, SignRequest signRequest) throws Exception {
        // The signRequest passed in is changed in place: its signature parameter, old-format flag
        // and document list are all overwritten here.
        LOGGER.debug("Signing timestamp request.");
        byte[] response = null;

        //marshall the timestamp
        TsRequest tsRequest = getNISZTSRequestForm(standardTimestampRequest);
        // The approval callback sees these exact marshalled bytes, and the same bytes are signed,
        // so the content approved is the content signed.
        byte[] marshalledTsRequest = marshallTsRequest(tsRequest);

        //check call back preapproval
        if(contentCallback !=null){
            // Needs a non-null signing certificate selector whenever a callback is set, or this
            // throws a NullPointerException. Its toString form is what the callback receives.
            boolean accepted = contentCallback.approvalContentInfo(signRequest.getSigningCertificateSelector().toString(), marshalledTsRequest);
            if(!accepted) {
                throw new Exception("Nem ker\u00fclt elfogad\u00e1sra az al\u00e1\u00edrand\u00f3 tartalom.");
            }
        }

        // Baseline-B enveloped XAdES with SHA-256, fixed for timestamp requests whatever the
        // caller set before.
        SignatureParameter signatureParameter = new SignatureParameter();
        signatureParameter.setSignatureLevel(SignatureLevel.XAdES_BASELINE_B);
        signatureParameter.setSignaturePackaging(SignaturePackaging.ENVELOPED);
        signatureParameter.setDigestAlgorithm(DigestAlgorithm.SHA256);
        signRequest.setSignatureParameter(signatureParameter);

        signRequest.setOldXaDeSFormat(true); //timestamp sign: using old format



        //prepare sign the generated xml
        List<DSSDocument> documents = new ArrayList<DSSDocument>();

        // The signed list always holds exactly this one document, replacing any the caller added.
        InMemoryDocument document = new InMemoryDocument(marshalledTsRequest);
        document.setName("nisz_timestamp_request.tsr");
        documents.add(document);
        signRequest.setDocuments(documents);

        SignService signService = new SignService();
        // Without a proxy manager, the sign service runs with its own proxy settings.
        if(proxyPreferenceManager !=null) {
        	signService.setProxyPreferenceManager(proxyPreferenceManager);
        }
        final DSSDocument result = signService.sign(signRequest);
        // The whole signed XML is read into memory, and the stream opened here is closed.
        try (InputStream is = result.openStream()) {
            response = IOUtils.toByteArray(is);
        }
        //get the response envelope
        return response;
    }

    /**
     * Parses a TsResponse from XML bytes. Throws if the bytes are not well-formed XML or do not
     * match TsResponse.
     */
    public TsResponse getTsResponse(byte[] content) throws Exception {
        //Unmashall the bytes into ts response xml
        JAXBContext jaxbContext = JAXBContext.newInstance(TsResponse.class);

        Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
        try (InputStream is = new ByteArrayInputStream(content)) {
            // no DTDs or external entities in the response
            XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
            xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            XMLStreamReader reader = xmlInputFactory.createXMLStreamReader(is);
            return (TsResponse) unmarshaller.unmarshal(reader);
        }
    }

    /**
     * Prepares the custom format of the government timestamp request
     *
     * @param standardTimestampRequest
     * @return
     * @throws Exception
     */
    private TsRequest getNISZTSRequestForm(byte[] standardTimestampRequest) throws Exception {
        TsRequest tsRequest = new TsRequest();
        tsRequest.setData(standardTimestampRequest);
        return tsRequest;
    }

    /**
     * Marshalls government timestamp pojo into byte array
     * @param tsRequest
     * @return
     * @throws Exception
     */
    private byte[] marshallTsRequest(TsRequest tsRequest) throws Exception {
        // The JAXB context is built again on every call, so each marshal pays that setup cost.
        JAXBContext jaxbContext = JAXBContext.newInstance(TsRequest.class);
        Marshaller marshaller = jaxbContext.createMarshaller();
        String response = null;
        try (StringWriter xmlOutputWriter = new StringWriter()) {
            // Formats the XML content
            marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            marshaller.marshal(tsRequest, xmlOutputWriter);
            response = xmlOutputWriter.toString();
        }
        // getBytes() uses the platform default charset, so on a non-UTF-8 platform the bytes may
        // not match the declared UTF-8.
        return response.getBytes();
    }

}
