package hu.zensafen.keaesz.sign.model;

/**
 * Key store kinds used for signing tokens and for timestamp trust and key stores.
 */
public enum StoreType {
    /**
     * Java key store
     */
    JKS,
    /**
     * PKCS#11 interface to communicate with the smart card.
     */
    PKCS11,
    /**
     * PKCS#12 store
     */
    PKCS12,
    /**
     * used for Microsoft store
     */
    MSCAPI

}
