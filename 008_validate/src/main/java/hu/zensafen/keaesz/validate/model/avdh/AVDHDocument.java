/*
 * Checks an uploaded AVDH ASiC file against the original document it claims to cover, doing all
 * the work in the constructor. The upload is buffered once, confirmed to be AVDH ASiC and split
 * into its nested ASiC files through AVDHService. The last of those files supplies the hash XML,
 * which is compared with the original's bytes and file name. Every nested file is then turned into
 * an AVDHAsicDocument.
 */
package hu.zensafen.keaesz.validate.model.avdh;

import hu.zensafen.keaesz.avdh.AVDHService;
import hu.zensafen.keaesz.avdh.AVDHServiceImpl;
import hu.zensafen.keaesz.avdh.model.ASiCFile;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.io.IOUtils;

public class AVDHDocument {
    /**
     * One entry per nested ASiC file, in the order getASICs returns them.
     */
    private List<AVDHAsicDocument> avdhAsicDocuments;
    private byte[] hashXML;

    private byte[] originalDocument;
    /**
     * Both flags are final, so they are fixed once the constructor has run.
     */
    private final boolean hashValid;
    private final boolean originalFileNameMatch;

    /**
     * A null input or original stream fails before anything is read, with an exception type
     * specific to each missing stream.
     */
    public AVDHDocument(String validateFileName, InputStream input, String originalFileName, InputStream original) throws Exception {
        if (input == null) {
            throw new NoAVDHASiCFileException();
        }
        if (original == null) {
            throw new NoOriginalFileException();
        }
        // The upload is buffered because the AVDH check and getASICs each need its full content.
        byte[] validateDoc = IOUtils.toByteArray(input);
        AVDHService avdhService = new AVDHServiceImpl();
        try (InputStream validate = new ByteArrayInputStream(validateDoc)) {
            if (!avdhService.isAVDHAsic(validate)) {
                throw new NotAnAVDHASiCException();
            }
        }
        originalDocument = IOUtils.toByteArray(original);
        // The last file in the list is the one used for the hash XML, so an empty list makes
        // get(-1) throw.
        List<ASiCFile> aSiCFiles = avdhService.getASICs(validateFileName, validateDoc);
        try (InputStream hashFileStream = new ByteArrayInputStream(aSiCFiles.get(aSiCFiles.size() - 1).getContent())) {
            hashXML = avdhService.getHashXML(hashFileStream);
        }
        try (InputStream originalStream = new ByteArrayInputStream(originalDocument)) {
            try (InputStream hashXMLStream = new ByteArrayInputStream(hashXML)) {
                hashValid = avdhService.isHashEquals(originalStream, hashXMLStream);
            }
        }
        // A fresh stream over the same hash XML bytes is opened, because the hash check has
        // already read one.
        try (InputStream signedXML = new ByteArrayInputStream(hashXML)) {
            originalFileNameMatch = avdhService.isOriginalFileNameMatch(signedXML, originalFileName);
        }

        avdhAsicDocuments = new ArrayList<>();
        for (ASiCFile aSiCFile : aSiCFiles) {
            AVDHAsicDocument avdhAsicDocument = new AVDHAsicDocument();
            avdhAsicDocument.setName(aSiCFile.getFileName());
            avdhAsicDocument.setAsicFile(aSiCFile.getContent());
            try (InputStream asicStream = new ByteArrayInputStream(aSiCFile.getContent())) {
                // The PDF is extracted from each nested file, then the attachment is pulled from
                // that PDF.
                avdhAsicDocument.setMeghatalmazoPDF(avdhService.getMeghatalmazoPDF(asicStream));
                avdhAsicDocument.setMeghatalmazoXML(avdhService.getPDFAttachment(avdhAsicDocument.getMeghatalmazoPDF()));
            }
            avdhAsicDocuments.add(avdhAsicDocument);
        }
    }

    public List<AVDHAsicDocument> getAvdhAsicDocuments() {
        return avdhAsicDocuments;
    }

    public void setAvdhAsicDocuments(List<AVDHAsicDocument> avdhAsicDocuments) {
        this.avdhAsicDocuments = avdhAsicDocuments;
    }

    public boolean isHashValid() {
        return hashValid;
    }

    public boolean isOriginalFileNameMatch() {
        return originalFileNameMatch;
    }

}
