package hu.zensafen.keaesz.validate.model;

/**
 * Outcome of a signature check. The code is the exit status of the command line check (0..255, VALID
 * is 0; 255 stays free for the -1 of a failed run).
 */
public enum ValidationResultEnum {
    VALID(0),
    INVALID(1),
    INDETERMINATE(2),
    NO_SIGNATURE(3),
    DOCUMENT_NOT_HANDLED(4),
    ERROR(5);

    private final int code;

    ValidationResultEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
