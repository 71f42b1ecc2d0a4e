/**
 * Puts the JAXB-mapped types of this package in the tsRequest namespace, with local elements
 * namespace-qualified too.
 */
@XmlSchema(namespace = "http://eszigts.norrazo.gov.hu/ns/tsRequest", elementFormDefault = XmlNsForm.QUALIFIED)
package hu.gov.norrazo.eszigts.ns.tsrequest;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
