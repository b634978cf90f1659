/*
 * Holds one permission entry: its id, a function number and the parent's function number, the
 * function name, the role it belongs to, and an isEnabled flag. The flag is kept as an int rather
 * than a boolean. The class has setters only.
 */
package com.velrelin.cloud.DB.entity;

public class PermissionsEntity {

    private int permissionId;
    private int functionNo;
    private int parentFunctionNo;
    private String functionName;
    private int roleId;
    private int isEnabled;

    public void setPermissionId(int permissionId) {
        this.permissionId = permissionId;
    }

    public void setFunctionNo(int functionNo) {
        this.functionNo = functionNo;
    }

    public void setParentFunctionNo(int parentFunctionNo) {
        this.parentFunctionNo = parentFunctionNo;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    public void setRoleId(int roleId) {
        this.roleId = roleId;
    }

    public void setIsEnabled(int isEnabled) {
        this.isEnabled = isEnabled;
    }
}
