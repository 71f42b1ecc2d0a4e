/*
 * Converts objects to and from XStream XML, with a converter that stores JavaFX colours as
 * strings. Each call builds its own XStream with that converter, so writing and reading treat
 * Color alike.
 */
package hu.zensafen.keaesz.standalone.utils;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.SingleValueConverter;
import com.thoughtworks.xstream.converters.basic.AbstractSingleValueConverter;

import hu.zensafen.keaesz.standalone.model.ConfigurationException;

import javafx.scene.paint.Color;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XStreamUtils {
    private static Logger LOGGER = LoggerFactory.getLogger(XStreamUtils.class);

    /**
     * javafx.scene.paint.Color is stored as its "0xRRGGBBAA" form: its fields are not open to
     * reflection when JavaFX runs from the module path.
     */
    private static final SingleValueConverter COLOR_CONVERTER = new AbstractSingleValueConverter() {
        @Override
        public boolean canConvert(Class type) {
            return Color.class == type;
        }

        @Override
        public Object fromString(String value) {
            // Color.web reads the stored "0x..." form back into a colour.
            return Color.web(value);
        }
    };

    public static String xmlFromObject(Object obj) {
        try {
            XStream xstream = new XStream();
            xstream.registerConverter(COLOR_CONVERTER);
            return xstream.toXML(obj);
        } catch (Exception ex) {
            LOGGER.error("Cannot create XML from Object.", ex);
            // Failures give null to the caller instead of an exception.
            return null;
        }
    }

    public static Object objectFromXML(String xml) throws ConfigurationException {
        try {
            XStream xstream = new XStream();
            xstream.registerConverter(COLOR_CONVERTER);
            // Reading allows only the default types plus, by the wildcard, all types in
            // hu.zensafen.keaesz and its subpackages. Any other type fails and is reported as a
            // ConfigurationException with a Hungarian message.
            XStream.setupDefaultSecurity(xstream);
            xstream.allowTypesByWildcard(new String[] {"hu.zensafen.keaesz.**"});
            return xstream.fromXML(xml);
        } catch (Exception ex) {
            LOGGER.error("Cannot create Object from XML", ex);
            throw new ConfigurationException("Nem lehet betölteni a mentett konfigurációt");
        }
    }
}
