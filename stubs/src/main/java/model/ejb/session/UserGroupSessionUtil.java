// Stand-in for the host application's data model: the lookup of the user and group session bean, which is its own home.
package model.ejb.session;

import javax.ejb.CreateException;
import javax.naming.NamingException;

public class UserGroupSessionUtil {

	public static UserGroupSessionUtil getLocalHome() throws NamingException {
		return new UserGroupSessionUtil();
	}

	public UserGroupSessionLocal create() throws CreateException {
		return new UserGroupSessionLocal();
	}
}
