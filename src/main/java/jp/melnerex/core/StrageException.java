/*
 * Checked exception built from either a cause or a message.
 */
package jp.melnerex.core;

public class StrageException extends Exception{
	public StrageException(Exception e){
		super(e);
	}
	
	public StrageException(String msg){
		super(msg);
	}
	

}
