/*
 * Holds the current task from the server: target app details, a finished flag (1 means done) and a
 * reward amount.
 */
package com.quadavan.privilege.renwu.model;

import java.io.Serializable;

public class RenWuModel implements Serializable{

    public RenWuInfo game;
    public int finished;
    public int qCoin;

    public class RenWuInfo implements Serializable{
        public int id;
        public long versionCode;
        public String apkUrl;
        public String icon;
        public String name;
        public String packageName;
    }
}
