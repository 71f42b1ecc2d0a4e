/*
 * Holds six distinguished-name parts as plain strings, each with its own getter and setter.
 * Nothing is checked or derived here, and each field stays null until its setter is called.
 */
package hu.zensafen.keaesz.validate.model;

/**
 * Parts of a certificate distinguished name (see ValidateUtil.getCertificateInfo).
 */
public class CertificateInfo {

    /**
     * Setters store whatever they get, including null or an empty string, and getters return it
     * unchanged.
     */
    private String cn;
    private String o;
    private String l;
    private String c;
    private String ou;
    private String street;

    public String getCn() {
        return cn;
    }

    public void setCn(String cn) {
        this.cn = cn;
    }

    public String getO() {
        return o;
    }

    public void setO(String o) {
        this.o = o;
    }

    public String getL() {
        return l;
    }

    public void setL(String l) {
        this.l = l;
    }

    public String getC() {
        return c;
    }

    public void setC(String c) {
        this.c = c;
    }

    public String getOu() {
        return ou;
    }

    public void setOu(String ou) {
        this.ou = ou;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }
}
