/*
 * Builds the table rows for an ASiC container's zip entries, links each row to the signature
 * references that cover it, and flags problems on the rows. initAsicEntries turns XAdES signature
 * files and CAdES manifests under META-INF into signature entries and attaches them to rows by
 * entry name. It adds placeholder rows for referenced names that are not in the archive, then
 * starts a background task that hashes the entries and refreshes the table. The static task and
 * progressPopup fields are shared by initAsicEntries, the success handler and the cancel handler,
 * so a second call replaces the run that the cancel handler can stop. Other helpers extract one
 * entry to a temporary file and reformat certificate subject names.
 */
package hu.zensafen.keaesz.standalone.utils;

import hu.zensafen.common.javafx.popup.FXProgressPopup;
import hu.zensafen.common.javafx.popup.FXProgressTools;
import hu.zensafen.keaesz.standalone.model.ASiCEntry;
import hu.zensafen.keaesz.standalone.model.ASiCEntryProblem;
import hu.zensafen.keaesz.standalone.model.ASiCSignature;
import hu.zensafen.keaesz.standalone.model.ASiCSignatureEntry;
import hu.zensafen.keaesz.standalone.msg.Messages;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.DigestInputStream;
import java.security.Key;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.scene.control.TableView;
import javafx.stage.Window;
import javafx.util.Pair;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringUtils;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSProcessableFile;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.util.Store;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ASiCUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(ASiCUtils.class);

    /**
     * Chunk size used both when copying zip entries to temporary files and when streaming entries
     * through a digest.
     */
    private static final int BUFFER_SIZE = 8192;

    /**
     * Appended to a row's description whenever the background task decides its digest does not
     * match.
     */
    static final String DIGEST_ERROR = Messages.getValue("asicviewer.error.digest.error");

    /**
     * Added while linking signatures to rows when two references to one entry use the same digest
     * method but carry different values. The background task looks for this text in the
     * description and marks the row as a digest error without hashing it.
     */
    static final String DIFFERENT_SIGNATURE_WARNING = Messages.getValue("asicviewer.warning.different.signature");

    /**
     * Held statically so the cancel handler, which runs later on a popup event, can reach the
     * running validation task and its popup.
     */
    private static Task task;
    private static FXProgressPopup progressPopup;

    private static final boolean DIGEST_VALUE_CHECK_IN_CONTEST_GENERATION = true;

    /**
     * Fills asicEntries in three passes: it scans the archive, attaches the collected signature
     * entries to rows by exact name, and adds rows for names that were referenced but are absent.
     * The archive is read again by the background task, so asicFile must still exist after this
     * returns. Signature parsing failures, such as a missing Signature or QualifyingProperties
     * element, propagate and abort the listing part-way.
     */
    public static void initAsicEntries(File asicFile, ObservableList<ASiCEntry> asicEntries, Window owner,
            TableView table) throws Exception {
        LOGGER.debug("List ASiC file content. [" + asicFile + "]");
        List<ASiCSignatureEntry> asicSignatureEntries = new ArrayList<>();
        try (ZipFile zipFile = new ZipFile(asicFile)) {
            Enumeration entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                String name = entry.getName();
                // Only META-INF names are treated as signature material, so a file called
                // signatures.xml elsewhere in the archive becomes an ordinary row.
                if (name.startsWith("META-INF")) {
                    // Any META-INF name containing both "signatures" and ".xml" is treated as a
                    // XAdES file. The continue keeps it out of the row list.
                    if (name.contains("signatures") && name.contains(".xml")) {
                        try (InputStream estream = zipFile.getInputStream(entry)) {
                            File signatureFile = getFile(entry, estream);
                            Pair<XMLSignature, String> signatureData = getSignatureFromFile(signatureFile);
                            // A null pair means the signature value did not verify, so its
                            // references attach to nothing.
                            if (signatureData != null) {
                                asicSignatureEntries.addAll(processSignature(signatureData));
                            }
                        }
                        continue;
                    } else if (name.toLowerCase().contains("asicmanifest") && name.contains(".xml")) {
                        asicSignatureEntries.addAll(getSignatureEntriesFromCadesFile(entry, zipFile));
                        continue;
                    }
                }
                // Every other entry becomes a row, including mimetype, other META-INF files and
                // directories.
                ASiCEntry asicEntry = new ASiCEntry();
                asicEntry.setSize(entry.getSize());
                asicEntry.setName(entry.getName());
                asicEntry.setDate(new Date(entry.getTime()));
                if (entry.isDirectory()) {
                    asicEntry.setDirectory(true);
                }
                asicEntries.add(asicEntry);
            }
        }
        // Collects the signature entries that found a matching row, so the later pass can tell
        // which references point at missing files.
        List<ASiCSignatureEntry> validReferenceAsicSignatureEntries = new ArrayList<>();

        for (ASiCEntry asicEntry : asicEntries) {
            boolean hasSignature = false;
            List<ASiCSignatureEntry> signaturesOfAsicEntry = asicEntry.getAsicSignatureEntries();
            for (ASiCSignatureEntry asicSignatureEntry : asicSignatureEntries) {
                // Matching is by exact string equality between the zip entry name and the
                // reference name, so a reference needs the same path and case as the entry.
                if (asicEntry.getName() != null && asicEntry.getName().equals(asicSignatureEntry.getName())) {
                    // Compares the new reference with references already attached to this row.
                    // Only pairs with the same digest method are compared, e.g. two SHA-256
                    // references to one document with different Base64 values. The break stops at
                    // the first conflict, so the warning is added once per incoming reference.
                    for (ASiCSignatureEntry signatureOfAsicEntry : signaturesOfAsicEntry) {
                        if (signatureOfAsicEntry != null && signatureOfAsicEntry.getDigestMethod() != null &&
                                signatureOfAsicEntry.getDigestMethod().equals(asicSignatureEntry.getDigestMethod())) {
                            // A conflict is also counted when the earlier reference had no value
                            // but the new one has one.
                            if ((signatureOfAsicEntry.getDigestValue() != null &&
                                    !signatureOfAsicEntry.getDigestValue().equals(asicSignatureEntry.getDigestValue()))
                                    || (signatureOfAsicEntry.getDigestValue() == null &&
                                    asicSignatureEntry.getDigestValue() != null)) {
                                asicEntry.addDescription(DIFFERENT_SIGNATURE_WARNING);
                                break;
                            }
                        }
                    }
                    // The reference is attached even when it conflicts, so the row keeps every
                    // signature that named it.
                    signaturesOfAsicEntry.add(asicSignatureEntry);
                    validReferenceAsicSignatureEntries.add(asicSignatureEntry);
                    // Expiry is judged against the current time: notAfter equal to or before now
                    // counts as expired. The problem flag is overwritten, so the last check wins
                    // over earlier flags on the same row.
                    if (asicSignatureEntry.getAsicSignature().getCertificate().getNotAfter().compareTo(new Date()) <= 0) {
                        String certId = getCertId(asicSignatureEntry.getAsicSignature().getCertificate().getSubjectDN().getName());
                        asicEntry.addDescription("Lejárt tanúsítvány [" + certId + "]");
                        asicEntry.setAsicEntryProblem(ASiCEntryProblem.CERT_EXPIRED);
                    }
                    hasSignature = true;
                }
            }
            // A row with no matching reference is flagged only if it is a file. Directories get a
            // neutral description instead.
            if (!hasSignature) {
                if (asicEntry.isDirectory()) {
                    asicEntry.addDescription(Messages.getValue("asicviewer.desc.directory"));
                } else {
                    asicEntry.addDescription(Messages.getValue("asicviewer.error.nosignature"));
                    asicEntry.setAsicEntryProblem(ASiCEntryProblem.NO_SIGNATURE);
                }
            }
        }
        // Names already given a placeholder row in this pass, so repeated references to one
        // missing file share a single row.
        Set<String> asicEntryNameSet = new HashSet<>();
        // The placeholder pass runs only when some signature entry found no row.
        if (validReferenceAsicSignatureEntries.size() != asicSignatureEntries.size()) {
            for (ASiCSignatureEntry entry : asicSignatureEntries) {
                if (!validReferenceAsicSignatureEntries.contains(entry)) {
                    String entryName = entry.getName();
                    // References starting with "#" are skipped, because in XML Signature such URIs
                    // point inside the signature document rather than to an archive entry.
                    if (entryName != null && entryName.startsWith("#")) {
                        continue;
                    }
                    if (!asicEntryNameSet.contains(entryName)) {
                        ASiCEntry asicEntry = new ASiCEntry();
                        asicEntry.setName(entryName);
                        asicEntry.setAsicEntryProblem(ASiCEntryProblem.MISSING_ENTRY);
                        // A size of -1 marks the placeholder as having no archive content.
                        asicEntry.setSize(-1L);
                        asicEntry.getAsicSignatureEntries().add(entry);
                        asicEntry.addDescription(Messages.getValue("asicviewer.error.nofile.desc"));
                        asicEntries.add(asicEntry);
                        asicEntryNameSet.add(entryName);
                    } else {
                        // A later reference to the same missing name is attached to the
                        // placeholder created earlier. That placeholder is already in asicEntries,
                        // so this scan finds it.
                        for (ASiCEntry asicEntry : asicEntries) {
                            if (asicEntry.getName() != null && asicEntry.getName().equals(entryName)) {
                                asicEntry.getAsicSignatureEntries().add(entry);
                                break;
                            }
                        }
                    }
                }
            }
        }
        // The popup is shown before the task is created. The cancel handler reads task when the
        // user cancels, not now.
        progressPopup = FXProgressTools.showIndicator(owner, Messages.getValue("msg.file.processing.inprogres"),
                getCancelHandler());
        task = getValidateDigesetValueTask(asicFile, asicEntries);
        // Task event handlers run on the JavaFX application thread, so refreshing the table and
        // hiding the popup here happen on the UI thread after all digests have been checked.
        task.addEventHandler(WorkerStateEvent.WORKER_STATE_SUCCEEDED, new EventHandler<WorkerStateEvent>() {
            @Override
            public void handle(WorkerStateEvent t) {
                table.refresh();
                progressPopup.hide();
            }
        });
        Thread th = new Thread(task);
        th.start();
    }

    /**
     * Builds a short label for a certificate from its reformatted subject rows: the CN value, then
     * " - " and the SERIALNUMBER value when present. For example "CN=Test, SERIALNUMBER=42" gives
     * "Test - 42" if the property provider leaves those keys unchanged. Without a CN row the
     * result starts with " - ". Without either row it is empty.
     */
    private static String getCertId(String certName) {
        String id = "";
        String[] rows = getSplittedCertificateName(certName).split("\n");
        for (String row : rows) {
            if (row.startsWith("CN=")) {
                // replace removes every "CN=" occurrence in the row, not only the leading one.
                id = row.replace("CN=", "");
                break;
            }
        }
        for (String row : rows) {
            if (row.startsWith("SERIALNUMBER=")) {
                id += " - " + row.replace("SERIALNUMBER=", "");
                break;
            }
        }
        return id;
    }

    /**
     * Splits a distinguished name on commas and puts each component on its own line, trimmed. Keys
     * are replaced by the display name from ASiCPropertyProvider when it knows them. A component
     * is renamed only if it contains exactly one "=". Components such as "X=a=b" are kept as
     * written. A null name gives an empty string.
     */
    public static String getSplittedCertificateName(String certName) {
        StringBuilder splittedCertNameSB = new StringBuilder();
        if (certName != null) {
            String[] rows = certName.split(",");
            for (String row : rows) {
                if (row != null) {
                    // Adds a newline before every component except the first.
                    if (!splittedCertNameSB.toString().isEmpty()) {
                        splittedCertNameSB.append("\n");
                    }
                    String[] splittedRow = row.split("=");
                    if (splittedRow.length == 2) {
                        String propertyValue = ASiCPropertyProvider.getValue(splittedRow[0].trim());
                        if (propertyValue != null) {
                            row = propertyValue + "=" + splittedRow[1];
                        }
                    }
                    splittedCertNameSB.append(row.trim());
                }
            }
        }
        return splittedCertNameSB.toString();
    }

    /**
     * Reads a CAdES ASiCManifest and returns one signature entry for each pairing of a verified
     * signer with a DataObjectReference. The manifest is copied to a temporary file first, because
     * the detached CMS signature is checked against that file's bytes.
     */
    private static List<ASiCSignatureEntry> getSignatureEntriesFromCadesFile(ZipEntry entry, ZipFile zipFile)
            throws Exception {
        List<ASiCSignatureEntry> asicSignatureEntries = new ArrayList<>();
        File manifestFile = null;
        try (InputStream estream = zipFile.getInputStream(entry)) {
            manifestFile = getFile(entry, estream);

        }

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        // External general and parameter entities and external DTD loading are switched off for
        // this parser.
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder builder = dbf.newDocumentBuilder();
        Document doc = null;
        try (InputStream istream = new FileInputStream(manifestFile)) {
            doc = builder.parse(istream);
        }

        // The element is looked up in any namespace. The format check below then decides whether
        // the namespace is acceptable.
        NodeList nl = doc.getElementsByTagNameNS("*", "ASiCManifest");
        if (nl.getLength() == 0) {
            throw new Exception("Cannot find ASiCManifest element");
        }
        String xmlnsNameValue = nl.item(0).getNamespaceURI();
        String xmlnsNs2NodeValue = nl.item(0).lookupNamespaceURI("ns2");
        // The exception is thrown only when neither condition holds: an ns2 prefix bound to the
        // XML-DSig namespace is enough, and so is the element itself being in the ETSI ASiC
        // namespace.
        if (!"http://www.w3.org/2000/09/xmldsig#".equals(xmlnsNs2NodeValue) &&
                !"http://uri.etsi.org/02918/v1.2.1#".equals(xmlnsNameValue)) {
            throw new Exception("Wrong manifest file format");
        }

        List<ASiCSignature> asicSignatureList = new ArrayList<>();

        for (int i = 0; i < nl.getLength(); i++) {
            NodeList nodeList = nl.item(i).getChildNodes();
            for (int firstLevel = 0; firstLevel < nodeList.getLength(); firstLevel++) {
                // A SigReference names the CMS signature file inside the archive. The file is
                // extracted and checked against the manifest, and each signer certificate that
                // verifies becomes an ASiCSignature.
                if ("SigReference".equals(nodeList.item(firstLevel).getLocalName())) {
                    String sigURI = nodeList.item(firstLevel).getAttributes().getNamedItem("URI").getNodeValue();
                    ZipEntry sigEntry = zipFile.getEntry(sigURI);
                    File file = getFile(sigEntry, zipFile.getInputStream(sigEntry));
                    List<Pair<X509Certificate, String>> certificates = getCertificates(file.getAbsolutePath(), manifestFile);
                    if (!certificates.isEmpty()) {
                        for (Pair<X509Certificate, String> certificatePair : certificates) {
                            X509Certificate certificate = certificatePair.getKey();
                            ASiCSignature asicSignature = new ASiCSignature();
                            asicSignature.setCertificate(certificate);
                            asicSignature.setCertValidity(validateCertificate(certificate));
                            asicSignature.setSignatureValue(certificate.getSignature());
                            String signingTime = certificatePair.getValue();
                            if (signingTime != null) {
                                ZonedDateTime zonedDateTime = ZonedDateTime
                                        .parse(signingTime, DateTimeFormatter.ofPattern("yyMMddHHmmssX"));
                                asicSignature.setSigningTime(
                                        LocalDateTime.ofInstant(zonedDateTime.toInstant(), ZoneId.systemDefault()));
                            }
                            asicSignatureList.add(asicSignature);
                        }
                    }
                } else if ("DataObjectReference".equals(nodeList.item(firstLevel).getLocalName())) {
                    for (ASiCSignature asicSignature : asicSignatureList) {
                        ASiCSignatureEntry asicSignatureEntry = new ASiCSignatureEntry();
                        asicSignatureEntry.setAsicSignature(asicSignature);
                        NodeList objectReferenceList = nodeList.item(firstLevel).getChildNodes();
                        String fileURI = nodeList.item(firstLevel).getAttributes().getNamedItem("URI").getNodeValue();
                        asicSignatureEntry.setName(fileURI);
                        for (int objectReferenceCounter = 0;
                                objectReferenceCounter < objectReferenceList
                                        .getLength(); objectReferenceCounter++) {
                            Node objectReference = objectReferenceList.item(objectReferenceCounter);
                            if ("DigestMethod".equals(objectReference.getLocalName())) {
                                // The XML digest algorithm URI is turned into a JCA name so that
                                // MessageDigest.getInstance can use it later.
                                asicSignatureEntry.setDigestMethod(getDigestMethodString(objectReference
                                        .getAttributes().getNamedItem("Algorithm").getNodeValue()));
                            }
                            if ("DigestValue".equals(objectReference.getLocalName())) {
                                // The digest text is kept exactly as written in the manifest,
                                // normally Base64. It is later compared, ignoring case, with the
                                // Base64 of the computed digest.
                                asicSignatureEntry.setDigestValue(objectReference.getTextContent());
                            }
                        }
                        asicSignatureEntries.add(asicSignatureEntry);
                    }
                }
            }
        }
        return asicSignatureEntries;
    }

    /**
     * Copies the entry whose name exactly equals the row's name into a temporary file named after
     * the entry's last path segment. It returns null when no entry matches, for example for a
     * missing-entry placeholder.
     */
    public static File extract(File asicFile, ASiCEntry asicEntry) throws Exception {
        LOGGER.debug("Extract ASiC file entry. [" + asicFile + "] [" + asicEntry.getName() + "]");
        File response = null;
        try (ZipFile zipFile = new ZipFile(asicFile)) {
            Enumeration entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                String name = entry.getName();
                if (name.equals(asicEntry.getName())) {
                    try (InputStream estream = zipFile.getInputStream(entry)) {
                        response = getFile(entry, estream);
                    }
                    LOGGER.debug(
                            "Extracted ASiC entry [" + entry.getName() + "] [" + response.getAbsolutePath() + "]");
                    break;
                }
            }
        }
        return response;
    }

    /**
     * Hashes the stream with the digest method of the first signature entry attached to the row
     * and compares it with that entry's expected value. It returns false only when a digest was
     * computed and differs. No attached entries, a missing method or value, or a method
     * MessageDigest cannot create all give true.
     */
    private static Boolean isValidDigesetValue(InputStream is, ASiCEntry asicEntry) throws IOException {
        MessageDigest messageDigest = null;
        if (asicEntry != null && !asicEntry.getAsicSignatureEntries().isEmpty()) {
            ASiCSignatureEntry asicSignatureEntry = asicEntry.getAsicSignatureEntries().get(0);
            if (asicSignatureEntry != null && asicSignatureEntry.getDigestMethod() != null &&
                    asicSignatureEntry.getDigestValue() != null) {
                try {
                    messageDigest = MessageDigest.getInstance(asicSignatureEntry.getDigestMethod());
                } catch (Exception e) {
                    LOGGER.debug("Invalid digest method [" + asicSignatureEntry.getDigestMethod() + "]", e);
                }
            }
            if (messageDigest != null) {
                try (DigestInputStream digestInputStream = new DigestInputStream(is, messageDigest)) {
                    byte[] buf = new byte[BUFFER_SIZE];
                    // Reading to the end is what feeds the bytes into the digest. The loop body is
                    // empty on purpose.
                    while (digestInputStream.read(buf, 0, buf.length) >= 0) {
                    }
                }
                String calculatedDigestValue = Base64.getEncoder().encodeToString(messageDigest.digest());

                if (asicSignatureEntry != null && !asicSignatureEntry.getDigestValue()
                        .equalsIgnoreCase(calculatedDigestValue)) {
                    LOGGER.debug("Digest value failure [" + asicSignatureEntry.getDigestValue() + "] [" +
                            calculatedDigestValue + "]");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Background job: walks the archive again and, for each content entry, finds the first row
     * with the same name and sets DIGEST_ERROR on it when digests disagree. It always returns
     * true. Problems are recorded on the rows, not in the result.
     */
    private static Task<Boolean> getValidateDigesetValueTask(File asicFile, ObservableList<ASiCEntry> asicEntries) {
        return new Task<Boolean>() {
            @Override
            protected Boolean call() throws Exception {
                try (ZipFile zipFile = new ZipFile(asicFile)) {
                    Enumeration entries = zipFile.entries();
                    while (entries.hasMoreElements()) {
                        ZipEntry entry = (ZipEntry) entries.nextElement();
                        String name = entry.getName();
                        // mimetype and everything under META-INF are skipped, because they are not
                        // covered by the data references.
                        if (!"mimetype".equals(name) && !name.startsWith("META-INF")) {
                            for (ASiCEntry asicEntry : asicEntries) {
                                if (asicEntry.getName() != null && asicEntry.getName().equals(entry.getName())) {
                                    String description = asicEntry.getDescription();
                                    // Rows already holding the conflicting-digests warning are
                                    // marked as digest errors straight away. The break skips
                                    // hashing them.
                                    if (!StringUtils.isEmpty(description) &&
                                            description.contains(DIFFERENT_SIGNATURE_WARNING)) {
                                        asicEntry.addDescription(DIGEST_ERROR);
                                        asicEntry.setAsicEntryProblem(ASiCEntryProblem.DIGEST_ERROR);
                                        break;
                                    }
                                    if (!isValidDigesetValue(zipFile.getInputStream(entry), asicEntry)) {
                                        asicEntry.addDescription(DIGEST_ERROR);
                                        asicEntry.setAsicEntryProblem(ASiCEntryProblem.DIGEST_ERROR);
                                    }
                                    // Only the first row with this name is checked.
                                    break;
                                }
                            }
                        }
                    }
                }
                return true;
            }
        };
    }

    /**
     * Writes the stream to the system temporary directory under the entry's last name segment. A
     * throwaway temp file is created and deleted only to find that directory. Both slash styles
     * are normalised first, so "META-INF/signatures0.xml" becomes a file named signatures0.xml
     * there. Two entries with the same last segment go to the same path, and the later copy
     * overwrites the earlier. The file is scheduled for deletion when the JVM exits.
     */
    private static File getFile(ZipEntry entry, InputStream is) throws IOException, DigestValueNotMatchException {
        File tempFile = File.createTempFile("temp_", "temp");
        tempFile.delete();
        String name = entry.getName();
        name = name.replace("/", File.separator);
        name = name.replace("\\", File.separator);
        if (name.lastIndexOf(File.separator) > 0) {
            // The substring keeps the leading separator. Joined with another separator it still
            // resolves to the same file in the temp directory.
            name = name.substring(name.lastIndexOf(File.separator));
        }
        tempFile = new File(tempFile.getParentFile() + File.separator + name);
        try (FileOutputStream fos = new FileOutputStream(tempFile)) {
            byte[] buf = new byte[BUFFER_SIZE];
            int length;
            while ((length = is.read(buf, 0, buf.length)) >= 0) {
                fos.write(buf, 0, length);
            }
        }
        tempFile.deleteOnExit();
        return tempFile;
    }

    /**
     * Formats each byte as two lowercase hex digits. Formatter treats bytes as unsigned for %x, so
     * {0x0f, (byte) 0xa0} gives "0fa0".
     */
    private static String byteArray2Hex(final byte[] hash) {
        Formatter formatter = new Formatter();
        for (byte b : hash) {
            formatter.format("%02x", b);
        }
        return formatter.toString();
    }

    /**
     * Parses a XAdES signature file and returns the first XML-DSig Signature element,
     * unmarshalled, together with its XAdES SigningTime text. Only the signature value over
     * SignedInfo is checked here. Reference digests are checked later by the background task
     * against the archive bytes. A file without a Signature or QualifyingProperties element
     * throws, which aborts the whole listing.
     */
    private static Pair<XMLSignature, String> getSignatureFromFile(File signatureFile) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder builder = dbf.newDocumentBuilder();
        Document doc = builder.parse(new FileInputStream(signatureFile));
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
        NodeList nl = doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
        if (nl.getLength() == 0) {
            throw new Exception("Cannot find Signature element");
        }

        NodeList nodeListQualifyingProperties = doc
                .getElementsByTagNameNS("http://uri.etsi.org/01903/v1.3.2#", "QualifyingProperties");
        if (nodeListQualifyingProperties.getLength() == 0) {
            throw new Exception("Cannot find QualifyingProperties element");
        }

        String signingTime = null;

        // Searches every QualifyingProperties element for SignedProperties, then
        // SignedSignatureProperties, then SigningTime. If several are found, the last one wins.
        for (int i = 0; i < nodeListQualifyingProperties.getLength(); i++) {
            NodeList nodeList = nodeListQualifyingProperties.item(i).getChildNodes();
            for (int qualifyingChild = 0; qualifyingChild < nodeList.getLength(); qualifyingChild++) {
                if ("SignedProperties".equals(nodeList.item(qualifyingChild).getLocalName())) {
                    NodeList signedPropertiesChildren = nodeList.item(qualifyingChild).getChildNodes();
                    for (int signedChild = 0; signedChild < signedPropertiesChildren.getLength(); signedChild++) {
                        if ("SignedSignatureProperties".equals(signedPropertiesChildren.item(signedChild).getLocalName())) {
                            NodeList signedSignaturePropertiesNodeList = signedPropertiesChildren.item(signedChild).getChildNodes();
                            for (int signingIndex = 0; signingIndex < signedSignaturePropertiesNodeList
                                    .getLength(); signingIndex++) {
                                if ("SigningTime".equals(signedSignaturePropertiesNodeList.item(signingIndex)
                                        .getLocalName())) {
                                    signingTime = signedSignaturePropertiesNodeList.item(signingIndex).getTextContent();
                                }
                            }
                        } else if ("SignedDataObjectProperties".equals(signedPropertiesChildren.item(signedChild).getLocalName())) {
                        }
                    }
                }
            }
        }
        LOGGER.debug("Signing time: " + signingTime);
        // The key selector takes the verification key from the signature's own KeyInfo
        // certificate.
        DOMValidateContext valContext = new DOMValidateContext(new X509KeySelector(), nl.item(0));
        XMLSignature signature = fac.unmarshalXMLSignature(valContext);
        // A signature whose value does not verify over its SignedInfo signs none of its references.
        if (!signature.getSignatureValue().validate(valContext)) {
            return null;
        }
        return new Pair(signature, signingTime);
    }

    /**
     * Turns each Reference in the signature's SignedInfo into one signature entry. All entries
     * share a single ASiCSignature built from the signature's certificate and signing time.
     */
    private static List<ASiCSignatureEntry> processSignature(Pair<XMLSignature, String> signatureData) {
        LOGGER.info("processSignature");
        XMLSignature xmlSignature = signatureData.getKey();
        List<ASiCSignatureEntry> asicSignatureEntrys = new ArrayList<>();
        ASiCSignature asicSignature = initASiCSignature(signatureData);

        SignedInfo signedInfo = xmlSignature.getSignedInfo();
        List<Reference> references = signedInfo.getReferences();
        for (Reference reference : references) {
            ASiCSignatureEntry asicSignatureEntry = new ASiCSignatureEntry();
            if (reference.getDigestValue() != null) {
                // The raw digest bytes are re-encoded as Base64, the same form isValidDigesetValue
                // produces from the computed digest.
                asicSignatureEntry.setDigestValue(Base64.getEncoder().encodeToString(reference.getDigestValue()));
            }
            if (reference.getDigestMethod() != null) {
                asicSignatureEntry.setDigestMethod(getDigestMethodString(reference.getDigestMethod().getAlgorithm()));
            }
            String name = null;
            try {
                // The URI is URL-decoded so it can match the zip entry name. For example
                // "my%20file.pdf" becomes "my file.pdf", and "+" also becomes a space.
                name = URLDecoder.decode(reference.getURI(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                LOGGER.error("Unsupported encoding.", e);
            }
            asicSignatureEntry.setName(name);
            asicSignatureEntry.setId(reference.getId());
            asicSignatureEntry.setAsicSignature(asicSignature);
            asicSignatureEntrys.add(asicSignatureEntry);
        }
        return asicSignatureEntrys;
    }

    /**
     * Copies the signature value and the KeyInfo certificate into a new ASiCSignature and records
     * the certificate's current validity message. The XAdES signing time is parsed as an ISO
     * instant and stored as a local date-time in the system zone.
     */
    private static ASiCSignature initASiCSignature(Pair<XMLSignature, String> signatureData) {
        XMLSignature xmlSignature = signatureData.getKey();
        ASiCSignature asicSignature = new ASiCSignature();
        asicSignature.setSignatureValue(xmlSignature.getSignatureValue().getValue());
        asicSignature.setCertificate(getCertificate(xmlSignature));
        asicSignature.setCertValidity(validateCertificate(asicSignature.getCertificate()));
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ISO_INSTANT.withZone(ZoneId.systemDefault());
        if (signatureData.getValue() != null) {
            ZonedDateTime zonedDateTime = ZonedDateTime.parse(signatureData.getValue(), dateTimeFormatter);
            asicSignature.setSigningTime(LocalDateTime.ofInstant(zonedDateTime.toInstant(), ZoneId.systemDefault()));
        }
        return asicSignature;
    }

    /**
     * Maps the XML-DSig and XML-Enc digest URIs for SHA-1, SHA-256, SHA-512 and RIPEMD-160 to JCA
     * algorithm names. Any other URI is returned unchanged.
     */
    private static String getDigestMethodString(String digestMethodAlgorithm) {
        String returnValue;
        switch (digestMethodAlgorithm) {
            case "http://www.w3.org/2000/09/xmldsig#sha1":
                returnValue = "SHA1";
                break;
            case "http://www.w3.org/2001/04/xmlenc#sha256":
                returnValue = "SHA-256";
                break;
            case "http://www.w3.org/2001/04/xmlenc#sha512":
                returnValue = "SHA-512";
                break;
            case "http://www.w3.org/2001/04/xmlenc#ripemd160":
                returnValue = "RIPEMD160";
                break;
            default:
                returnValue = digestMethodAlgorithm;
                break;
        }
        return returnValue;
    }

    /**
     * Returns null when the certificate is valid at this moment, and a fixed message when it has
     * expired or is not yet valid. Any other failure, including a null certificate, is logged and
     * also gives null.
     */
    private static String validateCertificate(X509Certificate certificate) {
        String response = null;
        try {
            certificate.checkValidity();
        } catch (CertificateExpiredException expiredEx) {
            response = "Lejárt tanúsítvány.";
        } catch (CertificateNotYetValidException notYetValidEx) {
            response = "Tanúsítvány még nem érvényes.";
        } catch (Exception e) {
            LOGGER.error("ERROR", e);
        }
        return response;
    }

    /**
     * Returns the last X509Certificate found across all X509Data elements in the signature's
     * KeyInfo. It returns null when there is none. CRL entries are read but not returned.
     */
    public static X509Certificate getCertificate(XMLSignature signature) {
        X509Certificate response = null;
        KeyInfo keyInfo = signature.getKeyInfo();
        Iterator iter = keyInfo.getContent().iterator();
        while (iter.hasNext()) {
            XMLStructure kiType = (XMLStructure) iter.next();
            if (kiType instanceof X509Data) {
                X509Data xd = (X509Data) kiType;
                Object[] entries = xd.getContent().toArray();
                X509CRL crl = null;
                for (int i = 0; i < entries.length; i++) {
                    if (entries[i] instanceof X509CRL) {
                        crl = (X509CRL) entries[i];
                    }
                    if (entries[i] instanceof X509Certificate) {
                        LOGGER.info("X509Certificate");
                        response = (X509Certificate) entries[i];
                    }
                }
            }
        }
        return response;
    }

    /**
     * Reads a detached CMS signature over the manifest and returns each signer certificate that
     * verifies, paired with the signer's signing-time attribute as a string. The file counts as
     * armored only when an END PKCS7 line is found. The body lines after the first line are then
     * Base64-decoded. Otherwise the whole file is read as binary.
     */
    private static List<Pair<X509Certificate, String>> getCertificates(String p7sFileName, File manifestFile) throws Exception {
        List<Pair<X509Certificate, String>> certList = new ArrayList<>();
        byte[] data;
        boolean isDecoded = true;
        StringBuilder stringBuilder = new StringBuilder();
        try (BufferedReader bufferReader = new BufferedReader(new FileReader(p7sFileName));) {
            bufferReader.readLine();
            // ready() ends the loop once no more characters are buffered or available without
            // blocking.
            while (bufferReader.ready()) {
                String line = bufferReader.readLine();
                if (line != null) {
                    if (line.startsWith("-----END PKCS7-----")) {
                        isDecoded = false;
                        break;
                    }
                    stringBuilder.append(line);
                }
            }
        }
        if (isDecoded) {
            data = Files.readAllBytes(Paths.get(p7sFileName));
        } else {
            data = Base64.getDecoder().decode(stringBuilder.toString().getBytes());
        }
        JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
        CMSSignedData signedData = new CMSSignedData(new CMSProcessableFile(manifestFile), data);
        Store certs = signedData.getCertificates();
        SignerInformationStore signers = signedData.getSignerInfos();
        Iterator<SignerInformation> signersIterator = signers.getSigners().iterator();
        while (signersIterator.hasNext()) {
            SignerInformation signer = signersIterator.next();
            // A signer can match more than one certificate in the store. Each match is verified
            // and reported separately.
            Collection certCollection = certs.getMatches(signer.getSID());
            Iterator certIterator = certCollection.iterator();
            while (certIterator.hasNext()) {
                X509CertificateHolder certHolder = (X509CertificateHolder) certIterator.next();
                X509Certificate cert = converter.getCertificate(certHolder);
                // A signer whose signature does not verify over the manifest signs none of its entries.
                try {
                    if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert))) {
                        continue;
                    }
                } catch (CMSSignerDigestMismatchException e) {
                    continue;
                }
                // Only the first value of the signing-time attribute is kept, as its ASN.1 string
                // form. Signers without the attribute get a null time.
                Attribute signingTimeAtribute = signer.getSignedAttributes().get(CMSAttributes.signingTime);
                String signingTimeString = null;
                if (signingTimeAtribute != null) {
                    signingTimeString = signingTimeAtribute.getAttrValues().getObjects().nextElement().toString();
                }
                certList.add(new Pair(cert, signingTimeString));
            }
        }
        return certList;
    }

    /**
     * Cancels the validation task only while it is running, but hides the popup in every case.
     * Both static fields are read when the event fires.
     */
    private static EventHandler getCancelHandler() {
        return event -> {
            if (task != null && task.isRunning()) {
                task.cancel();
            }
            progressPopup.hide();
        };
    }

    /**
     * Supplies the XML-DSig validator with the public key of the first certificate in KeyInfo
     * whose key algorithm fits the signature method. When none fits, the KeySelectorException
     * makes signature validation fail with an exception rather than return false.
     */
    private static class X509KeySelector extends KeySelector {

        private static Logger LOGGER = LoggerFactory.getLogger(X509KeySelector.class);

        public KeySelectorResult select(KeyInfo keyInfo,
                Purpose purpose,
                AlgorithmMethod method,
                XMLCryptoContext context)
                throws KeySelectorException {
            LOGGER.info("select - keyInfo: " + keyInfo + " purpose: " + purpose + " method: " + method + " context: " + context);
            Iterator ki = keyInfo.getContent().iterator();
            while (ki.hasNext()) {
                XMLStructure info = (XMLStructure) ki.next();
                if (!(info instanceof X509Data)) {
                    continue;
                }
                X509Data x509Data = (X509Data) info;
                Iterator xi = x509Data.getContent().iterator();
                while (xi.hasNext()) {
                    Object o = xi.next();
                    if (!(o instanceof X509Certificate)) {
                        continue;
                    }
                    final PublicKey key = ((X509Certificate) o).getPublicKey();
                    // Ensure the algorithm matches
                    if (algEquals(method.getAlgorithm(), key.getAlgorithm())) {
                        return new KeySelectorResult() {
                            public Key getKey() {
                                return key;
                            }
                        };
                    }
                }
            }
            throw new KeySelectorException("No key found!");
        }

        /**
         * The match is loose apart from DSA. DSA needs the exact DSA-SHA1 method URI. RSA matches
         * any URI containing "rsa", such as one ending in rsa-sha256. EC matches any URI
         * containing "ecdsa". Every other key algorithm is rejected.
         */
        static boolean algEquals(String algURI, String algName) {
            LOGGER.info("algEquals - algURI: " + algURI + " algName: " + algName);
            if (algName.equalsIgnoreCase("DSA") &&
                    algURI.equalsIgnoreCase(SignatureMethod.DSA_SHA1)) {
                return true;
            } else if (algName.equalsIgnoreCase("RSA") &&
                    algURI.toLowerCase().contains("rsa")) {
                return true;
            } else if (algName.equalsIgnoreCase("EC") &&
                    algURI.toLowerCase().contains("ecdsa")) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Resolves namespace prefixes from a copy of the given map. An unmapped prefix gives null, and
     * reverse lookups from URI to prefix throw UnsupportedOperationException.
     */
    private static class SimpleNamespaceContext implements NamespaceContext {
        private final Map<String, String> PREF_MAP;

        public SimpleNamespaceContext(final Map<String, String> prefMap) {
            PREF_MAP = new HashMap<String, String>();
            PREF_MAP.putAll(prefMap);
        }

        public String getNamespaceURI(String prefix) {
            return PREF_MAP.get(prefix);
        }

        public String getPrefix(String uri) {
            throw new UnsupportedOperationException();
        }

        public Iterator getPrefixes(String uri) {
            throw new UnsupportedOperationException();
        }
    }
}
