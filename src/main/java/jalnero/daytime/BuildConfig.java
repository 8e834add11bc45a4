package jalnero.daytime;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
