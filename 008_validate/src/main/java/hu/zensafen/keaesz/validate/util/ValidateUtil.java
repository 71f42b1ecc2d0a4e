/*
 * Static helpers for the validation code: they format a decimal certificate serial number as
 * spaced hex bytes, read element text or attributes from a signed XML document, format dates, and
 * split a distinguished name into a CertificateInfo. The three XML readers each parse the whole
 * byte array with a DocumentBuilder that has external entities and XInclude turned off, collect
 * elements by tag name, and differ only in which node's Id attribute they match. Failures are
 * logged and turned into a fallback return value instead of being thrown.
 */
package hu.zensafen.keaesz.validate.util;

import hu.zensafen.keaesz.validate.model.CertificateInfo;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class ValidateUtil {

	private static final Logger LOGGER = LoggerFactory.getLogger(ValidateUtil.class);	

	/**
	 * Example: "256" gives hex "100", padded to "0100" so the digits pair up, then "01 00"; "255"
	 * gives "FF". Input BigInteger cannot parse, null included, is logged and returned unchanged.
	 */
	public static String convertDecimalToHex(final String decimalValue) {
		try {
			BigInteger bi = new BigInteger(decimalValue);
			String hexCertificateSerailNumber = bi.toString(16).toUpperCase();
			if ((hexCertificateSerailNumber.length() % 2) != 0) {
				hexCertificateSerailNumber = "0" + hexCertificateSerailNumber;
			}
			StringBuilder response = new StringBuilder();
			for (int i = 0; i < hexCertificateSerailNumber.length(); i += 2) {
				// A space follows every pair except the last, so the result has no trailing space.
				if (i + 2 < hexCertificateSerailNumber.length()) {
					response.append(hexCertificateSerailNumber.substring(i, i + 2)).append(" ");
				} else {
					response.append(hexCertificateSerailNumber.substring(i));
				}
			}
			return response.toString();
		} catch (final Exception e) {
			LOGGER.error("Nem megfelelő a tanúsítvány sorozatszáma!", e);
		}
		return decimalValue;
	}
	
    public static String getValueFromXML(byte[] signedFile, String xmlTag) {
    	return getValueFromXML(signedFile, xmlTag,null);
    }
    
    /**
     * getElementsByTagName compares the tag name as written, prefix included, so xmlTag must carry
     * the document's prefix. With a null id the first element is returned; otherwise the first one
     * whose parent's Id attribute equals the id. No element, no match, an unparsable document or a
     * parent without Id all give null.
     */
    public static String getValueFromXML(byte[] signedFile, String xmlTag, String signedSignatureId) {
        try {
        	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        	dbf.setNamespaceAware(true);
        	// Guard against external entity resolution
        	dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        	dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        	dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        	dbf.setXIncludeAware(false);
        	dbf.setExpandEntityReferences(false);
            DocumentBuilder builder = dbf.newDocumentBuilder();
            try (ByteArrayInputStream inputStream = new ByteArrayInputStream(signedFile)) { 
            	Document doc = builder.parse(inputStream);
            	NodeList nodes = doc.getElementsByTagName(xmlTag);
	            if (nodes.getLength() == 0) {
	                throw new Exception("Cannot find the element");
	            }
	            for (int i = 0; i < nodes.getLength(); i++) {
	            	if (signedSignatureId == null) { 
	            		// Returns on the first pass, so with no id the loop never looks past the
	            		// first element.
	            		return nodes.item(0).getTextContent();
	            	}
		        	if (signedSignatureId.equals(nodes.item(i).getParentNode().getAttributes().getNamedItem("Id").getTextContent())) {
		        		return nodes.item(i).getTextContent();
		        	}
	            }
            }
        } catch (Exception e) {
            LOGGER.error("", e);
        }
        return null;
    }
    
    /**
     * Same lookup as getValueFromXML, but compares the Id of the element's grandparent, for values
     * nested one level deeper below the identified element.
     */
    public static String getValueFromXMLSignedIdLevel2(byte[] signedFile, String xmlTag, String signedSignatureId) {
        try {
        	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        	dbf.setNamespaceAware(true);
        	// Guard against external entity resolution
        	dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        	dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        	dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        	dbf.setXIncludeAware(false);
        	dbf.setExpandEntityReferences(false);
            DocumentBuilder builder = dbf.newDocumentBuilder();
            try (ByteArrayInputStream inputStream = new ByteArrayInputStream(signedFile)) { 
            	Document doc = builder.parse(inputStream);
            	NodeList nodes = doc.getElementsByTagName(xmlTag);
	            if (nodes.getLength() == 0) {
	                throw new Exception("Cannot find the element");
	            }
	            for (int i = 0; i < nodes.getLength(); i++) {
	            	if (signedSignatureId == null) { 
	            		return nodes.item(0).getTextContent();
	            	}
		        	if (signedSignatureId.equals(nodes.item(i).getParentNode().getParentNode().getAttributes().getNamedItem("Id").getTextContent())) {
		        		return nodes.item(i).getTextContent();
		        	}
	            }
            }
        } catch (Exception e) {
            LOGGER.error("", e);
        }
        return null;
    }

    /**
     * Returns the Id attribute of the xmlTag element itself, not its text. It takes the first
     * element whose parent is named "Timestamp" and carries an Id equal to timestampId; no match
     * or any failure is logged where thrown and gives null.
     */
    public static String getTimestampSignatureIdFromXML(byte[] signedFile, String xmlTag,String timestampId) {
        try {
        	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        	dbf.setNamespaceAware(true);
        	// Guard against external entity resolution
        	dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        	dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        	dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        	dbf.setXIncludeAware(false);
        	dbf.setExpandEntityReferences(false);
            DocumentBuilder builder = dbf.newDocumentBuilder();
            try (ByteArrayInputStream inputStream = new ByteArrayInputStream(signedFile)) { 
            	Document doc = builder.parse(inputStream);
            	NodeList nodes = doc.getElementsByTagName(xmlTag);
	            if (nodes.getLength() == 0) {
	                throw new Exception("Cannot find the element");
	            }
	            for (int i = 0; i < nodes.getLength(); i++) {
		        	// getNodeName returns the qualified name, so a parent written with a namespace
		        	// prefix does not equal "Timestamp" and is not matched.
		        	if ("Timestamp".equals(nodes.item(i).getParentNode().getNodeName()) && timestampId.equals(nodes.item(i).getParentNode().getAttributes().getNamedItem("Id").getTextContent())) {
		        		return nodes.item(i).getAttributes().getNamedItem("Id").getTextContent();
		        	}
	            }
            }
        } catch (Exception e) {
            LOGGER.error("", e);
        }
        return null;
    }
    
    /**
     * Formats in the JVM default time zone as year.month.day hour:minute:second on a 24-hour
     * clock; null gives null. A new SimpleDateFormat per call means no instance of that
     * non-thread-safe class is shared.
     */
    public static String getDateAsString(Date date) { 
    	String response = null;
    	if (date != null) { 
    		DateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
    		response = dateFormat.format(date);
    	}
    	return response;
    }
    
    /**
     * Splits the DN on commas and each part on '=', upper-casing the key so "cn=Test" and
     * "CN=Test" both set CN. Only CN, O, L, C, OU and STREET are kept; other keys are ignored, and
     * fields not present keep CertificateInfo's initial values. A value containing '=' keeps only
     * the text before that sign.
     */
    public static CertificateInfo getCertificateInfo(String certificateDN) { 
    	CertificateInfo certificateInfo = new CertificateInfo();
    	String[] split = certificateDN.split(",");
    	for (String part:split) { 
    		String[] keyValue = part.split("=");
    		if (keyValue[0] != null) { 
    			keyValue[0] = keyValue[0].toUpperCase();
    			if ("CN".equals(keyValue[0])) { 
    				certificateInfo.setCn(keyValue[1]);
    			} else if ("O".equals(keyValue[0])) { 
    					certificateInfo.setO(keyValue[1]);
    			} else if ("L".equals(keyValue[0])) { 
    					certificateInfo.setL(keyValue[1]);
    			} else if ("C".equals(keyValue[0])) { 
    					certificateInfo.setC(keyValue[1]);
    			} else if ("OU".equals(keyValue[0])) { 
    				certificateInfo.setOu(keyValue[1]);
    			} else if ("STREET".equals(keyValue[0])) { 
    				certificateInfo.setStreet(keyValue[1]);
    			}
    		}
    	}
    	return certificateInfo;
    }
}
