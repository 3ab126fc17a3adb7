/*
 * Reads directory settings for the identity manager modules from one of two configuration objects
 * that LDAPUtils supplies: connection and credential values from getDIF2LDAPConfigurations(), and
 * group and user base DNs, the read-only flag and attribute mappings from getConfigurations().
 * Nothing is cached, so every call asks LDAPUtils again. Values pass through unchanged except the
 * user details map, which is copied with upper-cased keys.
 */
package modules.identitymanager.implementation.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The directory settings the identity manager modules read, taken from the two configurations that LDAPUtils loads.
 */
public final class LDAPConfigurations {

    /**
     * No instances; all access is static.
     */
    private LDAPConfigurations() {
    }

    public static String getHostName() {
            return LDAPUtils.getDIF2LDAPConfigurations().getHostName();
        }

    public static String getPort() {
            return LDAPUtils.getDIF2LDAPConfigurations().getPort();
        }

    public static String getSSLPort() {
            return LDAPUtils.getDIF2LDAPConfigurations().getSslPort();
        }

    public static String getDNAccess() {
            return LDAPUtils.getDIF2LDAPConfigurations().getUserDN();
        }

    public static String getPasswordAcces() {
            return LDAPUtils.getDIF2LDAPConfigurations().getPassword();
        }

    public static String getBaseDN() {
            return LDAPUtils.getDIF2LDAPConfigurations().getBaseSearchDN();
        }

    public static String getGroupsBaseDN() {
            return LDAPUtils.getConfigurations().getGroupsBaseDN();
        }

    public static String getUsersBaseDN() {
            return LDAPUtils.getConfigurations().getUsersBaseDN();
        }

    /**
     * Only exactly "FALSE" allows writes.
     */
    public static String getReadOnly() {
            return LDAPUtils.getConfigurations().getReadOnly();
        }

    /**
     * @return detail key in upper case -> LDAP attribute
     */
    public static Map<String, String> getUserDetailsMap() {
            // A new map is built on each call, so callers may change it without touching the
            // configured one, and a null configured map gives an empty result. For example
            // {"phone" -> "telephoneNumber"} becomes {"PHONE" -> "telephoneNumber"}; keys that
            // differ only in case collapse into one entry, and the last one iterated wins.
            Map<String, String> map = new HashMap<String, String>();
            if (LDAPUtils.getConfigurations().getUserDetailsMap() != null) {
                for (Map.Entry<String, String> entry : LDAPUtils.getConfigurations().getUserDetailsMap().entrySet()) {
                    map.put(entry.getKey().toUpperCase(), entry.getValue());
                }
            }
            return map;
        }

    public static String getBulkParameterAttribute() {
            return LDAPUtils.getConfigurations().getBulkParameterAttribute();
        }

    public static String getUserProfileDnAttribute() {
            return LDAPUtils.getConfigurations().getUserProfileDnAttribute();
        }
}
