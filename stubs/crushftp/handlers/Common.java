// Stands in for the FTP server's class of this name, which the server hands in at run time;
// only the member that the plug-in calls.
package crushftp.handlers;

public class Common {
	public static void debug( int level, String s ) {
		System.out.println( s );
	}
}
