// Stand-in for the platform's NateRecordType: the nwNateId value that marks a live row.
package net.sysaza.dataaccess.nate;

public final class NateRecordType {

	public static final String LIVE_NATE_ID = "live";

	private NateRecordType() {
	}
}
