package modules.identitymanageruserpersonalizedinfo.transferobjects;

import java.util.HashMap;
import java.util.Map;

/**
 * Group, suspension and details of a user; a null group or suspension means not given.
 */
public class UserPersonalizedInfo {

	private Short groupId = null;
	private Boolean suspension = null;
	private HashMap<String, String> details = new HashMap<String, String>();

	public Short getGroupId() {
		return groupId;
	}

	public void setGroupId(Short groupId) {
		this.groupId = groupId;
	}

	public Boolean getSuspension() {
		return suspension;
	}

	public void setSuspension(Boolean suspension) {
		this.suspension = suspension;
	}

	public HashMap<String, String> getDetails() {
		return details;
	}

	public void addDetails(Map<String, String> details) {
		this.details.putAll(details);
	}
}
