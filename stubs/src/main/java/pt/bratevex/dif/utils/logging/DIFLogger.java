// Stand-in for the host framework's logger: hands on to commons-logging.
package pt.bratevex.dif.utils.logging;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DIFLogger {

	public static Log getLogger() {
		return LogFactory.getLog("DIF");
	}
}
