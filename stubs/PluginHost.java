// Stands in for the FTP server that loads the plug-in: it does the server's part and no more.
// Run as: java -cp target/classes PluginHost <path> [<filename filters>]

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JFrame;

import DiskUsage.Start;

public class PluginHost {
	public static void main( String[] args )
			throws Exception {
		if( args.length == 0 ) {
			System.out.println( "Usage: PluginHost <path> [<filename filters>]" );
			return;
		}
		final Start plugin = new Start();
		// Set up as an administrator would: the defaults with the plug-in and its debug output on.
		Properties settings = plugin.getDefaults();
		settings.put( "enabled", "true" );
		settings.put( "debug", "true" );
		plugin.setSettings( settings );

		Properties quota = new Properties();
		quota.put( "action", "getUsedQuota" );
		quota.put( "realPath", args[0] );
		plugin.run( quota );
		System.out.println( "usedQuota: " + quota.getProperty( "usedQuota" ) );

		Properties serverSettings = new Properties();
		serverSettings.put( "filename_filters_str", args.length > 1 ? args[1] : "" );
		Properties login = new Properties();
		login.put( "action", "afterLogin" );
		login.put( "server_settings", serverSettings );
		plugin.run( login );
		System.out.println( "filename_filters_str:\n" + serverSettings.getProperty( "filename_filters_str" ) );

		if( GraphicsEnvironment.isHeadless() ) {
			return;
		}
		JFrame frame = new JFrame( "DiskUsage preferences" );
		frame.add( plugin.getPrefsPanel(), BorderLayout.CENTER );
		JButton test = new JButton( "Test" );
		test.addActionListener( e -> plugin.testSettings() );
		frame.add( test, BorderLayout.SOUTH );
		frame.addWindowListener( new WindowAdapter() {
			@Override
			public void windowClosing( WindowEvent e ) {
				System.out.println( "Saved settings: " + plugin.getSettings() );
			}
		} );
		frame.setDefaultCloseOperation( JFrame.DISPOSE_ON_CLOSE );
		frame.setSize( 640, 560 );
		frame.setVisible( true );
	}
}
