module CrossFire {
	requires java.prefs;
	// Transitive, so modules reading this one can also use the Swing, AWT and XML types.
	requires transitive java.desktop;
	requires transitive java.xml;
	exports com.seltezo.xwd;
}
