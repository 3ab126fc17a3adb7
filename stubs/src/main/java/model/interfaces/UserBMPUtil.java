// Stand-in for the host application's data model: the lookup of the user entity bean's home.
package model.interfaces;

import javax.naming.NamingException;

public class UserBMPUtil {

	public static UserBMPLocalHome getLocalHome() throws NamingException {
		return new UserBMPLocalHome();
	}
}
