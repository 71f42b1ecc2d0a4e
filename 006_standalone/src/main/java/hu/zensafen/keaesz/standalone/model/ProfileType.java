/*
 * Categories a Profile can take; Profile defaults to OTHER.
 */
package hu.zensafen.keaesz.standalone.model;

public enum ProfileType {
   SIMPLE_MODE, SIMPLE_MODE_WITH_TIMESTAMP, EXTEND, OTHER
}
