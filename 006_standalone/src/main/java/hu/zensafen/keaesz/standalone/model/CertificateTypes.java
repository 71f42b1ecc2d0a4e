/*
 * Keystore types, each shown through a localized label that Messages looks up once, when the enum
 * class is initialized.
 */
package hu.zensafen.keaesz.standalone.model;

import hu.zensafen.keaesz.standalone.msg.Messages;

import org.apache.commons.lang.SystemUtils;

public enum CertificateTypes {
    PKCS11(Messages.getValue("PKCS11")),
    PKCS12(Messages.getValue("PKCS12")),
    JKS(Messages.getValue("JKS")),
    MSCAPI(Messages.getValue("MSCAPI"));

    private final String szoveg;

    CertificateTypes(String szoveg) {
        this.szoveg = szoveg;
    }

    @Override
    public String toString() {
        return this.szoveg;
    }

    /**
     * Outside Windows, MSCAPI is left out. On Windows all four types are returned in declaration
     * order.
     */
    public static CertificateTypes[] getValuesByOperationSystem() {
        if (SystemUtils.IS_OS_WINDOWS) {
            return CertificateTypes.values();
        }
        return new CertificateTypes[]{PKCS11, PKCS12, JKS};
    }
}
