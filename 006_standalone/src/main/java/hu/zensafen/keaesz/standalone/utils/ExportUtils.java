/*
 * Writes a list of validation results to a CSV file: a header row, then one row per result with
 * file name, result and error message. Fields are separated by the configured export delimiter, or
 * by ; when none is set.
 */
package hu.zensafen.keaesz.standalone.utils;

import hu.zensafen.keaesz.standalone.config.VeltavoPropertyProvider;
import hu.zensafen.keaesz.standalone.model.ValidationResultWrapper;

import java.io.File;
import java.io.FileWriter;

import javafx.collections.ObservableList;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExportUtils.class);

    private static final String CHECK_RESULT_HEADER = "Fájlnév--Eredmény--Hiba";

    private static final String NEW_LINE_SEPARATOR = "\n";

    //Delimiter used in CSV file
    private static final String DEFAULT_DELIMITER = ";";

    /**
     * Ellenőrzés eredmények exportálása CSV fájlba.
     *
     * @param resultList
     * @param file
     * @return boolean
     */
    public static boolean exportCheckResults(ObservableList<ValidationResultWrapper> resultList, File file) {
        String delimiter = VeltavoPropertyProvider.getInstance().getConfiguration().getGeneralSettings().getExportDelimiter();
        delimiter = StringUtils.isNotBlank(delimiter) ? delimiter : DEFAULT_DELIMITER;
        try {
            // FileWriter uses the platform default encoding and replaces any existing file
            // content.
            try (FileWriter fileWriter = new FileWriter(file)) {
                // With the default delimiter the header becomes Fájlnév;Eredmény;Hiba, and unlike
                // the data rows it is not quoted.
                fileWriter.append(CHECK_RESULT_HEADER.replaceAll("--", delimiter));
                fileWriter.append(NEW_LINE_SEPARATOR);
                for (ValidationResultWrapper data : resultList) {
                    fileWriter.append(escapeData(data.getFilename()));
                    fileWriter.append(delimiter);
                    fileWriter.append(escapeData(data.getResult()));
                    fileWriter.append(delimiter);
                    fileWriter.append(escapeData(data.getErrorMessage()));
                    fileWriter.append(NEW_LINE_SEPARATOR);
                }
                fileWriter.flush();
                return true;
            }
        } catch (Exception ex) {
            // Any failure, including one while opening the file, is logged and reported as false
            // instead of thrown.
            LOGGER.error("Hiba az eredmények exportálása közben", ex);
            return false;
        }
    }

    /**
     * Every field is quoted, so delimiters and line breaks inside a value stay in one cell. For
     * example, a"b becomes "a""b", and null becomes an empty quoted field.
     */
    private static String escapeData(String data) {
        // quotes inside a quoted CSV field are doubled
        return "\"" + (data == null ? "" : data.replace("\"", "\"\"")) + "\"";
    }

}
