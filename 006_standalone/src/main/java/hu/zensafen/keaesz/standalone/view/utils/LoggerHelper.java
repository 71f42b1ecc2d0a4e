package hu.zensafen.keaesz.standalone.view.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LoggerHelper {

    private LoggerHelper() {

    }

    /**
     * Returns a logger named after the class that called this method.
     */
    public static Logger getLogger() {
        Logger result = null;

        // the calling class is taken from the stack trace of a thrown exception
        try {
            throw new RuntimeException("dummy");
        } catch (RuntimeException e) {
            // Index 0 is this method; index 1 is its immediate caller, so this must be called
            // directly, not through another helper.
            result = LoggerFactory.getLogger(e.getStackTrace()[1].getClassName());
        }

        return result;
    }

}
