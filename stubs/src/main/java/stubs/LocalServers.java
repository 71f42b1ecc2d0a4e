/*
 * Stand-in for the outside servers VELTAVO calls, for tests and hand checks on localhost only:
 * - an RFC 3161 timestamp authority (the "OTHER" timestamp profiles, -t_url), also behind a TLS client
 *   certificate check (the GOVCA_AUTH_CERT timestamp service);
 * - the NISZ eSzemelyi timestamp service (XAdES-signed tsRequest XML in, DER TimeStampResp out, tsResponse
 *   XML error answers);
 * - OCSP responder, CRL and CA certificate download of a test CA (what the certificates' AIA and CRL
 *   distribution point URLs name);
 * - the EU list of trusted lists and one national trusted list (HU);
 * - the program's update server (update check XML and the file it names).
 * It makes a test PKI in the folder it is given (or reads the one there) and computes every answer from the
 * request with BouncyCastle (TSP, OCSP, CRL) and DSS (XAdES signing of the lists, validation of the NISZ
 * request signature).
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.cert.ocsp.jcajce.JcaBasicOCSPRespBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import eu.europa.esig.dss.DSSDocument;
import eu.europa.esig.dss.DigestAlgorithm;
import eu.europa.esig.dss.InMemoryDocument;
import eu.europa.esig.dss.SignatureLevel;
import eu.europa.esig.dss.SignaturePackaging;
import eu.europa.esig.dss.SignatureValue;
import eu.europa.esig.dss.ToBeSigned;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.Pkcs12SignatureToken;
import eu.europa.esig.dss.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.validation.SignedDocumentValidator;
import eu.europa.esig.dss.validation.reports.wrapper.DiagnosticData;
import eu.europa.esig.dss.validation.reports.wrapper.SignatureWrapper;
import eu.europa.esig.dss.xades.XAdESSignatureParameters;
import eu.europa.esig.dss.xades.signature.XAdESService;

public class LocalServers {

	private static final Logger LOGGER = LoggerFactory.getLogger(LocalServers.class);

	public static final String PASSWORD = "test";
	public static final String TRUSTSTORE_PASSWORD = "changeit";

	private static final String NISZ_REQUEST_NS = "http://eszigts.norrazo.gov.hu/ns/tsRequest";
	private static final String NISZ_RESPONSE_NS = "http://eszigts.norrazo.gov.hu/ns/tsResponse";
	private static final ASN1ObjectIdentifier TSA_POLICY = new ASN1ObjectIdentifier("1.3.6.1.4.1.99999.1.1");

	/** A certificate authority of the test PKI, with the serials it issued and the ones it revoked. */
	private static class Ca {
		final X509Certificate cert;
		final PrivateKey key;
		final Set<BigInteger> issued = new HashSet<>();
		final Map<BigInteger, Date> revoked = new HashMap<>();

		Ca(X509Certificate cert, PrivateKey key) {
			this.cert = cert;
			this.key = key;
		}
	}

	private final File dir;
	private final int httpPort;
	private final int httpsPort;
	private final AtomicLong serials = new AtomicLong(System.currentTimeMillis());
	private Ca ca;
	private Ca untrustedCa;
	private PrivateKey tsaKey;
	private X509Certificate tsaCert;
	private byte[] lotl;
	private byte[] huList;
	private HttpServer http;
	private HttpsServer https;
	private ExecutorService executor;

	private LocalServers(File dir) {
		this.dir = dir;
		this.httpPort = Integer.getInteger("stubs.http.port", 18080);
		this.httpsPort = Integer.getInteger("stubs.https.port", 18443);
	}

	/**
	 * Makes the test PKI in dir unless it is there, and starts the HTTP and HTTPS servers.
	 */
	public static LocalServers start(File dir) throws Exception {
		LocalServers servers = new LocalServers(dir);
		servers.loadOrCreatePki();
		servers.startServers();
		return servers;
	}

	public void stop() {
		if (http != null) {
			http.stop(0);
		}
		if (https != null) {
			https.stop(0);
		}
		if (executor != null) {
			executor.shutdownNow();
		}
	}

	public static void main(String[] args) throws Exception {
		org.slf4j.Logger root = LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
		if (root instanceof ch.qos.logback.classic.Logger) {
			((ch.qos.logback.classic.Logger) root).setLevel(ch.qos.logback.classic.Level.INFO);
		}
		File dir = new File(args.length > 0 ? args[0] : "stubs/pki");
		LocalServers servers = start(dir);
		Runtime.getRuntime().addShutdownHook(new Thread(servers::stop));
		String h = "http://localhost:" + servers.httpPort;
		String s = "https://localhost:" + servers.httpsPort;
		System.out.println("Test PKI: " + dir.getAbsolutePath());
		System.out.println("TSA:      " + h + "/tsa  " + s + "/tsa  (client certificate required: " + s + "/govca/ts)");
		System.out.println("NISZ TSA: " + s + "/nisz/ts");
		System.out.println("OCSP:     " + h + "/ocsp   CRL: " + h + "/crl   CA: " + h + "/ca.crt");
		System.out.println("LOTL:     " + h + "/tsl/lotl.xml   HU TL: " + h + "/tsl/hu.xml");
		System.out.println("Update:   " + s + "/update.xml");
		Thread.currentThread().join();
	}

	// ---------------------------------------------------------------- test PKI

	private void loadOrCreatePki() throws Exception {
		if (!new File(dir, "ca.p12").exists()) {
			createPki();
		}
		KeyStore caStore = load("ca.p12", PASSWORD);
		ca = new Ca((X509Certificate) caStore.getCertificate("ca"), (PrivateKey) caStore.getKey("ca", PASSWORD.toCharArray()));
		KeyStore otherStore = load("untrusted-ca.p12", PASSWORD);
		untrustedCa = new Ca((X509Certificate) otherStore.getCertificate("ca"),
				(PrivateKey) otherStore.getKey("ca", PASSWORD.toCharArray()));
		for (String name : new String[] { "signer", "revoked", "untrusted", "tsa", "client", "server" }) {
			X509Certificate cert = (X509Certificate) load(name + ".p12", PASSWORD).getCertificate(name);
			Ca issuer = cert.getIssuerX500Principal().equals(ca.cert.getSubjectX500Principal()) ? ca : untrustedCa;
			issuer.issued.add(cert.getSerialNumber());
			if ("revoked".equals(name)) {
				issuer.revoked.put(cert.getSerialNumber(), new Date(cert.getNotBefore().getTime() + 3600_000L));
			}
		}
		KeyStore tsaStore = load("tsa.p12", PASSWORD);
		tsaCert = (X509Certificate) tsaStore.getCertificate("tsa");
		tsaKey = (PrivateKey) tsaStore.getKey("tsa", PASSWORD.toCharArray());
		writeProperties();
		lotl = signList(lotlXml(), "lotl-signer.p12");
		huList = signList(huXml(), "hu-signer.p12");
	}

	private void createPki() throws Exception {
		dir.mkdirs();
		String base = "http://localhost:" + httpPort;
		KeyPair caKeys = rsa();
		X509Certificate caCert = certificate("CN=VELTAVO Teszt CA,O=VELTAVO Teszt,C=HU", caKeys.getPublic(), null, caKeys.getPrivate(), "ca", null);
		KeyPair otherKeys = rsa();
		X509Certificate otherCert = certificate("CN=VELTAVO Idegen Teszt CA,O=Idegen Teszt,C=HU", otherKeys.getPublic(), null, otherKeys.getPrivate(), "ca", null);
		store("ca.p12", "ca", caKeys.getPrivate(), caCert);
		store("untrusted-ca.p12", "ca", otherKeys.getPrivate(), otherCert);
		pem("ca.crt", caCert);
		pem("untrusted-ca.crt", otherCert);

		X509Certificate signer = leaf("signer", "CN=Teszt Alairo,O=VELTAVO Teszt,C=HU", caCert, caKeys.getPrivate(), "signer", base + "/ca.crt", base + "/crl");
		leaf("revoked", "CN=Teszt Visszavont,O=VELTAVO Teszt,C=HU", caCert, caKeys.getPrivate(), "signer", base + "/ca.crt", base + "/crl");
		leaf("untrusted", "CN=Teszt Idegen Alairo,O=Idegen Teszt,C=HU", otherCert, otherKeys.getPrivate(), "signer",
				base + "/untrusted-ca.crt", base + "/untrusted-ca.crl");
		leaf("tsa", "CN=VELTAVO Teszt TSA,O=VELTAVO Teszt,C=HU", caCert, caKeys.getPrivate(), "tsa", base + "/ca.crt", base + "/crl");
		leaf("client", "CN=Teszt Kliens,O=VELTAVO Teszt,C=HU", caCert, caKeys.getPrivate(), "client", null, null);
		leaf("server", "CN=localhost,O=VELTAVO Teszt,C=HU", caCert, caKeys.getPrivate(), "server", null, null);

		KeyStore jks = KeyStore.getInstance("JKS");
		jks.load(null, null);
		jks.setKeyEntry("signer", load("signer.p12", PASSWORD).getKey("signer", PASSWORD.toCharArray()), PASSWORD.toCharArray(),
				new Certificate[] { signer, caCert });
		save(jks, new File(dir, "signer.jks"), PASSWORD);

		KeyPair lotlKeys = rsa();
		X509Certificate lotlCert = certificate("CN=VELTAVO Teszt LOTL Alairo,O=VELTAVO Teszt,C=HU", lotlKeys.getPublic(), null, lotlKeys.getPrivate(), "list", null);
		store("lotl-signer.p12", "lotl", lotlKeys.getPrivate(), lotlCert);
		save(trustStore("PKCS12", "lotl", lotlCert), new File(dir, "lotl-signers.p12"), PASSWORD);
		KeyPair huKeys = rsa();
		X509Certificate huCert = certificate("CN=VELTAVO Teszt HU TL Alairo,O=VELTAVO Teszt,C=HU", huKeys.getPublic(), null, huKeys.getPrivate(), "list", null);
		store("hu-signer.p12", "hu", huKeys.getPrivate(), huCert);

		KeyStore trust = trustStore("JKS", "ca", caCert);
		save(trust, new File(dir, "truststore.jks"), TRUSTSTORE_PASSWORD);
		save(trust, new File(dir, "classpath/nisz_timestamp.jks"), TRUSTSTORE_PASSWORD);
		save(trust, new File(dir, "classpath/keaesz_update_truststore.jks"), TRUSTSTORE_PASSWORD);
	}

	private X509Certificate leaf(String name, String subject, X509Certificate issuer, PrivateKey issuerKey, String kind,
			String caIssuersUrl, String crlUrl) throws Exception {
		KeyPair keys = rsa();
		X509Certificate cert = certificate(subject, keys.getPublic(), issuer, issuerKey, kind,
				caIssuersUrl == null ? null : new String[] { caIssuersUrl, crlUrl });
		store(name + ".p12", name, keys.getPrivate(), cert, issuer);
		pem(name + ".crt", cert);
		return cert;
	}

	/**
	 * kind: ca, signer (nonRepudiation + digitalSignature), tsa (critical EKU timeStamping), client, server
	 * (localhost) or list (self-signed trusted list signer). urls: CA issuer and CRL URL, with the OCSP URL
	 * of this server.
	 */
	private X509Certificate certificate(String subject, PublicKey publicKey, X509Certificate issuer, PrivateKey signingKey,
			String kind, String[] urls) throws Exception {
		Instant now = Instant.now();
		X500Name subjectName = new X500Name(subject);
		X500Name issuerName = issuer == null ? subjectName : X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded());
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuerName, BigInteger.valueOf(serials.incrementAndGet()),
				Date.from(now.minus(1, ChronoUnit.DAYS)), Date.from(now.plus(3650, ChronoUnit.DAYS)), subjectName, publicKey);
		JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
		builder.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(publicKey));
		if (issuer != null) {
			builder.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(issuer));
		}
		boolean isCa = "ca".equals(kind);
		builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(isCa));
		int usage;
		switch (kind) {
		case "ca":
			usage = KeyUsage.keyCertSign | KeyUsage.cRLSign | KeyUsage.digitalSignature;
			break;
		case "tsa":
			usage = KeyUsage.digitalSignature | KeyUsage.nonRepudiation;
			builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
			break;
		case "client":
			usage = KeyUsage.digitalSignature;
			builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_clientAuth));
			break;
		case "server":
			usage = KeyUsage.digitalSignature | KeyUsage.keyEncipherment;
			builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));
			builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
					new GeneralName(GeneralName.dNSName, "localhost"), new GeneralName(GeneralName.iPAddress, "127.0.0.1") }));
			break;
		default:
			usage = KeyUsage.digitalSignature | KeyUsage.nonRepudiation;
		}
		builder.addExtension(Extension.keyUsage, true, new KeyUsage(usage));
		if (urls != null) {
			builder.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(new AccessDescription[] {
					new AccessDescription(AccessDescription.id_ad_ocsp,
							new GeneralName(GeneralName.uniformResourceIdentifier, "http://localhost:" + httpPort + "/ocsp")),
					new AccessDescription(AccessDescription.id_ad_caIssuers, new GeneralName(GeneralName.uniformResourceIdentifier, urls[0])) }));
			builder.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] { new DistributionPoint(
					new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, urls[1]))), null, null) }));
		}
		return new JcaX509CertificateConverter().getCertificate(builder.build(contentSigner(signingKey)));
	}

	private static ContentSigner contentSigner(PrivateKey key) throws Exception {
		return new JcaContentSignerBuilder("SHA256withRSA").build(key);
	}

	private static KeyPair rsa() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	private void store(String file, String alias, PrivateKey key, X509Certificate... chain) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry(alias, key, PASSWORD.toCharArray(), chain);
		save(ks, new File(dir, file), PASSWORD);
	}

	private static KeyStore trustStore(String type, String alias, X509Certificate cert) throws Exception {
		KeyStore ks = KeyStore.getInstance(type);
		ks.load(null, null);
		ks.setCertificateEntry(alias, cert);
		return ks;
	}

	private static void save(KeyStore ks, File file, String password) throws Exception {
		file.getParentFile().mkdirs();
		try (OutputStream os = new FileOutputStream(file)) {
			ks.store(os, password.toCharArray());
		}
	}

	private KeyStore load(String file, String password) throws Exception {
		KeyStore ks = KeyStore.getInstance(file.endsWith(".jks") ? "JKS" : "PKCS12");
		try (InputStream is = new FileInputStream(new File(dir, file))) {
			ks.load(is, password.toCharArray());
		}
		return ks;
	}

	private void pem(String file, X509Certificate cert) throws Exception {
		String text = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(cert.getEncoded())
				+ "\n-----END CERTIFICATE-----\n";
		Files.write(new File(dir, file).toPath(), text.getBytes(StandardCharsets.US_ASCII));
	}

	private void writeProperties() throws IOException {
		String s = "https://localhost:" + httpsPort;
		File file = new File(dir, "classpath/config/veltavo.properties");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), ("# written by stubs.LocalServers: the program's servers point at the local stand-ins\n"
				+ "nisz.timestamp.url=" + s + "/nisz/ts\n" + "update.url=" + s + "/update.xml\n" + "govca.auth.cert.url=" + s + "/govca/ts\n")
						.getBytes(StandardCharsets.ISO_8859_1));
	}

	// ---------------------------------------------------------------- trusted lists

	private static String b64(X509Certificate cert) throws Exception {
		return Base64.getEncoder().encodeToString(cert.getEncoded());
	}

	private String schemeHead(String tslType, String name, String infoUri, String approach, String rules, String territory) {
		String base = "http://localhost:" + httpPort;
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<TrustServiceStatusList xmlns=\"http://uri.etsi.org/02231/v2#\" xmlns:ns3=\"http://uri.etsi.org/02231/v2/additionaltypes#\""
				+ " Id=\"TrustServiceStatusList\" TSLTag=\"http://uri.etsi.org/19612/TSLTag\">\n<SchemeInformation>\n"
				+ "<TSLVersionIdentifier>5</TSLVersionIdentifier>\n<TSLSequenceNumber>1</TSLSequenceNumber>\n"
				+ "<TSLType>http://uri.etsi.org/TrstSvc/TrustedList/TSLType/" + tslType + "</TSLType>\n"
				+ "<SchemeOperatorName><Name xml:lang=\"en\">VELTAVO test scheme operator</Name></SchemeOperatorName>\n"
				+ address(base) + "<SchemeName><Name xml:lang=\"en\">" + name + "</Name></SchemeName>\n"
				+ "<SchemeInformationURI><URI xml:lang=\"en\">" + base + infoUri + "</URI></SchemeInformationURI>\n"
				+ "<StatusDeterminationApproach>http://uri.etsi.org/TrstSvc/TrustedList/StatusDetn/" + approach + "</StatusDeterminationApproach>\n"
				+ "<SchemeTypeCommunityRules><URI xml:lang=\"en\">http://uri.etsi.org/TrstSvc/TrustedList/schemerules/" + rules + "</URI></SchemeTypeCommunityRules>\n"
				+ "<SchemeTerritory>" + territory + "</SchemeTerritory>\n"
				+ "<PolicyOrLegalNotice><TSLLegalNotice xml:lang=\"en\">Test list without legal effect.</TSLLegalNotice></PolicyOrLegalNotice>\n"
				+ "<HistoricalInformationPeriod>65535</HistoricalInformationPeriod>\n";
	}

	private static String address(String base) {
		return "<SchemeOperatorAddress>" + postalAndElectronic(base) + "</SchemeOperatorAddress>\n";
	}

	private static String postalAndElectronic(String base) {
		return "<PostalAddresses><PostalAddress xml:lang=\"en\"><StreetAddress>Teszt utca 1</StreetAddress><Locality>Budapest</Locality>"
				+ "<CountryName>HU</CountryName></PostalAddress></PostalAddresses>"
				+ "<ElectronicAddress><URI xml:lang=\"en\">" + base + "/</URI></ElectronicAddress>";
	}

	/**
	 * Each start rebuilds both lists with the issue time set to now, the next update 180 days
	 * later and TSLSequenceNumber always 1, whereas a trusted list that is really issued raises
	 * its sequence number with every new issue.
	 */
	private String schemeTail(String file) {
		Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
		return "<ListIssueDateTime>" + now + "</ListIssueDateTime>\n<NextUpdate><dateTime>" + now.plus(180, ChronoUnit.DAYS)
				+ "</dateTime></NextUpdate>\n<DistributionPoints><URI>http://localhost:" + httpPort + "/tsl/" + file + "</URI></DistributionPoints>\n"
				+ "</SchemeInformation>\n";
	}

	private String lotlXml() throws Exception {
		X509Certificate huSigner = (X509Certificate) load("hu-signer.p12", PASSWORD).getCertificate("hu");
		return schemeHead("EUlistofthelists", "EU:Test list of the lists", "/tsl/lotl.html", "EUlistofthelists", "EUlistofthelists", "EU")
				+ "<PointersToOtherTSL>\n<OtherTSLPointer>\n<ServiceDigitalIdentities><ServiceDigitalIdentity><DigitalId><X509Certificate>"
				+ b64(huSigner) + "</X509Certificate></DigitalId></ServiceDigitalIdentity></ServiceDigitalIdentities>\n"
				+ "<TSLLocation>http://localhost:" + httpPort + "/tsl/hu.xml</TSLLocation>\n<AdditionalInformation>\n"
				+ "<OtherInformation><TSLType>http://uri.etsi.org/TrstSvc/TrustedList/TSLType/EUgeneric</TSLType></OtherInformation>\n"
				+ "<OtherInformation><SchemeTerritory>HU</SchemeTerritory></OtherInformation>\n"
				+ "<OtherInformation><ns3:MimeType>application/vnd.etsi.tsl+xml</ns3:MimeType></OtherInformation>\n"
				+ "</AdditionalInformation>\n</OtherTSLPointer>\n</PointersToOtherTSL>\n" + schemeTail("lotl.xml") + "</TrustServiceStatusList>\n";
	}

	private String huXml() throws Exception {
		String base = "http://localhost:" + httpPort;
		return schemeHead("EUgeneric", "HU:Test trusted list", "/tsl/hu.html", "EUappropriate", "EUcommon", "HU") + schemeTail("hu.xml")
				+ "<TrustServiceProviderList>\n<TrustServiceProvider>\n<TSPInformation>\n"
				+ "<TSPName><Name xml:lang=\"en\">VELTAVO Teszt</Name></TSPName>\n<TSPAddress>" + postalAndElectronic(base) + "</TSPAddress>\n"
				+ "<TSPInformationURI><URI xml:lang=\"en\">" + base + "/tsl/hu.html</URI></TSPInformationURI>\n</TSPInformation>\n<TSPServices>\n"
				+ service("CA/QC", "VELTAVO Teszt CA", ca.cert, "<ServiceInformationExtensions><Extension Critical=\"false\"><AdditionalServiceInformation>"
						+ "<URI xml:lang=\"en\">http://uri.etsi.org/TrstSvc/TrustedList/SvcInfoExt/ForeSignatures</URI>"
						+ "</AdditionalServiceInformation></Extension></ServiceInformationExtensions>")
				+ service("TSA/QTST", "VELTAVO Teszt TSA", tsaCert, "")
				+ "</TSPServices>\n</TrustServiceProvider>\n</TrustServiceProviderList>\n</TrustServiceStatusList>\n";
	}

	private String service(String type, String name, X509Certificate cert, String extensions) throws Exception {
		return "<TSPService><ServiceInformation>\n<ServiceTypeIdentifier>http://uri.etsi.org/TrstSvc/Svctype/" + type + "</ServiceTypeIdentifier>\n"
				+ "<ServiceName><Name xml:lang=\"en\">" + name + "</Name></ServiceName>\n"
				+ "<ServiceDigitalIdentity><DigitalId><X509Certificate>" + b64(cert) + "</X509Certificate></DigitalId></ServiceDigitalIdentity>\n"
				+ "<ServiceStatus>http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/granted</ServiceStatus>\n"
				+ "<StatusStartingTime>" + ca.cert.getNotBefore().toInstant() + "</StatusStartingTime>\n" + extensions
				+ "\n</ServiceInformation></TSPService>\n";
	}

	/** Signs a list XAdES-BASELINE-B enveloped with DSS, by the key in the given PKCS#12 file. */
	private byte[] signList(String xml, String keyFile) throws Exception {
		Pkcs12SignatureToken token = new Pkcs12SignatureToken(new File(dir, keyFile), PASSWORD);
		try {
			DSSPrivateKeyEntry key = token.getKeys().get(0);
			XAdESSignatureParameters parameters = new XAdESSignatureParameters();
			parameters.setSignatureLevel(SignatureLevel.XAdES_BASELINE_B);
			parameters.setSignaturePackaging(SignaturePackaging.ENVELOPED);
			parameters.setDigestAlgorithm(DigestAlgorithm.SHA256);
			parameters.setSigningCertificate(key.getCertificate());
			parameters.setCertificateChain(key.getCertificateChain());
			XAdESService service = new XAdESService(new CommonCertificateVerifier());
			DSSDocument document = new InMemoryDocument(xml.getBytes(StandardCharsets.UTF_8));
			ToBeSigned toBeSigned = service.getDataToSign(document, parameters);
			SignatureValue value = token.sign(toBeSigned, parameters.getDigestAlgorithm(), key);
			try (InputStream is = service.signDocument(document, parameters, value).openStream()) {
				return is.readAllBytes();
			}
		} finally {
			token.close();
		}
	}

	// ---------------------------------------------------------------- servers

	private void startServers() throws Exception {
		executor = Executors.newCachedThreadPool();
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
		http.createContext("/", this::handle);
		http.setExecutor(executor);

		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(load("server.p12", PASSWORD), PASSWORD.toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trustStore("PKCS12", "ca", ca.cert));
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext) {
			@Override
			public void configure(HttpsParameters params) {
				SSLParameters parameters = sslContext.getDefaultSSLParameters();
				// asked for everywhere, required only by /govca/ts (checked there)
				parameters.setWantClientAuth(true);
				params.setSSLParameters(parameters);
			}
		});
		https.createContext("/", this::handle);
		https.setExecutor(executor);
		http.start();
		https.start();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		int status = 200;
		try {
			byte[] request = exchange.getRequestBody().readAllBytes();
			switch (path) {
			case "/tsa":
				status = send(exchange, 200, "application/timestamp-reply", timestamp(request));
				break;
			case "/govca/ts":
				if (!hasClientCertificate(exchange)) {
					status = send(exchange, 403, "text/plain", "TLS client certificate required".getBytes(StandardCharsets.UTF_8));
				} else {
					status = send(exchange, 200, "application/timestamp-reply", timestamp(request));
				}
				break;
			case "/nisz/ts":
				status = nisz(exchange, request);
				break;
			case "/ocsp":
				status = send(exchange, 200, "application/ocsp-response", ocsp(request));
				break;
			case "/crl":
			case "/untrusted-ca.crl":
				status = send(exchange, 200, "application/pkix-crl", crl(path.equals("/crl") ? ca : untrustedCa));
				break;
			case "/ca.crt":
			case "/untrusted-ca.crt":
				status = send(exchange, 200, "application/pkix-cert", (path.equals("/ca.crt") ? ca : untrustedCa).cert.getEncoded());
				break;
			case "/tsl/lotl.xml":
				status = send(exchange, 200, "application/xml", lotl);
				break;
			case "/tsl/hu.xml":
				status = send(exchange, 200, "application/xml", huList);
				break;
			case "/update.xml":
				status = send(exchange, 200, "application/xml", update());
				break;
			default:
				byte[] file = path.startsWith("/download/") ? download(path.substring("/download/".length())) : null;
				status = file != null ? send(exchange, 200, "application/octet-stream", file)
						: send(exchange, 404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			LOGGER.warn("Stand-in failed on " + path, e);
			status = send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			LOGGER.info("{} {} -> {}", exchange.getRequestMethod(), path, status);
			exchange.close();
		}
	}

	private static int send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		return status;
	}

	private static boolean hasClientCertificate(HttpExchange exchange) {
		if (!(exchange instanceof HttpsExchange)) {
			return false;
		}
		try {
			return ((HttpsExchange) exchange).getSSLSession().getPeerCertificates().length > 0;
		} catch (IOException e) {
			return false;
		}
	}

	// ---------------------------------------------------------------- answers

	/** DER TimeStampReq in, DER TimeStampResp out (a rejection for a request BouncyCastle does not accept). */
	private byte[] timestamp(byte[] request) throws Exception {
		DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().build();
		TimeStampTokenGenerator tokenGenerator = new TimeStampTokenGenerator(
				new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", tsaKey, tsaCert),
				digests.get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)), TSA_POLICY);
		tokenGenerator.addCertificates(new JcaCertStore(Arrays.asList(tsaCert, ca.cert)));
		TimeStampResponseGenerator generator = new TimeStampResponseGenerator(tokenGenerator, TSPAlgorithms.ALLOWED);
		TimeStampRequest timeStampRequest;
		try {
			timeStampRequest = new TimeStampRequest(request);
		} catch (Exception e) {
			return generator.generateFailResponse(2, org.bouncycastle.asn1.cmp.PKIFailureInfo.badDataFormat, "bad request").getEncoded();
		}
		return generator.generate(timeStampRequest, BigInteger.valueOf(serials.incrementAndGet()), new Date()).getEncoded();
	}

	private byte[] ocsp(byte[] request) throws Exception {
		OCSPReq ocspReq;
		try {
			ocspReq = new OCSPReq(request);
		} catch (Exception e) {
			return new OCSPRespBuilder().build(OCSPRespBuilder.MALFORMED_REQUEST, null).getEncoded();
		}
		DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().build();
		Req[] requests = ocspReq.getRequestList();
		Ca responder = requests.length > 0 ? issuerOf(requests[0].getCertID(), digests) : null;
		if (responder == null) {
			responder = ca;
		}
		BasicOCSPRespBuilder builder = new JcaBasicOCSPRespBuilder(responder.cert.getPublicKey(), digests.get(RespID.HASH_SHA1));
		Date now = new Date();
		Date next = new Date(now.getTime() + 24 * 3600_000L);
		for (Req req : requests) {
			CertificateID id = req.getCertID();
			Ca issuer = issuerOf(id, digests);
			CertificateStatus status;
			if (issuer == null || !issuer.issued.contains(id.getSerialNumber())) {
				status = new UnknownStatus();
			} else if (issuer.revoked.containsKey(id.getSerialNumber())) {
				// The revocation is always reported as keyCompromise, dated one hour after the
				// certificate's notBefore as set in loadOrCreatePki, rather than with a reason and
				// time recorded when a real CA revokes a certificate.
				status = new RevokedStatus(issuer.revoked.get(id.getSerialNumber()), CRLReason.keyCompromise);
			} else {
				status = CertificateStatus.GOOD;
			}
			builder.addResponse(id, status, now, next, null);
		}
		Extension nonce = ocspReq.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
		if (nonce != null) {
			builder.setResponseExtensions(new Extensions(nonce));
		}
		BasicOCSPResp basic = builder.build(contentSigner(responder.key),
				new X509CertificateHolder[] { new JcaX509CertificateHolder(responder.cert) }, now);
		OCSPResp response = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, basic);
		return response.getEncoded();
	}

	private Ca issuerOf(CertificateID id, DigestCalculatorProvider digests) throws Exception {
		for (Ca candidate : new Ca[] { ca, untrustedCa }) {
			if (id.matchesIssuer(new JcaX509CertificateHolder(candidate.cert), digests)) {
				return candidate;
			}
		}
		return null;
	}

	private byte[] crl(Ca issuer) throws Exception {
		Date now = new Date();
		X509v2CRLBuilder builder = new JcaX509v2CRLBuilder(issuer.cert, now);
		builder.setNextUpdate(new Date(now.getTime() + 24 * 3600_000L));
		for (Map.Entry<BigInteger, Date> entry : issuer.revoked.entrySet()) {
			builder.addCRLEntry(entry.getKey(), entry.getValue(), CRLReason.keyCompromise);
		}
		builder.addExtension(Extension.cRLNumber, false, new CRLNumber(BigInteger.valueOf(serials.incrementAndGet())));
		builder.addExtension(Extension.authorityKeyIdentifier, false, new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(issuer.cert));
		return builder.build(contentSigner(issuer.key)).getEncoded();
	}

	/**
	 * The NISZ service: a tsRequest whose XAdES signature holds gets the DER TimeStampResp of its data; any
	 * other gets HTTP 400 with a tsResponse carrying errorCode and errorMessage.
	 */
	private int nisz(HttpExchange exchange, byte[] request) throws Exception {
		byte[] data;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request));
			Element root = document.getDocumentElement();
			NodeList dataElements = root.getElementsByTagNameNS(NISZ_REQUEST_NS, "data");
			if (!"tsRequest".equals(root.getLocalName()) || !NISZ_REQUEST_NS.equals(root.getNamespaceURI()) || dataElements.getLength() != 1) {
				return niszError(exchange, 100, "Not a tsRequest document");
			}
			data = Base64.getMimeDecoder().decode(dataElements.item(0).getTextContent().trim());
		} catch (Exception e) {
			return niszError(exchange, 100, "Malformed request: " + e.getMessage());
		}
		SignedDocumentValidator validator = SignedDocumentValidator.fromDocument(new InMemoryDocument(request));
		validator.setCertificateVerifier(new CommonCertificateVerifier(true));
		DiagnosticData diagnosticData = validator.validateDocument().getDiagnosticData();
		List<SignatureWrapper> signatures = new ArrayList<>(diagnosticData.getSignatures());
		if (signatures.isEmpty()) {
			return niszError(exchange, 101, "The request is not signed");
		}
		for (SignatureWrapper signature : signatures) {
			if (!signature.isSignatureIntact() || !signature.isReferenceDataIntact()) {
				return niszError(exchange, 102, "The signature of the request does not hold");
			}
		}
		try {
			new TimeStampRequest(data);
		} catch (Exception e) {
			return niszError(exchange, 103, "The data is not a timestamp request");
		}
		return send(exchange, 200, "application/timestamp-reply", timestamp(data));
	}

	private static int niszError(HttpExchange exchange, int code, String message) throws IOException {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tsResponse xmlns=\"" + NISZ_RESPONSE_NS + "\"><errorCode>" + code
				+ "</errorCode><errorMessage>" + message.replace("&", "&amp;").replace("<", "&lt;") + "</errorMessage></tsResponse>\n";
		return send(exchange, 400, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
	}

	private static String updateVersion() {
		return System.getProperty("stubs.update.version", "99.0.0");
	}

	private static String updateFileName() {
		return "VELTAVO_setup_" + updateVersion();
	}

	/** The update check answer: version, fileName, url (the file URL without the OS extension), releaseDate, message. */
	private byte[] update() {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<update>\n<version>" + updateVersion() + "</version>\n<fileName>"
				+ updateFileName() + "</fileName>\n<url>https://localhost:" + httpsPort + "/download/" + updateFileName() + "</url>\n"
				+ "<releaseDate>" + Instant.now().truncatedTo(ChronoUnit.DAYS).toString().substring(0, 10) + "</releaseDate>\n"
				+ "<message>Test update " + updateVersion() + "</message>\n</update>\n";
		return xml.getBytes(StandardCharsets.UTF_8);
	}

	/** The file the update answer names, with the OS extension the program appends (none, .exe, .dmg). */
	private static byte[] download(String name) {
		for (String extension : new String[] { "", ".exe", ".dmg" }) {
			if (name.equals(updateFileName() + extension)) {
				// Every accepted name, with or without an extension, gets a single line of text
				// naming the file instead of a setup package.
				return ("VELTAVO test update package " + name + "\n").getBytes(StandardCharsets.UTF_8);
			}
		}
		return null;
	}
}
