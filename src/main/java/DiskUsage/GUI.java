/*
 * Builds the preferences panel for the disk usage plugin: a row of three check boxes at the top
 * and a read-only, wrapped "About" text below it. getSettings turns the current box states into a
 * Properties map of "true"/"false" strings under the keys enabled, debug and forceCacheRefresh.
 * setSettings reads the same three keys back into the boxes, so the two calls round-trip. Besides
 * the boxes, the panel only holds a parent reference that is set from outside.
 */
package DiskUsage;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class GUI
		extends JPanel {
	/**
	 * Exceptions from jbInit are printed and swallowed, so construction does not fail on them but
	 * the panel may be left partly built.
	 */
	public GUI() {
		try {
			jbInit();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	Object parent = null;
	private JCheckBox enabled = new JCheckBox( "Enabled" );
	private JCheckBox debugMode = new JCheckBox( "Debug" );
	private JCheckBox forceCacheRefresh = new JCheckBox( "Force cache refresh" );

	public void setParent( Object parent ) {
		this.parent = parent;
	}

	/**
	 * The outer BorderLayout puts the check box row at NORTH and the description at CENTER, with a
	 * 6-pixel empty margin on every side.
	 */
	void jbInit() throws Exception {
		this.setLayout( new BorderLayout() );
		this.setBorder( BorderFactory.createEmptyBorder( 6, 6, 6, 6 ) );

		forceCacheRefresh.setToolTipText( "Use temporarily if cache files for some reason are out of sync." );
		debugMode.setToolTipText( "Print calculated disk usage for given path to log" );

		// ============= //
		// Button panel. //
		// ============= //
		JPanel buttonPanel = new JPanel( new FlowLayout( FlowLayout.LEADING ) );

		buttonPanel.add( enabled );

		buttonPanel.add( debugMode );

		buttonPanel.add( forceCacheRefresh );

		this.add( buttonPanel, BorderLayout.NORTH );

		// ============== //
		// Description... //
		// ============== //
		JTextArea description = new JTextArea(
				"This plugin accelerates getting disk usage for given path by storing a cache file called \".du\" in each directory under given path. " +
				"Reading the cache file is far faster than listing the directory content. To ensure that users can't view or modify " +
				"the cache file, the plugin also installs filename filters for it.\n\n" +
				"The cache file contains the number of used bytes in that directory alone. It also lists the subdirectories of that directory. It is " +
				"refreshed on demand if it is missing or if the last modified date of its parent directory differs from the last modified date of the " +
				"cache file. The file system ensures that any change to a directory touches the last modified date of the directory. The exception being if a file is updated. " +
				"However CrushFTP ensures that the last modified date of a directory is touched for any operation that affects the directory contents, therefore, this way of cacheing disk usage should be tight.\n\n" +
				"Remember to set 'Real File Quota' in order for the plugin to work!\n" +
				"\nCommand line usage:\n java -jar DiskUsage.jar [-f | -d] <path>\n-f forces refresh and -d deletes all cache files.\n" +
				"\nAPI usage:\nnet.milenix.diskusage.DiskUsage.getDiskUsage(File path, boolean forceCacheRefresh);\n" +
				"\n/Jane Doe, Example Software AB (jane@vendor.example)" );
		description.setEditable( false );
		description.setWrapStyleWord( true );
		description.setLineWrap( true );
		// A non-opaque text area lets the panel background show through, so the text reads as a
		// label rather than an input field.
		description.setOpaque( false );
		Font f = description.getFont();
		// Shrinks the text two points below the inherited size; a 12-point default font becomes 10
		// points. Passing a float to deriveFont keeps the family and style.
		description.setFont( f.deriveFont( f.getSize2D() - 2 ) );
		description.setBorder( BorderFactory.createCompoundBorder( BorderFactory.createTitledBorder( "About" ),
				BorderFactory.createEmptyBorder( 6, 6, 6, 6 ) ) );
		JPanel descPanel = new JPanel( new BorderLayout() );
		// Wrapping the text area in its own BorderLayout panel at NORTH keeps it at its preferred
		// height instead of stretching to fill the whole center region.
		descPanel.add( description, BorderLayout.NORTH );
		this.add( descPanel, BorderLayout.CENTER );
	}

	public Properties getSettings() {
		Properties p = new Properties();

		// Concatenating with an empty string stores the boolean as the text "true" or "false",
		// which is what setSettings and the plugin compare against.
		p.put( "enabled", enabled.isSelected() + "" );
		p.put( "debug", debugMode.isSelected() + "" );
		p.put( "forceCacheRefresh", forceCacheRefresh.isSelected() + "" );

		return p;
	}

	public void setSettings( Properties p ) {
		// All three keys must be present, because getProperty returns null for a missing key and
		// calling equalsIgnoreCase on null throws NullPointerException. Any value other than
		// "true", in any letter case, clears the box.
		enabled.setSelected( p.getProperty( "enabled" ).equalsIgnoreCase( "true" ) );
		debugMode.setSelected( p.getProperty( "debug" ).equalsIgnoreCase( "true" ) );
		forceCacheRefresh.setSelected( p.getProperty( "forceCacheRefresh" ).equalsIgnoreCase( "true" ) );
	}
}
