/*
 * Holds a string id and an integer version, set in the constructor and only read through getters.
 */
package jp.melnerex.core;

public class UpdatableEffectVersion {
	private String _id;
	private int _version;

	public UpdatableEffectVersion(String id, int version) {
		_id = id;
		_version = version;
	}

	public String getId() {
		return _id;
	}

	public int getVersion() {
		return _version;
	}
}
