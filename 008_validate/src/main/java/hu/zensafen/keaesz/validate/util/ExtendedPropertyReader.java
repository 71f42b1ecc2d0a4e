/*
 * Reads a UTF-8 key=value resource from the classpath into a map, picking a locale-specific file
 * by adding the locale's three-letter country code in lower case.
 */
package hu.zensafen.keaesz.validate.util;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtendedPropertyReader { 
	
    private static final Logger LOGGER = LoggerFactory.getLogger(ExtendedPropertyReader.class);

	public static Map<String, String> loadProperty(String resourceName, Locale locale) { 
    	Map<String, String> params = new HashMap<String, String>();
    	
  	    String resourcePath = null;
    	try { 
  	    	/*
  	    	 * Get file from resources folder 
  	    	 */
    		 
	    	 resourcePath = "/"+resourceName + ((locale != null)?"."+locale.getISO3Country().toLowerCase():"") + ".properties";
  	    	 
		     try (InputStream messagePropertyStream = ExtendedPropertyReader.class.getResourceAsStream(resourcePath)) {
		     
		    	 // A missing resource gives a null stream, which the Scanner constructor rejects,
		    	 // so control jumps to the catch and an empty map is returned.
		    	 try (Scanner scanner = new Scanner(messagePropertyStream, "UTF-8")) { 
		    		 while (scanner.hasNextLine()) { 
		    			 String line = scanner.nextLine();
		    			 if (line != null) { 
		    				 int position = line.indexOf("=");
		    				 if (position > 0) { 
		    					 // Splits at the first '=', so "a=b=c" stores key "a" with value
		    					 // "b=c"; lines with no '=' or a leading '=' are skipped, and a
		    					 // repeated key keeps its last value.
		    					 params.put(line.substring(0, position), line.substring(position + 1));
		    				 }
		    			 }
		    		 }
		    	 }
		     } 
    	} catch (Exception e) { 
    		LOGGER.error("Cannot read resource file ["+resourcePath+"]",e);
    	}
    	return params;
    } 
}
