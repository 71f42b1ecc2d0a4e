/*
 * Describes every command-line option of the standalone tool as an enum constant carrying a short
 * name, an optional long name, Hungarian help text, whether it takes an argument, whether it is
 * flagged required, an argument display name and an optional value separator. These are the same
 * settings an Apache Commons CLI Option has. getOptionEnum maps a parsed Option back to its
 * constant. getValues returns the constants in declaration order and stamps each with a help
 * index. Because of that, getHelpIndex only carries a meaningful value after getValues has been
 * called.
 */
package hu.zensafen.keaesz.standalone.cli;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.Option;

public enum OptionEnum {

    /**
     * SIGN is the only constant given a separator. The ',' lets its single argument list several
     * files, as in fájl1,fájl2. SIGN, VALIDATE and OUTPUT are the only constants flagged required.
     */
    SIGN("s", "sign", "a megadott fájl(ok) aláírása", true, true, "fájl1,fájl2,...", ','),
    VALIDATE("v", "validate", "a megadott fájl ellenőrzése", true, true, "fájl"),
    OUTPUT("out", "output", "a kimeneti fájl útvonala", true, true, "fájl"),
    ORIGINAL("o", "original", "különálló (DETACHED) aláíráshoz tartozó eredeti fájl", true, false, "fájl"),
    /**
     * From here on the constants use constructors without a long name, so each is known only by
     * its one name, e.g. "storetype". Accepted values in angle brackets and defaults in
     * parentheses are help text only; nothing in this enum enforces them.
     */
    C_STORETYPE("storetype", "kulcstár típusa <JKS, PKCS12, MSCAPI, PKCS11>", true, false, "típus"),
    C_KEYSTORE("keystore", "kulcstár fájl", true, false, "fájl"),
    C_KEYSTORE_PASSWORD("keystore_password", "kulcstár jelszava", true, false, "jelszó"),
    C_ALIAS("signing_alias", "aláírói kulcs neve", true, false, "alias"),
    C_PKCS11_DRIVER("pkcs11_driver", "PKCS11-es driver fájl", true, false, "fájl"),
    C_PKCS11_SLOTINDEX("pkcs11_slotindex", "PKCS11 slot index (0)", true, false, "szám"),
    C_CARD_MGMT_PASSWORD("card_mgmt_password", "kártya hozzáférés jelszava", true, false, "jelszó"),
    SIGNATURE_LEVEL(
            "signature_level",
            "konténer <XAdES_BASELINE_B, XAdES_BASELINE_T, XAdES_BASELINE_LT, XAdES_BASELINE_LTA, PAdES_BASELINE_B, PAdES_BASELINE_T, PAdES_BASELINE_LT, PAdES_BASELINE_LTA, ASiC_E_BASELINE_LTA, ASiC_E_BASELINE_LT, ASiC_E_BASELINE_T, ASiC_E_BASELINE_B>",
            true, false, "konténer"),
    SIGNATURE_PACKAGINIG("signature_packaging", "aláírás csomagolása <ENVELOPING, ENVELOPED, DETACHED>", true, false,
            "csomagképzés"),
    DIGEST_ALGORITHM(
            "digest_algorithm",
            "a használandó lenyomatképző algoritmus az aláírás létrehozása esetén (SHA256) <SHA256, SHA512>",
            true, false, "algoritmus"),
    /**
     * VISUAL_SIGNATURE, TIMESTAMP, T_SIGN_REQUIRED and PROXY are argument-less flags built with
     * the four-argument constructor, so hasArg is false and argName is null.
     */
    VISUAL_SIGNATURE("visual_signature", "PDF esetén aláírás vizuális megjelenítése", false, false),
    VS_PAGE("vs_page", "aláírás vizuális megjelenítés oldalszám (1) <1-999>", true, false, "oldal"),
    VS_X("vs_x", "aláírás vizuális megjelenítés X koordinátája (10) <0-595>", true, false, "szám"),
    VS_Y("vs_y", "aláírás vizuális megjelenítés Y koordinátája (10) <0-842>", true, false, "szám"),
    VS_TEXT("vs_text", "aláírás vizuális megjelenítés szövege", true, false, "szöveg"),
    VS_TEXT_SIZE("vs_text_size", "aláírás vizuális megjelenítés szövegének mérete (11) <3-30>", true, false, "méret"),
    VS_TEXT_POSITION(
            "vs_text_position",
            "aláírás vizuális megjelenítés szövegének pozíciója a képhez (ha van) képest (RIGHT) <RIGHT, LEFT, TOP, BOTTOM>",
            true, false, "elrendezés"),
    VS_TEXT_COLOR("vs_text_color",
            "aláírás vizuális megjelenítés szövegének színe (BLACK) <BLACK, WHITE, RED, BLUE, GREEN, színkód: 000000-FFFFFF>",
            true, false, "név vagy színkód"),
    VS_IMAGE("vs_image", "aláírás vizuális megjelenítés kép fájl path", true, false, "fájl"),
    TIMESTAMP("timestamp", "időbélyegzés kérése", false, false),
    T_URL("t_url", "időbélyegzés URL", true, false, "url"),
    T_USERNAME("t_username", "időbélyegzés URL-hez tartozó felhasználónév", true, false, "felhasználó"),
    T_PASSWORD("t_password", "időbélyegzés URL-hez tartozó jelszó", true, false, "jelszó"),
    T_TRUSTSTORE_TYPE(
            "t_truststore_type",
            "időbélyegzés URL-hez (amennyiben https) tartozó megbízható tanúsítványok tárának típusa (JKS) <JKS, PKCS12>",
            true, false, "típus"),
    T_TRUSTSTORE_FILE(
            "t_truststore_file",
            "időbélyegzés URL-hez (amennyiben https) tartozó megbízható tanúsítványok tárának fájlja", true,
            false, "fájl"),
    T_TRUSTSTORE_PASSWORD(
            "t_truststore_password",
            "időbélyegzés URL-hez (amennyiben https) tartozó megbízható tanúsítványok tárának jelszava", true,
            false, "jelszó"),
    T_KEYSTORE_TYPE(
            "t_keystore_type",
            "időbélyegzés URL-hez (amennyiben https) tartozó authentikációs tanúsítvány tárának típusa (JKS) <JKS, PKCS12>",
            true, false, "típus"),
    T_KEYSTORE_FILE(
            "t_keystore_file",
            "időbélyegzés URL-hez (amennyiben https) tartozó authentikációs tanúsítvány tárának fájlja", true,
            false, "fájl"),
    T_KEYSTORE_PASSWORD(
            "t_keystore_password",
            "időbélyegzés URL-hez (amennyiben https) tartozó authentikációs tanúsítvány tárának jelszava", true,
            false, "jelszó"),
    T_SIGN_REQUIRED("t_sign_required", "időbélyegzés esetén az időbélyegzés kérés aláírása is (dokumentum aláírás kulcsával)", false, false),
    PROXY("proxy", "proxy használata", false, false),
    P_URL("p_url", "proxy URL", true, false, "url"),
    P_PORT("p_port", "proxy port", true, false, "port"),
    P_USERNAME("p_username", "proxy felhasználónév", true, false, "felhasználó"),
    P_PASSWORD("p_password", "proxy jelszó", true, false, "jelszó"), ;

    private final String name;

    private final String longName;

    private final String description;

    private final boolean hasArg;

    private final boolean required;

    /**
     * (char) 0 stands for "no separator"; every constructor except the first stores that value.
     */
    private final char separator;

    private final String argName;

    /**
     * Not final, and stored on the shared enum singleton. It stays 0 for every constant until
     * getValues assigns it.
     */
    private int helpIndex;

    /**
     * The only constructor that accepts a separator; SIGN is its one user.
     */
    private OptionEnum(String name, String longName, String description, boolean hasArg, boolean required,
            String argName, char separator) {
        this.name = name;
        this.longName = longName;
        this.description = description;
        this.hasArg = hasArg;
        this.required = required;
        this.separator = separator;
        this.argName = argName;
    }

    /**
     * For options with both a short and a long name but no separator.
     */
    private OptionEnum(String name, String longName, String description, boolean hasArg, boolean required,
            String argName) {
        this.name = name;
        this.longName = longName;
        this.description = description;
        this.hasArg = hasArg;
        this.required = required;
        this.separator = (char) 0;
        this.argName = argName;
    }

    /**
     * For options with a single name; longName is null, so callers of getLongName must handle
     * null.
     */
    private OptionEnum(String name, String description, boolean hasArg, boolean required, String argName) {
        this.name = name;
        this.longName = null;
        this.description = description;
        this.hasArg = hasArg;
        this.required = required;
        this.separator = (char) 0;
        this.argName = argName;
    }

    /**
     * For flags without an argument; both longName and argName are null.
     */
    private OptionEnum(String name, String description, boolean hasArg, boolean required) {
        this.name = name;
        this.longName = null;
        this.description = description;
        this.hasArg = hasArg;
        this.required = required;
        this.separator = (char) 0;
        this.argName = null;
    }

    public String getName() {
        return name;
    }

    public String getLongName() {
        return longName;
    }

    public String getDescription() {
        return description;
    }

    public boolean hasArg() {
        return hasArg;
    }

    public boolean isRequired() {
        return required;
    }

    public char getSeparator() {
        return separator;
    }

    public String getArgName() {
        return argName;
    }

    public int getHelpIndex() {
        return helpIndex;
    }

    /**
     * Private so that only getValues can assign indices.
     */
    private void setHelpIndex(int i) {
        this.helpIndex = i;
    }

    /**
     * Builds a fresh list in declaration order and numbers each constant as it goes, so the index
     * equals its position: SIGN gets 0, VALIDATE 1, OUTPUT 2. Repeated calls return new lists and
     * write the same indices again.
     */
    public static List<OptionEnum> getValues() {

        List<OptionEnum> options = new ArrayList<>();

        int index = 0;
        for(OptionEnum oe : values()) {
            oe.setHelpIndex(index++);
            options.add(oe);
        }

        return options;
    }

    /**
     * Compares only against the short name from Option.getOpt; long names are never checked. For
     * example, an Option with getOpt "out" maps to OUTPUT, while one with getOpt "output" matches
     * nothing. When nothing matches, the result is null and callers must test for it.
     */
    public static OptionEnum getOptionEnum(Option option) {
        for (OptionEnum oe : values()) {
            if (oe.getName().equals(option.getOpt())) {
                return oe;
            }
        }
        return null;
    }

}
