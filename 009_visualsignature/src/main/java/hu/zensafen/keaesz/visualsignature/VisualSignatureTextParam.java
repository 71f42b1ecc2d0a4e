/*
 * Lists the placeholder names a visual signature text may contain. Each constant's attribute name
 * is the key written as ${name} in the text and used in the value map; for example IP is written
 * ${ip}.
 */
package hu.zensafen.keaesz.visualsignature;

public enum VisualSignatureTextParam {
    CERT_SERIAL("certificate_serial"),
    CERT_CN("certificate_cn"),
    CERT_OU("certificate_ou"),
    CERT_O("certificate_o"),
    CERT_C("certificate_c"),
    CERT_EXP_DATE("certificate_exp_date"),
    CURRENT_DATETIME("now"),
    CURRENT_DATE("date"),
    IP("ip"),
    LOGGED_IN_USER("logged_in_user"),
    HOST_NAME("host_name"),
    FILE_NAME("fajlnev"),
    CONNECTED_SYSTEM("szakrendszer");

    private String attributeName;

    VisualSignatureTextParam(String attributeName) {
        this.attributeName = attributeName;
    }

    public String getAttributeName() {
        return attributeName;
    }
}
