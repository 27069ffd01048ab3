/*
 * Reads the OS name and architecture once per instance, lowercased, and answers platform checks
 * from them; main prints all four checks to standard error.
 */
package kz.belsavio.iola.applet;

public class SystemInfo {

	public final String osName = System.getProperty("os.name").toLowerCase();
	
	public final String osArchitecture = System.getProperty("os.arch").toLowerCase();
	
	public boolean isWindows() {
		return osName.contains("windows");
	}
	
	public boolean isSolaris() {
		return osName.contains("solaris");
	}
	
	/**
	 * Exact match only, so an architecture such as "i386" or "x86_64" makes both is32bit and
	 * is64bit false.
	 */
	public boolean is32bit() {
		return osArchitecture.equals("x86");
	}
	
	public boolean is64bit() {
		return osArchitecture.equals("amd64");
	}
	
	public static void main(String[] args) {
		SystemInfo info = new SystemInfo();
		
		System.err.println(info.isSolaris());
		System.err.println(info.isWindows());
		System.err.println(info.is32bit());
		System.err.println(info.is64bit());
	}
}
