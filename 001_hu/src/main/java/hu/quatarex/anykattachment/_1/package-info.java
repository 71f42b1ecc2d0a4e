/**
 * Puts every element this package binds, nested ones included, in one XML namespace.
 */
@XmlSchema(namespace = "http://quatarex.hu/anykAttachment/1.0", elementFormDefault = XmlNsForm.QUALIFIED)
package hu.quatarex.anykattachment._1;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
