/*
 * Plugin entry point that keeps its settings in a Properties map and, when enabled, handles calls
 * passed to run as a Properties argument. A "getUsedQuota" call computes the cached disk usage of
 * the given real path and writes it back into the same map as "usedQuota". An "afterLogin" call
 * merges entries that hide the cache file into the server's filename filter string. The GUI panel
 * is created lazily by getPrefsPanel; once it exists, settings flow through its check boxes in
 * both directions.
 */
package DiskUsage;

import crushftp.handlers.Common;

import java.io.File;
import java.io.Serializable;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.milenix.diskusage.DiskUsage;

@SuppressWarnings("serial")
public class Start
		implements Serializable {
	/**
	 * Starts empty; run and debug call equalsIgnoreCase on the "enabled", "debug" and
	 * "forceCacheRefresh" values, so setSettings must supply those keys before run is called.
	 */
	Properties settings = new Properties();
	String version = "1.0";
	GUI g = null;

	public Start() {
	}

	/**
	 * Every switch defaults to "false", so the plugin does nothing until it is enabled.
	 */
	public Properties getDefaults() {
		Properties p = new Properties();

		p.put( "enabled", "false" );
		p.put( "debug", "false" );
		p.put( "forceCacheRefresh", "false" );

		p.put( "version", version );

		return p;
	}

	public void setSettings( Properties settings )
			throws Exception {
		this.settings = settings;
		if( g != null ) {
			g.setSettings( settings );
		}
	}

	public Properties getSettings() {
		if( g != null ) {
			// Once the panel exists, its check boxes replace the stored map wholesale. The version
			// is stamped afterwards, so the map that comes from the GUI carries it too.
			settings = g.getSettings();
		}
		settings.put( "version", version );
		return settings;
	}

	public JPanel getPrefsPanel() {
		if( g == null ) {
			g = new GUI();
		}
		// Reapplies the stored settings each time the panel is fetched, so a reused panel shows
		// the latest values.
		g.setParent( this );
		g.setSettings( settings );
		return g;
	}

	public Object run( Properties arg ) {
		// When disabled, the call returns before reading any action, so arg is left untouched.
		if( !settings.getProperty( "enabled" ).equalsIgnoreCase( "true" ) ) {
			return null;
		}
		String action = arg.getProperty( "action", "" );
		if( action.equals( "getUsedQuota" ) ) {
			String realPath = arg.getProperty( "realPath" );
			try {
				boolean forceCacheRefresh = settings.getProperty( "forceCacheRefresh" ).equalsIgnoreCase( "true" );
				long usedQuota = DiskUsage.getDiskUsage( new File( realPath ), forceCacheRefresh );
				// The result travels back through the caller's own map; the method itself still
				// returns null.
				arg.setProperty( "usedQuota", "" + usedQuota );
				debug( "DiskUsage: Used disk space for path " + realPath + ": " + usedQuota );
			}
			catch( Exception ex ) {
				// Failures are logged whether or not debug is on, and "usedQuota" stays unset in
				// arg.
				log( "DiskUsage plugin error: " + ex.toString() );
				log( "DiskUsage plugin path:" + realPath );
			}
		}
		else if( action.equals( "afterLogin" ) ) {
			// Update the default filename filters for a remote logged in user to include
			// the plugins own filename filters.

			Properties serverSettings = ( Properties )arg.get( "server_settings" );
			String filenameFilters = serverSettings.getProperty( "filename_filters_str" );
			Set<String> filters = new TreeSet<String>();
			// Splits on both newlines and semicolons, trims each entry and drops blanks. The
			// TreeSet sorts the entries and removes duplicates, so "b;\na;\nb" yields a and b.
			for( StringTokenizer lines = new StringTokenizer( filenameFilters, "\n;" ); lines.hasMoreTokens(); ) {
				String f = lines.nextToken().trim();
				if( f.length() != 0 ) {
					filters.add( f );
				}
			}
			// Add the plugin specific filename filters
			filters.add( ":LS:" + DiskUsage.CACHE_FILE_NAME );
			filters.add( ":RS:" + DiskUsage.CACHE_FILE_NAME );
			filters.add( ":US:" + DiskUsage.CACHE_FILE_NAME );
			filters.add( ":DS:" + DiskUsage.CACHE_FILE_NAME );

			StringBuilder buf = new StringBuilder();
			// Each filter is written back followed by ";\n". Running afterLogin again on the
			// result gives the same text, because the four cache entries parse back into the set
			// as duplicates.
			for( String f : filters ) {
				buf.append( f );
				buf.append( ";\n" );
			}
			serverSettings.put( "filename_filters_str", buf.toString() );
			debug( "DiskUsage: Setting filename filters to " + buf.toString() );
		}
		return null;
	}

	public void testSettings() {
		JOptionPane.showMessageDialog( null, "OK", "Alert", JOptionPane.INFORMATION_MESSAGE );
	}

	public String get( String key ) {
		return settings.getProperty( key );
	}

	private void debug( String string ) {
		// Debug output is printed only when the "debug" key is present and equals "true" in any
		// letter case.
		if( settings.getProperty( "debug" ).equalsIgnoreCase( "true" ) ) {
			Common.debug( 0, string );
		}
	}
	private void log( String string ) {
		Common.debug( 0, string );
	}
}
