package jp.melnerex;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
