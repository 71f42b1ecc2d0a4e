/**
 * Puts the JAXB-mapped types of this package in the tsResponse namespace, with local elements
 * namespace-qualified too.
 */
@XmlSchema(namespace = "http://eszigts.norrazo.gov.hu/ns/tsResponse", elementFormDefault = XmlNsForm.QUALIFIED)
package hu.gov.norrazo.eszigts.ns.tsresponse;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
