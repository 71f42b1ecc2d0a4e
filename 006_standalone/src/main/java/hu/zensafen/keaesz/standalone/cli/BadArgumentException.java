package hu.zensafen.keaesz.standalone.cli;

import org.apache.commons.cli.ParseException;

/**
 * The class extends the standard ParseException with proper constructor and serialVersionUID
 *
 */
public class BadArgumentException extends ParseException {
  /**
   * Fixed serialVersionUID keeps the serialized form stable across recompiles.
   */
  private static final long serialVersionUID = 7298374981863116955L;

  public BadArgumentException(String message) {
    super(message);
  }
}
