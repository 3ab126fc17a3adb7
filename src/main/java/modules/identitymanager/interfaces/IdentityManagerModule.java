package modules.identitymanager.interfaces;

import modules.exceptions.ModuleException;

/**
 * All modules must implement the methods declared here in order to be able to correctly function within the system
 * The methods must be implemented as interface implementations at the concrete module root class
 */
public interface IdentityManagerModule {

	/**
	 * Returns null if the service is not available, or the service itself.
	 * @return
	 */
	public UserService user();

	/**
	 * Returns null if the service is not available, or the service itself.
	 * 
	 * @return
	 */
	public GroupService group();

	/**
	 * Returns information on whether the password feature is available for
	 * this implementation of an Identity Manager
	 * 
	 * @return boolean
	 */
	public Boolean isPasswordAvailable();

	/**
	 * Returns whether this Identity Manager is read only or not
	 * @return
	 */
	public Boolean isReadOnly();

	/**
	 * Returns true if the group in this identity manager has a parent, false if not
	 * @return
	 * @throws ModuleException
	 */
	public Boolean hasHierarchyStructure() throws ModuleException;

	/**
	 * Name of the Identity Manager
	 * @return
	 */
	public String getIdentityManagerModuleName();

}
