/*
 * Declares operations on ASiC containers given as streams: pulling out PDF and XML bytes, and
 * checking an original file's hash and name against that XML.
 */
package hu.zensafen.keaesz.avdh;

import hu.zensafen.keaesz.avdh.model.ASiCFile;

import java.io.InputStream;
import java.util.List;

public interface AVDHService {

    List<ASiCFile> getASICs(String originalFileName, byte[] originalFileContent) throws Exception;

    byte[] getMeghatalmazoPDF(InputStream asicIS) throws Exception;

    byte[] getPDFAttachment(byte[] meghatalmazoPDF) throws Exception;

    byte[] getHashXML(InputStream asicIS) throws Exception;

    boolean isHashEquals(InputStream originalFileIS, InputStream originalXMLIS) throws Exception;

    boolean isOriginalFileNameMatch(InputStream originalXMLIS, String originalFileName) throws Exception;

    /**
     * Unlike the other methods, this one declares no checked exception.
     */
    boolean isAVDHAsic(InputStream asicIS);

}
