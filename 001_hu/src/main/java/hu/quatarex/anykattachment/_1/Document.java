package hu.quatarex.anykattachment._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * 
 * <p>Holds the required fileName, hashAlgorithm and hash elements, in that order.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "fileName",
    "hashAlgorithm",
    "hash"
})
@XmlRootElement(name = "document")
public class Document {

    // required = true is checked only when a schema is set on the marshaller or unmarshaller;
    // otherwise a null field is written as no element at all and the document can fail schema
    // validation elsewhere.
    @XmlElement(required = true)
    protected String fileName;
    // Field access plus propOrder makes element order follow the annotation list, not getter
    // order, so renaming a field means updating propOrder too.
    @XmlElement(required = true)
    protected HashAlgorithmType hashAlgorithm;
    // The hash is kept as text, so its encoding is fixed by the producer, not by this class; it
    // must match the algorithm named above.
    @XmlElement(required = true)
    protected String hash;

    /**
     * Gets the value of the fileName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Sets the value of the fileName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFileName(String value) {
        this.fileName = value;
    }

    /**
     * Gets the value of the hashAlgorithm property.
     * 
     * @return
     *     possible object is
     *     {@link HashAlgorithmType }
     *     
     */
    public HashAlgorithmType getHashAlgorithm() {
        return hashAlgorithm;
    }

    /**
     * Sets the value of the hashAlgorithm property.
     * 
     * @param value
     *     allowed object is
     *     {@link HashAlgorithmType }
     *     
     */
    public void setHashAlgorithm(HashAlgorithmType value) {
        this.hashAlgorithm = value;
    }

    /**
     * Gets the value of the hash property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getHash() {
        return hash;
    }

    /**
     * Sets the value of the hash property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setHash(String value) {
        this.hash = value;
    }

}
