package hu.zensafen.keaesz.tsp.callback;

/**
 * Időbélyegzéssel kacsolatos callback-ek
 */
public interface GOVCATimestampSignCallback {
    /**
     * Tartalom átadása a hívónak jóváhagyásra
     * @param signingAlias	a szöveges tartalom
     * @param marshalledTsRequest	a bináris tartalom
     * @return	a hívó döntése
     */
    public boolean approvalContentInfo(String signingAlias, byte[] marshalledTsRequest);

    /**
     * informálja a hívót egy esetleges hiba előfordulásáról
     * @param error	a hiba szövege
     * @return a hívó válasza
     */
    public boolean errorInfo(String error);
}
