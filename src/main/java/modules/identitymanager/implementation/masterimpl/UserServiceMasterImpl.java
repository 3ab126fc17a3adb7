/*
 * Supplies the user listing shared by the concrete user services: each call creates a user-group
 * session bean from its local home, wraps its result in an IMUserIterator, and rethrows lookup,
 * creation and finder failures as ModuleException.
 */
package modules.identitymanager.implementation.masterimpl;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.FinderException;
import javax.naming.NamingException;

import model.ejb.session.UserGroupSessionLocal;
import model.ejb.session.UserGroupSessionUtil;
import model.transferobjects.IMUserIterator;

import modules.exceptions.ModuleException;
import modules.identitymanager.interfaces.UserService;

public abstract class UserServiceMasterImpl implements UserService {

	public IMUserIterator getAll() throws ModuleException {
		IMUserIterator result = null;
		try {
			UserGroupSessionLocal usrLocal = UserGroupSessionUtil
					.getLocalHome().create();
			// The session result is an untyped collection handed directly to the iterator, with no
			// filtering.
			Collection users = usrLocal.getAllUsers();
			result = new IMUserIterator(users);
		} catch (CreateException e) {
			throw new ModuleException(e);
		} catch (NamingException e) {
			throw new ModuleException(e);
		} catch (FinderException e) {
			throw new ModuleException(e);
		}
		return result;
	}

}
