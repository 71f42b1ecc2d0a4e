package hu.zensafen.keaesz.sign.model;

/**
 * CertificateSelector class. This class is used as a parameter in sign requests for the {@link SignService}
 */
public class CertificateSelector {

    private String commonName;
    private String serialNumber;

    /**
     * Leaves serialNumber null, so mscapiFormat yields the common name alone.
     */
    public CertificateSelector(String commonName) {
        this.commonName = commonName;
        this.serialNumber = null;
    }

    public CertificateSelector(String commonName, String serialNumber) {
        this.commonName = commonName;
        this.serialNumber = serialNumber;
    }

    /**
     * prints as a string
     * @return
     */
    public String toString(){
        return "[serialNumber: "+serialNumber+"] ["+"commonName: "+commonName+"]";
    }

    /**
     * prepares the format of private key entry names in MSCAPI format.
     * @return
     */
    public String mscapiFormat(){
        // Joins whichever parts are present: ("A","12") gives "A - 12", ("A",null) gives "A",
        // (null,"12") gives "12", and both null give "".
        return (commonName!=null?commonName+(serialNumber!=null?" - ":""):"")+(serialNumber!=null?serialNumber:"");
    }

    public String getCommonName() {
        return commonName;
    }

    public void setCommonName(String commonName) {
        this.commonName = commonName;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

}
