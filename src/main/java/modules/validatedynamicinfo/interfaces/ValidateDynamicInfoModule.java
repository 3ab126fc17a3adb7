package modules.validatedynamicinfo.interfaces;

import modules.validatedynamicinfo.trasnferobjects.UserDetailedInfo;

/**
 * Implementations check dynamic group membership for both user and group add/modify operations.
 * The groupId parameter is a boxed Short, so callers may pass null.
 */
public interface ValidateDynamicInfoModule {

    /*******************************************************************
    * Validation for dynamic group membership during add/modify operation.
        This method is for add/modify on User entry.
    *******************************************************************/

    public UserDetailedInfo processUserInfo(UserDetailedInfo userInfo);

    /**
     * This method is for add/modify on Group entry.
     *
     **/

    public UserDetailedInfo processGroupMembership(Short groupId, UserDetailedInfo userinfo, boolean isUserFlag);

    /** Terminate the modification module
     */
    public void terminate();



}
