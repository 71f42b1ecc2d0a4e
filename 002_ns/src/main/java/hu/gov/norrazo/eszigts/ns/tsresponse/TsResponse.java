package hu.gov.norrazo.eszigts.ns.tsresponse;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The error answer of the NISZ timestamp service.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "tsResponse")
public class TsResponse {

	protected String errorCode;
	protected String errorMessage;

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
