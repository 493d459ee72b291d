/* Replacement for the update-app library (not served here): asks the update URL through the caller's HTTP manager and tells the caller's callback whether there is a new app. */
package com.vector.update_app;

public class UpdateAppBean {
    String update = "", newVersion = "", apkFileUrl = "", updateLog = "", targetSize = "";
    boolean constraint;

    public UpdateAppBean setUpdate(String u) { update = u; return this; }
    public UpdateAppBean setNewVersion(String v) { newVersion = v; return this; }
    public UpdateAppBean setApkFileUrl(String u) { apkFileUrl = u; return this; }
    public UpdateAppBean setUpdateLog(String l) { updateLog = l; return this; }
    public UpdateAppBean setTargetSize(String s) { targetSize = s; return this; }
    public UpdateAppBean setConstraint(boolean c) { constraint = c; return this; }

    public boolean isUpdate() { return "Yes".equals(update); }
    public String getNewVersion() { return newVersion; }
    public String getApkFileUrl() { return apkFileUrl; }
    public String getUpdateLog() { return updateLog; }
    public boolean isConstraint() { return constraint; }
}
