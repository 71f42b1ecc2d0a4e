package hu.gov.norrazo.eszigts.ns.tsrequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The timestamp request sent to the NISZ service: the DER RFC 3161 request in base64.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "tsRequest")
public class TsRequest {

	@XmlElement(required = true)
	protected byte[] data;

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
