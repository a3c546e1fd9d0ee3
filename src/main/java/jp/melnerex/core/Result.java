/*
 * Callback with one method for a successful outcome and one for a failed outcome.
 */
package jp.melnerex.core;

public interface Result {
	void success();
	
	void fail();
}
