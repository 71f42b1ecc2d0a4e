/*
 * Presents a CertificateToken as JavaFX properties for display. Setting the token, in the
 * constructor or later through setCertToken, recomputes every derived string: the hex serial, the
 * CN, the formatted subject and issuer, the validity dates and the public-key algorithm. Most
 * derived setters are private, so those values change only together with the token. A failure
 * while extracting the CN comes out of construction or setCertToken as an IllegalStateException.
 */
package hu.zensafen.keaesz.standalone.model;

import eu.europa.esig.dss.x509.CertificateToken;

import hu.zensafen.keaesz.sign.service.SignServiceUtil;
import hu.zensafen.keaesz.standalone.view.utils.LoggerHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.slf4j.Logger;

/**
 * 
 * Aláíró tanusítványainak megjelnítésére szolgál.
 *
 */
public class CertificateWrapper {

    private static final Logger LOGGER = LoggerHelper.getLogger();

    private final ObjectProperty<CertificateToken> certToken;
    private final StringProperty serialNumber;

    private final StringProperty subjectCN;
    private final StringProperty subject;
    private final StringProperty issuer;

    private final StringProperty validFrom;
    private final StringProperty validTo;
    private final StringProperty pkType;

    /**
     * Every property is created before setCertToken runs, because setAttributes writes into them;
     * reversing the order would hit null fields.
     */
    public CertificateWrapper(CertificateToken ct) {
        this.certToken = new SimpleObjectProperty<CertificateToken>();
        this.serialNumber = new SimpleStringProperty();

        this.subjectCN = new SimpleStringProperty();
        this.subject = new SimpleStringProperty();
        this.issuer = new SimpleStringProperty();

        this.validFrom = new SimpleStringProperty();
        this.validTo = new SimpleStringProperty();
        this.pkType = new SimpleStringProperty();

        this.setCertToken(ct);
    }

    private void setAttributes() {

        // Concatenating with "" turns a null result into the text "null" rather than a null
        // property value.
        this.setSerialNumber("" + SignServiceUtil.getSerialNumberInHexa(getCertToken().getSerialNumber()));

        try {
            // Checked exceptions from CN extraction are wrapped unchecked, so callers of
            // setCertToken get no checked exception.
            this.setSubjectCN(SignServiceUtil.extractCN(getCertToken()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }

        // The principal's DN string goes through getCertificateInfo, which produces one "KEY =
        // value" line per attribute.
        this.setSubject(this.getCertificateInfo(getCertToken().getSubjectX500Principal().toString()));
        this.setIssuer(this.getCertificateInfo(getCertToken().getIssuerX500Principal().toString()));

        // Formatted with the default time zone. A null date gives a null property value.
        this.setValidFrom(CertificateWrapper.getDateAsString(getCertToken().getCertificate().getNotBefore()));
        this.setValidTo(CertificateWrapper.getDateAsString(getCertToken().getCertificate().getNotAfter()));

        this.setPkType(getCertToken().getCertificate().getPublicKey().getAlgorithm());
    }

    public ObjectProperty<CertificateToken> certTokenProperty() {
        return certToken;
    }

    public CertificateToken getCertToken() {
        return certToken.get();
    }

    /**
     * Declared final because the constructor calls it; an override would run before a subclass's
     * own fields are set.
     */
    public final void setCertToken(CertificateToken ct) {
        this.certToken.set(ct);
        this.setAttributes();
    }

    public StringProperty serialNumberProperty() {
        return serialNumber;
    }

    public String getSerialNumber() {
        return serialNumber.get();
    }

    public final void setSerialNumber(String sn) {
        this.serialNumber.set(sn);
    }

    public StringProperty subjectCNProperty() {
        return subjectCN;
    }

    public String getSubjectCN() {
        return subjectCN.get();
    }

    private void setSubjectCN(String cn) {
        this.subjectCN.set(cn);
    }

    public StringProperty subjectProperty() {
        return subject;
    }

    public String getSubject() {
        return subject.get();
    }

    private void setSubject(String subject) {
        this.subject.set(subject);
    }

    public StringProperty issuerProperty() {
        return issuer;
    }

    public String getIssuer() {
        return issuer.get();
    }

    private void setIssuer(String issuer) {
        this.issuer.set(issuer);
    }

    public StringProperty validFromProperty() {
        return validFrom;
    }

    public String getValidFrom() {
        return validFrom.get();
    }

    private void setValidFrom(String validFrom) {
        this.validFrom.set(validFrom);
    }

    public StringProperty validToProperty() {
        return validTo;
    }

    public String getValidTo() {
        return validTo.get();
    }

    private void setValidTo(String validTo) {
        this.validTo.set(validTo);
    }

    public StringProperty pkTypeProperty() {
        return pkType;
    }

    public String getPkType() {
        return pkType.get();
    }

    private void setPkType(String pkType) {
        this.pkType.set(pkType);
    }

    public static String getDateAsString(Date date) {

        String response = null;

        if (date != null) {
            // A new formatter is built per call because SimpleDateFormat is not thread-safe. The
            // output looks like "yyyy.MM.dd HH:mm:ss".
            DateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
            response = dateFormat.format(date);
        }

        return response;
    }

    /**
     * Splits on commas, then each piece on "=". For example, "CN=Test User, O=Org" becomes "\tCN =
     * Test User\n\tO = Org\n". Only the text between the first and second "=" is kept as the
     * value, so a value containing "=" is cut there.
     */
    private static String getCertificateInfo(String certificateDN) {

    	StringBuffer response = new StringBuffer();

        String[] parts = certificateDN.split(",");
        for (String part : parts) {
            String[] keyValue = part.split("=");

            // a vesszőt tartalmazó értékek darabjaiban nincs "="
            if (keyValue.length > 1 && keyValue[0] != null) {
                // Keys are upper-cased and then trimmed, so " o" and "O" print the same.
                keyValue[0] = keyValue[0].toUpperCase();
                response.append("\t").append(keyValue[0].trim()).append(" = ").append(keyValue[1].trim()).append("\n");
            }

        }

        return response.toString();
    }
}
