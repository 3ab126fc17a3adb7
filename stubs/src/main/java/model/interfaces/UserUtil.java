// Stand-in for the host application's data model: the lookup of the user home.
package model.interfaces;

import javax.naming.NamingException;

public class UserUtil {

	public static UserBMPLocalHome getLocalHome() throws NamingException {
		return new UserBMPLocalHome();
	}
}
