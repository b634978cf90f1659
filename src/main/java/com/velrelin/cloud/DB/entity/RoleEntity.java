/*
 * Holds a role's id, its name and an isEnabled flag kept as an int; the class has setters only.
 */
package com.velrelin.cloud.DB.entity;

public class RoleEntity {

    private int roleId;
    private String roleName;
    private int isEnabled;

    public void setRoleId(int roleId) {
        this.roleId = roleId;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public void setIsEnabled(int isEnabled) {
        this.isEnabled = isEnabled;
    }
}
