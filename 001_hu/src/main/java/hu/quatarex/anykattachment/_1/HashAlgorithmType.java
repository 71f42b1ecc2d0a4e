package hu.quatarex.anykattachment._1;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for hashAlgorithmType.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="hashAlgorithmType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="SHA-256"/>
 *     &lt;enumeration value="SHA-512"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "hashAlgorithmType")
@XmlEnum
public enum HashAlgorithmType {

    /**
     * The XML form keeps the hyphen, which a Java constant name cannot hold, hence the separate
     * value string.
     */
    @XmlEnumValue("SHA-256")
    SHA_256("SHA-256"),
    @XmlEnumValue("SHA-512")
    SHA_512("SHA-512");
    private final String value;

    HashAlgorithmType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static HashAlgorithmType fromValue(String v) {
        for (HashAlgorithmType c: HashAlgorithmType.values()) {
            // Comparison is exact and case sensitive: "sha-256" or "SHA256" match nothing, and a
            // null argument also matches nothing.
            if (c.value.equals(v)) {
                return c;
            }
        }
        // The exception carries the rejected text as its message; callers parsing untrusted input
        // must catch it.
        throw new IllegalArgumentException(v);
    }

}
