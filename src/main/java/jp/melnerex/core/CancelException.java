/*
 * Checked exception that adds no members to Exception.
 */
package jp.melnerex.core;

public class CancelException extends Exception {

}
