/*
 * Drives the plug-in class Start through its settings, its preferences panel and its run entry
 * point, checking each against temporary folders and captured console output. The plugin helper
 * builds an instance from its defaults, and quota builds the property set for a used-quota
 * request. Per these tests, run reads the action from that set and writes its answer back into the
 * same object. The panel walker finds check boxes by label and gathers all text-area text, so the
 * tests need not know the panel layout.
 */
package DiskUsage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JTextArea;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StartTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// Set up as the server does: the defaults, with enabled turned on or off.
	private static Start plugin( boolean enabled )
			throws Exception {
		Start plugin = new Start();
		Properties settings = plugin.getDefaults();
		settings.put( "enabled", "" + enabled );
		settings.put( "debug", "true" );
		plugin.setSettings( settings );
		return plugin;
	}

	/**
	 * Walks depth first. The JCheckBox branch comes before the Container branch, so boxes are
	 * never descended into. A later box with the same label replaces an earlier one in the map.
	 */
	private static void collect( Container c, Map<String, JCheckBox> boxes, StringBuilder text ) {
		for( Component child : c.getComponents() ) {
			if( child instanceof JCheckBox ) {
				boxes.put( ( ( JCheckBox )child ).getText(), ( JCheckBox )child );
			}
			else if( child instanceof JTextArea ) {
				text.append( ( ( JTextArea )child ).getText() );
			}
			else if( child instanceof Container ) {
				collect( ( Container )child, boxes, text );
			}
		}
	}

	@Test
	public void settingsRoundTripThroughPanelBoxes()
			throws Exception {
		Start plugin = plugin( true );
		assertEquals( "1.0", plugin.get( "version" ) );
		Map<String, JCheckBox> boxes = new HashMap<String, JCheckBox>();
		StringBuilder about = new StringBuilder();
		collect( plugin.getPrefsPanel(), boxes, about );
		assertTrue( boxes.get( "Enabled" ).isSelected() );
		assertTrue( boxes.get( "Debug" ).isSelected() );
		assertFalse( boxes.get( "Force cache refresh" ).isSelected() );
		assertTrue( about.toString().contains( "net.milenix.diskusage.DiskUsage.getDiskUsage" ) );

		// The test expects getSettings to reflect the box state directly, with no separate save
		// step, while version stays at "1.0".
		boxes.get( "Enabled" ).setSelected( false );
		Properties saved = plugin.getSettings();
		assertEquals( "false", saved.getProperty( "enabled" ) );
		assertEquals( "1.0", saved.getProperty( "version" ) );

		// The value is upper case, so this also checks that the box is ticked for "TRUE" and not
		// only for "true".
		saved.put( "forceCacheRefresh", "TRUE" );
		plugin.setSettings( saved );
		assertTrue( boxes.get( "Force cache refresh" ).isSelected() );
	}

	@Test
	public void usedQuotaHonoursForceRefreshAndLogsWithDebug()
			throws Exception {
		File root = tmp.newFolder();
		Files.write( new File( root, "f" ).toPath(), new byte[100] );
		Start plugin = plugin( true );
		Properties arg = quota( root );
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Common.debug prints to System.out, so swapping the stream captures the plug-in's debug
		// line. Autoflush makes sure the line reaches the buffer before it is read.
		System.setOut( new PrintStream( out, true ) );
		try {
			// run returns null here and puts the quota into arg instead.
			assertNull( plugin.run( arg ) );
		}
		finally {
			System.setOut( old );
		}
		assertEquals( "100", arg.getProperty( "usedQuota" ) );
		assertTrue( out.toString().contains( "DiskUsage: Used disk space for path " + root + ": 100" ) );

		// a cache that looks fresh is rewritten only when forced
		Files.write( new File( root, "g" ).toPath(), new byte[50] );
		// Setting the cache time 10 seconds past the folder's makes the cache look fresh. Without
		// forcing, the 50 bytes of g would be missed; 150 = 100 + 50 shows that a rewrite
		// happened.
		new File( root, ".du" ).setLastModified( root.lastModified() + 10000 );
		Properties settings = plugin.getSettings();
		settings.put( "forceCacheRefresh", "true" );
		plugin.setSettings( settings );
		arg = quota( root );
		plugin.run( arg );
		assertEquals( "150", arg.getProperty( "usedQuota" ) );
	}

	@Test
	public void disabledPluginSetsNoQuota()
			throws Exception {
		Properties arg = quota( tmp.newFolder() );
		// A disabled plug-in still returns null but leaves usedQuota unset.
		assertNull( plugin( false ).run( arg ) );
		assertNull( arg.getProperty( "usedQuota" ) );
	}

	@Test
	public void afterLoginMergesCacheFiltersOnce()
			throws Exception {
		Start plugin = plugin( true );
		Properties serverSettings = new Properties();
		serverSettings.put( "filename_filters_str", "b\n;a;" );
		Properties arg = new Properties();
		arg.put( "action", "afterLogin" );
		arg.put( "server_settings", serverSettings );
		// Expected result: the four prefixed .du entries plus the given names a and b, each once,
		// each ending in ";\n", in sorted order, with the blank pieces of the input dropped.
		String expected = ":DS:.du;\n:LS:.du;\n:RS:.du;\n:US:.du;\na;\nb;\n";
		plugin.run( arg );
		assertEquals( expected, serverSettings.getProperty( "filename_filters_str" ) );
		// A second run on the already merged value must give the same string, so no entry is added
		// twice.
		plugin.run( arg );
		assertEquals( expected, serverSettings.getProperty( "filename_filters_str" ) );
	}

	private static Properties quota( File path ) {
		Properties arg = new Properties();
		arg.put( "action", "getUsedQuota" );
		arg.put( "realPath", path.getPath() );
		return arg;
	}
}
