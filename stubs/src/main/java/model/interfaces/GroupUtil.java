// Stand-in for the host application's data model: the lookup of the group home.
package model.interfaces;

import javax.naming.NamingException;

public class GroupUtil {

	public static GroupLocalHome getLocalHome() throws NamingException {
		return new GroupLocalHome();
	}
}
