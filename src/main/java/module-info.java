/**
 * Declares the CrossFire module's dependencies and exports only com.seltezo.xwd to other modules.
 */
module CrossFire {
	requires java.prefs;
	requires transitive java.desktop;
	requires transitive java.xml;
	requires org.json;
	// Static means this is needed to compile but optional at run time.
	requires static MRJToolkitStubs;
	exports com.seltezo.xwd;
}
