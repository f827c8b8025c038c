package com.quadavan.privilege.common.checkversion;

/**
 * The newest version as upgrade/checkVersion.do answers it.
 */
public class UpdateResponse {
    public int versionCode;
    public String versionName;
    public String downloadUrl;
    public String description;
}
