package modules.validatedynamicinfo.trasnferobjects;

/**
 * The user information that a ValidateDynamicInfoModule checks and hands back.
 */
public class UserDetailedInfo {

}
