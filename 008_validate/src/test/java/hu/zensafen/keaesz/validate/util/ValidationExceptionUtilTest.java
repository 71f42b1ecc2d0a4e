/*
 * Checks that ValidationExceptionUtil.getErrorValidationResult turns each listed exception into
 * the expected indication and message, and keeps the exception itself in the result.
 */
package hu.zensafen.keaesz.validate.util;

import static hu.zensafen.keaesz.validate.model.ValidationResultEnum.*;
import static org.junit.Assert.assertEquals;

import eu.europa.esig.dss.DSSException;
import hu.zensafen.keaesz.validate.model.ValidationResult;
import hu.zensafen.keaesz.validate.model.avdh.NoAVDHASiCFileException;
import hu.zensafen.keaesz.validate.model.avdh.NoOriginalFileException;

import org.junit.Test;

public class ValidationExceptionUtilTest {

	@Test
	public void eachExceptionMapsToItsIndicationAndText() {
		// Each row holds the exception, the expected indication and the expected message. In the
		// last row the expected message is the exception's own text rather than a fixed Hungarian
		// one.
		Object[][] cases = {
				{ new DSSException("Malformed content."), INVALID, "Módosult tartalom!" },
				{ new DSSException("message-digest attribute value does not match calculated value"), INVALID, "A számolt és a dokumentumban lévő hash nem egyezik meg!" },
				{ new DSSException("The content-type attribute type MUST be present whenever signed attributes are present in signed-data"), ERROR, "A content-type attributumnak is jelen kell lennie az aláírás esetén!" },
				{ new NoOriginalFileException(), ERROR, "Nincs eredeti fájl megadva!" },
				{ new NoAVDHASiCFileException(), ERROR, "Nincs AVDH ASiC fájl megadva AVDH ASiC ellenőrzés esetén!" },
				{ new DSSException("Invalid input length 3"), INVALID, "Nem megfelelő formátumú aláírás!" },
				{ new DSSException("Unable to load the LOTL"), ERROR, "Unable to load the LOTL" } };
		// The first failing row ends the test, so rows after it are not checked until it passes.
		for (Object[] c : cases) {
			ValidationResult r = ValidationExceptionUtil.getErrorValidationResult((Exception) c[0]);
			assertEquals(c[1], r.getIndication());
			assertEquals(c[2], r.getErrorMessage());
			// Exceptions do not override equals, so this assertion needs the very same instance
			// back, not a copy.
			assertEquals(c[0], r.getValidationError());
		}
	}
}
