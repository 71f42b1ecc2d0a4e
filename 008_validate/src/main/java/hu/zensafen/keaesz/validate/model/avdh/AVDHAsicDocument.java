/*
 * Mutable holder for one container file found in an AVDH document: its name and raw bytes, plus
 * the PDF taken from inside it and the attachment extracted from that PDF, all filled in by
 * AVDHDocument's constructor.
 */
package hu.zensafen.keaesz.validate.model.avdh;

public class AVDHAsicDocument {

    private String name;

    private byte[] asicFile;

    private byte[] meghatalmazoPDF;

    private byte[] meghatalmazoXML;

    public byte[] getAsicFile() {
        return asicFile;
    }

    public void setAsicFile(byte[] asicFile) {
        this.asicFile = asicFile;
    }

    public byte[] getMeghatalmazoPDF() {
        return meghatalmazoPDF;
    }

    public void setMeghatalmazoPDF(byte[] meghatalmazoPDF) {
        this.meghatalmazoPDF = meghatalmazoPDF;
    }

    public byte[] getMeghatalmazoXML() {
        return meghatalmazoXML;
    }

    public void setMeghatalmazoXML(byte[] meghatalmazoXML) {
        this.meghatalmazoXML = meghatalmazoXML;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
