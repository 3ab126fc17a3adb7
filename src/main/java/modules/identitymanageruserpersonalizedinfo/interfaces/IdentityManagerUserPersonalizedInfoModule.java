package modules.identitymanageruserpersonalizedinfo.interfaces;

import javax.naming.directory.Attributes;

import modules.identitymanageruserpersonalizedinfo.transferobjects.UserPersonalizedInfo;

/**
 * Implementations tell, from a directory user's attributes, the group, suspension and details of the local user
 * created for it. Every implementation in the registry is asked.
 */
public interface IdentityManagerUserPersonalizedInfoModule {

	public UserPersonalizedInfo processUserInfo(Attributes userAttributes);

}
