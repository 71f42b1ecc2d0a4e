package hu.zensafen.keaesz.avdh;

import hu.zensafen.keaesz.avdh.model.ASiCFile;
import hu.quatarex.anykattachment._1.Document;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AVDHServiceImpl implements AVDHService {

    private static final Logger LOGGER = LoggerFactory.getLogger(AVDHServiceImpl.class);

    @Override
    public boolean isHashEquals(InputStream originalFileIS, InputStream originalXMLIS) throws Exception {
        Document originalXML = (Document) unmarshal(Document.class, originalXMLIS);

        // The enum constant's name becomes a JCA algorithm name by swapping underscores for
        // hyphens. For example, SHA_256 becomes SHA-256. An unknown name makes getInstance throw.
        String digestAlgorithm = originalXML.getHashAlgorithm().name().replaceAll("_", "-");
        LOGGER.debug("digestAlgorithm: {}", digestAlgorithm);

        MessageDigest md = MessageDigest.getInstance(digestAlgorithm);
        // The whole original file is buffered in memory before it is hashed.
        md.update(IOUtils.toByteArray(originalFileIS));
        byte[] digest = md.digest();
        String messageDigestString = byteArrayToHex(digest);

        LOGGER.info("Message digest : [" + messageDigestString + "]");
        LOGGER.info("SignedXML hash : [" + originalXML.getHash() + "]");

        // The comparison ignores case because byteArrayToHex emits lowercase hex and the stored
        // hash may use either case.
        return messageDigestString.toLowerCase().equals(originalXML.getHash().toLowerCase());
    }

    @Override
    public boolean isOriginalFileNameMatch(InputStream originalXMLIS, String originalFileName) throws Exception {
        Document originalXML = (Document) unmarshal(Document.class, originalXMLIS);
        LOGGER.info("Original file name: [" + originalXML.getFileName() + "] [" + originalFileName + "]");

        // A null expected name counts as a match. Otherwise the names must be equal, ignoring
        // case.
        if (originalFileName != null && !originalFileName.toLowerCase().equals(originalXML.getFileName().toLowerCase())) {
            LOGGER.info("File names differ : [" + originalXML.getFileName() + "] [" + originalFileName + "]");
            return false;
        }
        return true;
    }

    /**
     * The stream is always closed, even when parsing fails, so callers cannot reuse it.
     */
    private Object unmarshal(Class clazz, InputStream inputStream)
            throws JAXBException, UnsupportedEncodingException, ParserConfigurationException, SAXException {
        JAXBContext jaxbContext = JAXBContext.newInstance(clazz);
        Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
        Object object = null;
        try {
            // parse without resolving external entities or DTDs
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            // Namespace awareness is required, or JAXB cannot bind namespaced elements to the
            // generated classes.
            parserFactory.setNamespaceAware(true);
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            SAXSource source = new SAXSource(parserFactory.newSAXParser().getXMLReader(), new InputSource(inputStream));
            object = unmarshaller.unmarshal(source);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    LOGGER.error("Cannot close stream.", e);
                }
            }
        }
        return object;
    }

    private String marshal(Class clazz, Object object) throws JAXBException, UnsupportedEncodingException {
        JAXBContext jaxbContext = JAXBContext.newInstance(clazz);
        Marshaller marshaller = jaxbContext.createMarshaller();
        String response = null;
        StringWriter xmlOutputWriter = new StringWriter();

        try {
            marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            marshaller.marshal(object, xmlOutputWriter);
            response = xmlOutputWriter.toString();
        } finally {
            if (xmlOutputWriter != null) {
                try {
                    xmlOutputWriter.close();
                } catch (Exception e) {
                    LOGGER.error("Cannot close stream.", e);
                }
            }
        }

        return response;
    }

    private String byteArrayToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte value : bytes)
            sb.append(String.format("%02x", value & 0xff));
        return sb.toString();
    }

    @Override
    public byte[] getMeghatalmazoPDF(InputStream asicIS) throws Exception {
        // Read the entries in order and return the first one named exactly meghatalmazo.pdf at the
        // archive root. The result is null if there is none. asicIS is closed in every case.
        try (ZipInputStream zipInputStream = new ZipInputStream(asicIS)) {
            ZipEntry entry = null;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                if ("meghatalmazo.pdf".equals(entry.getName())) {
                    try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
                        byte[] data = new byte[16384];
                        int readed;
                        // Reading until -1 stops at the end of the current entry only, not at the
                        // end of the archive.
                        while ((readed = zipInputStream.read(data, 0, data.length)) != -1) {
                            byteArrayOutputStream.write(data, 0, readed);
                        }
                        byteArrayOutputStream.flush();

                        return byteArrayOutputStream.toByteArray();
                    }
                }
            }
        } finally {
            if (asicIS != null) {
                try {
                    asicIS.close();
                } catch (Exception e) {
                }
            }
        }
        return null;
    }

    @Override
    public byte[] getHashXML(InputStream asicIS) throws Exception {
        // Return the first .xml entry that lies outside META-INF/, or null if there is none.
        // asicIS is closed in every case.
        try (ZipInputStream zipInputStream = new ZipInputStream(asicIS)) {
            ZipEntry entry = null;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                // the container's own manifest and signatures lie under META-INF/, the hash XML outside it
                if (entry.getName() != null && entry.getName().endsWith(".xml") && !entry.getName().startsWith("META-INF/")) {
                    try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
                        byte[] data = new byte[16384];
                        int readed;
                        while ((readed = zipInputStream.read(data, 0, data.length)) != -1) {
                            byteArrayOutputStream.write(data, 0, readed);
                        }
                        byteArrayOutputStream.flush();

                        return byteArrayOutputStream.toByteArray();
                    }
                }
            }
        } finally {
            try {
                if (asicIS != null) {
                    asicIS.close();
                }
            } catch (Exception e) {
            }
        }
        return null;
    }

    @Override
    public byte[] getPDFAttachment(byte[] meghatalmazoPDF) throws Exception {
        try (InputStream inputStream = new ByteArrayInputStream(meghatalmazoPDF)) {
            // Only the first entry of the embedded-files name tree is returned. Any exception, for
            // example a PDF without such a tree, is logged and yields null instead of propagating.
            try (PDDocument doc = PDDocument.load(inputStream)) {

                // extract embedded files
                PDDocumentNameDictionary namesDictionary = new PDDocumentNameDictionary(doc.getDocumentCatalog());
                PDEmbeddedFilesNameTreeNode efTree = namesDictionary.getEmbeddedFiles();
                Map<String, PDComplexFileSpecification> names = efTree.getNames();
                Iterator<Map.Entry<String, PDComplexFileSpecification>> iterator = names.entrySet().iterator();
                if (iterator.hasNext()) {
                    Map.Entry<String, PDComplexFileSpecification> entry = iterator.next();
                    LOGGER.debug("Found embedded file: [" + efTree.getValue(entry.getKey()).getFilename() + "] [" + entry.getKey() + "]");
                    return getEmbeddedFile(efTree.getValue(entry.getKey())).toByteArray();
                }
                return null;
            }
        } catch (Exception ex) {
            LOGGER.error("Can't create attached PDF", ex);
        }
        return null;
    }

    /**
     * Try the per-platform streams in order: Unicode, DOS, Mac, Unix, and then the generic one.
     * The first non-null stream wins. A null spec gives null.
     */
    private static PDEmbeddedFile getEmbeddedFile(PDComplexFileSpecification fileSpec) {
        PDEmbeddedFile embeddedFile = null;
        if (fileSpec != null) {
            embeddedFile = fileSpec.getEmbeddedFileUnicode();
            if (embeddedFile == null) {
                embeddedFile = fileSpec.getEmbeddedFileDos();
            }
            if (embeddedFile == null) {
                embeddedFile = fileSpec.getEmbeddedFileMac();
            }
            if (embeddedFile == null) {
                embeddedFile = fileSpec.getEmbeddedFileUnix();
            }
            if (embeddedFile == null) {
                embeddedFile = fileSpec.getEmbeddedFile();
            }
        }
        return embeddedFile;
    }

    @Override
    public List<ASiCFile> getASICs(String originalFileName, byte[] originalFileContent) throws Exception {
        List<ASiCFile> response = new ArrayList<>();
        response.add(new ASiCFile(originalFileName, originalFileContent));

        getASICs(originalFileContent, response);

        return response;
    }

    /**
     * Recurse into the first .asic or .asice entry found at each level. Nesting depth is not
     * limited.
     */
    private void getASICs(byte[] originalFileContent, List<ASiCFile> response) throws Exception {
        try (ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream(originalFileContent))) {
            ZipEntry entry = null;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                if (entry.getName() != null && (entry.getName().endsWith(".asice") || entry.getName().endsWith(".asic"))) {
                    try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
                        byte[] data = new byte[16384];
                        int readed;
                        while ((readed = zipInputStream.read(data, 0, data.length)) != -1) {
                            byteArrayOutputStream.write(data, 0, readed);
                        }
                        byteArrayOutputStream.flush();
                        byte[] content = byteArrayOutputStream.toByteArray();
                        response.add(new ASiCFile(entry.getName(), content));

                        getASICs(content, response);
                        // only the first nested container per level is followed
                        return;
                    }
                }
            }
        }
    }

    @Override
    public boolean isAVDHAsic(InputStream asicIS) {
        try {
            try (ZipInputStream zipInputStream = new ZipInputStream(asicIS)) {
                ZipEntry entry = null;
                while ((entry = zipInputStream.getNextEntry()) != null) {
                    // This uses endsWith, so meghatalmazo.pdf in any folder counts.
                    // getMeghatalmazoPDF only accepts the exact root name, so the two checks can
                    // disagree.
                    if (entry.getName() != null && entry.getName().endsWith("meghatalmazo.pdf")) {
                        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
                            return true;
                        }
                    }
                }
            } finally {
                try {
                    asicIS.close();
                } catch (Exception e) {
                    LOGGER.warn("Cannot close stream.");
                }
            }
        } catch (Exception e) {
            LOGGER.warn("It is not an AVDH asic file.");
        }
        return false;
    }

}
