/*
 * Kinds of timestamp profile, each with a human-readable label returned by getName;
 * TimestampProfile defaults to OTHER.
 */
package hu.zensafen.keaesz.standalone.model;

public enum TimestampProfileType {
    GOVCA_ESZIG("GovCA eSzemélyi igazolvánnyal"), GOVCA_AUTH_CERT("GovCA autentikációs tanúsítvánnyal"), OTHER("Egyéb");

    private final String name;

    private TimestampProfileType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
