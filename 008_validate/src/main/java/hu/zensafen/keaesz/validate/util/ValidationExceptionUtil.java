/*
 * Turns an exception raised during signature validation into a ValidationResult with an indication
 * and a fixed Hungarian sub-indication and error message. The first matching rule wins: exact or
 * substring tests on the exception's message come first, then instanceof tests for the AVDH
 * exception types, then an "Invalid input length" substring test, and otherwise a generic ERROR.
 * ERROR marks input that cannot be checked; INVALID marks content, hash or file name that does not
 * match. Only the exception's own message is examined, never its cause.
 */
package hu.zensafen.keaesz.validate.util;

import hu.zensafen.keaesz.validate.model.ValidationResult;
import hu.zensafen.keaesz.validate.model.ValidationResultEnum;
import hu.zensafen.keaesz.validate.model.avdh.FileNameDifferAVDHException;
import hu.zensafen.keaesz.validate.model.avdh.HashDifferAVDHException;
import hu.zensafen.keaesz.validate.model.avdh.NoAVDHASiCFileException;
import hu.zensafen.keaesz.validate.model.avdh.NoOriginalFileException;
import hu.zensafen.keaesz.validate.model.avdh.NotAnAVDHASiCException;

/**
 * Összetettebb ellenőrzések
 *
 */
public class ValidationExceptionUtil {

	/**
	 * The exception is stored on the result whenever it is non-null. A null exception gives ERROR
	 * with no sub-indication or error message set.
	 */
	public static ValidationResult getErrorValidationResult(Exception ex) { 
		ValidationResult validationResult = new ValidationResult();
		if (ex != null) { 
			validationResult.setValidationError(ex);
			// Order matters: an AVDH exception whose message also matches one of these text tests
			// gets the earlier, message-based result.
			if (isDocumentFormatNotRecognized(ex)) { 
				validationResult.setIndication(ValidationResultEnum.ERROR);
				validationResult.setSubIndication("A dokumentum formátum nem támogatott az ellenőrzéshez.");
				validationResult.setErrorMessage("A dokumentum formátum nem támogatott az ellenőrzéshez.");
			} else if (isMalformedContent(ex)) { 
				validationResult.setIndication(ValidationResultEnum.INVALID);
				validationResult.setSubIndication("Módosult tartalom!");
				validationResult.setErrorMessage("Módosult tartalom!");
			} else if (isMessageDigestAttributeValueDoesNotMatchCalculatedValue(ex)) { 
				validationResult.setIndication(ValidationResultEnum.INVALID);
				validationResult.setSubIndication("A számolt és a dokumentumban lévő hash nem egyezik meg!");
				validationResult.setErrorMessage("A számolt és a dokumentumban lévő hash nem egyezik meg!");
			} else if (isContentTypeAttributeMissing(ex)) { 
				validationResult.setIndication(ValidationResultEnum.ERROR);
				validationResult.setSubIndication("A content-type attributumnak is jelen kell lennie az aláírás esetén!");
				validationResult.setErrorMessage("A content-type attributumnak is jelen kell lennie az aláírás esetén!");
			} else if (ex instanceof NotAnAVDHASiCException) { 
				validationResult.setIndication(ValidationResultEnum.ERROR);
				validationResult.setSubIndication("Nem AVDH ASiC fájl került megadásra!");
				validationResult.setErrorMessage("Nem AVDH ASiC fájl került megadásra!");
			} else if (ex instanceof NoOriginalFileException) { 
				validationResult.setIndication(ValidationResultEnum.ERROR);
				validationResult.setSubIndication("Nincs eredeti fájl megadva!");
				validationResult.setErrorMessage("Nincs eredeti fájl megadva!");	
			} else if (ex instanceof NoAVDHASiCFileException) { 
				validationResult.setIndication(ValidationResultEnum.ERROR);
				validationResult.setSubIndication("Nincs AVDH ASiC fájl megadva AVDH ASiC ellenőrzés esetén!");
				validationResult.setErrorMessage("Nincs AVDH ASiC fájl megadva AVDH ASiC ellenőrzés esetén!");
			} else if (ex instanceof HashDifferAVDHException) { 
				validationResult.setIndication(ValidationResultEnum.INVALID);
				validationResult.setSubIndication("AVDH dokumentum hash eltér (nem az átadott dokumentum lett aláírva)!");
				validationResult.setErrorMessage("AVDH dokumentum hash eltér (nem az átadott dokumentum lett aláírva)!");
			} else if (ex instanceof FileNameDifferAVDHException) { 
				validationResult.setIndication(ValidationResultEnum.INVALID);
				validationResult.setSubIndication("AVDH dokumentumban foglalt fájlnév eltér a csatolt fájlnévtől!");
				validationResult.setErrorMessage("AVDH dokumentumban foglalt fájlnév eltér a csatolt fájlnévtől!");
			} else if (isInvalidInputLength(ex)) { 
				validationResult.setIndication(ValidationResultEnum.INVALID);
				validationResult.setSubIndication("Nem megfelelő formátumú aláírás!");
				validationResult.setErrorMessage("Nem megfelelő formátumú aláírás!");
			} else { 
				validationResult.setIndication(ValidationResultEnum.ERROR);
				validationResult.setSubIndication("Dokumentum aláírás ellenőrzése nem végrehajtható!");
				validationResult.setErrorMessage(ex.getMessage());
			}
		} else { 
			validationResult.setIndication(ValidationResultEnum.ERROR);
		}
		return validationResult;
	}

	/**
	 * Substring test, checked after the AVDH instanceof branches, so it only applies to exceptions
	 * of none of those types.
	 */
	private static boolean isInvalidInputLength(Exception ex) {
		boolean response = false;
		if ((ex != null) && (ex.getMessage() != null) && (ex.getMessage().contains("Invalid input length"))) {
			response = true;
		}
		return response;
	}

	/**
	 * The whole message must equal the text; extra words or a null message give false. It is
	 * public, so callers can test an exception without building a result.
	 */
	public static boolean isDocumentFormatNotRecognized(Exception ex) {
		boolean response = false;
		if ((ex != null) && (ex.getMessage() != null) && "Document format not recognized/handled".equals(ex.getMessage())) {
			response = true;
		}
		return response;
	}

	/**
	 * Substring test, unlike the equality tests here, so text around "Malformed content." still
	 * matches.
	 */
	public static boolean isMalformedContent(Exception ex) { 
		boolean response = false;
		if ((ex != null) && (ex.getMessage() != null) && (ex.getMessage().contains("Malformed content."))) { 
			response = true;
		}
		return response;
	}

	/**
	 * Exact, case-sensitive comparison of the whole message; a null exception or message gives
	 * false.
	 */
	public static boolean isMessageDigestAttributeValueDoesNotMatchCalculatedValue(Exception ex) { 
		boolean response = false;
		if ((ex != null) && (ex.getMessage() != null) && "message-digest attribute value does not match calculated value".equals(ex.getMessage())) { 
			response = true;
		}
		return response;
	}

	/**
	 * Like the digest test, this needs the whole message to equal the text exactly.
	 */
	public static boolean isContentTypeAttributeMissing(Exception ex) { 
		boolean response = false;
		if ((ex != null) && 
				(ex.getMessage() != null) && 
						("The content-type attribute type MUST be present whenever signed attributes are present in signed-data".equals(ex.getMessage()))
							) { 
			response = true;
		}
		return response;
		
	}
}
