// Stand-in for the host application's data model: the lookup of the group entity bean's home.
package model.interfaces;

import javax.naming.NamingException;

public class GroupBMPUtil {

	public static GroupBMPLocalHome getLocalHome() throws NamingException {
		return new GroupBMPLocalHome();
	}
}
