/*
 * JAXB registry whose factory method lets a JAXB context built from this package create TsResponse
 * objects.
 */
package hu.gov.norrazo.eszigts.ns.tsresponse;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

	public ObjectFactory() {
	}

	public TsResponse createTsResponse() {
		return new TsResponse();
	}

}
