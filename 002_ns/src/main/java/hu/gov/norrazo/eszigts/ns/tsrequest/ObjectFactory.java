/*
 * JAXB registry whose factory method lets a JAXB context built from this package create TsRequest
 * objects.
 */
package hu.gov.norrazo.eszigts.ns.tsrequest;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

	public ObjectFactory() {
	}

	public TsRequest createTsRequest() {
		return new TsRequest();
	}

}
