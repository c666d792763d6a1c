/*
 * Plain holder of a user's id and name, which Session stores and restores as JSON through Gson.
 */
package com.cyronor.rbsss.model;

public class UserModel {
    private String userId;
    private String name;

    public String userId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setName(String name) {
        this.name = name;
    }
}
