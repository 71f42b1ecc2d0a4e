package hu.zensafen.keaesz.validate.model;

import eu.europa.esig.dss.validation.reports.Reports;

/**
 * Result of one check: either the DSS reports with the indication drawn from them, or the exception
 * that stopped the check (validationError) with the indication it maps to.
 */
public class ValidationResult {

    private ValidationResultEnum indication;
    private String subIndication;
    private String errorMessage;
    private Reports reports;
    private Exception validationError;

    public ValidationResultEnum getIndication() {
        return indication;
    }

    public void setIndication(ValidationResultEnum indication) {
        this.indication = indication;
    }

    public String getSubIndication() {
        return subIndication;
    }

    public void setSubIndication(String subIndication) {
        this.subIndication = subIndication;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public Reports getReports() {
        return reports;
    }

    public void setReports(Reports reports) {
        this.reports = reports;
    }

    public Exception getValidationError() {
        return validationError;
    }

    public void setValidationError(Exception validationError) {
        this.validationError = validationError;
    }
}
