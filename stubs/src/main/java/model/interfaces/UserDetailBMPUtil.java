// Stand-in for the host application's data model: the lookup of the user detail home.
package model.interfaces;

import javax.naming.NamingException;

public class UserDetailBMPUtil {

	public static UserDetailBMPLocalHome getLocalHome() throws NamingException {
		return new UserDetailBMPLocalHome();
	}
}
