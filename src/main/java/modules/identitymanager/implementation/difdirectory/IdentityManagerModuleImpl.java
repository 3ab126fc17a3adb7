/*
 * Exposes the DIF directory identity manager, with group and user services that are each created
 * on first request and reused, fixed answers about its capabilities, and a read-only flag read
 * from the LDAP configuration.
 */
package modules.identitymanager.implementation.difdirectory;

import modules.exceptions.ModuleException;
import modules.identitymanager.implementation.util.LDAPConfigurations;
import modules.identitymanager.interfaces.GroupService;
import modules.identitymanager.interfaces.IdentityManagerModule;
import modules.identitymanager.interfaces.UserService;

/**
 *  Base implementation with DIF Directory.
 * 
 */
public class IdentityManagerModuleImpl implements IdentityManagerModule {
	
	/**
	 * Stays null until group() first runs; later calls return the same instance.
	 */
	private GroupServiceImpl groupService = null;
	private UserServiceImpl userService = null;
	
	public String getIdentityManagerModuleName() {
		return "DIF";
	}

	public GroupService group(){
		if(groupService == null) groupService = new GroupServiceImpl(); 
		return groupService;
	}

	public Boolean hasHierarchyStructure() throws ModuleException {
		throw new ModuleException("This method is not supported by this implementation!");
	}
	
	public Boolean isPasswordAvailable() {
		return true;
	}

	public Boolean isReadOnly() {
		// Read-only unless the setting is exactly "FALSE", case-sensitive, so null, "false" or any
		// other value gives true.
		return !"FALSE".equals(LDAPConfigurations.getReadOnly());
	}

	public UserService user(){
		if(userService == null) userService = new UserServiceImpl(); 
		return userService;
	}
}
