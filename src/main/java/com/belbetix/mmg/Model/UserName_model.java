package com.belbetix.mmg.Model;

import java.util.ArrayList;

/**
 * One user of api/user/list: the numeric uid, the display name and the role machine names. Kept in
 * a HashSet and stored as JSON with Gson under the "user_list" preference.
 */
public class UserName_model {

    private int userId;
    private String userName;
    private ArrayList<String> roles = new ArrayList<>();

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public ArrayList<String> getRoles() {
        return roles;
    }

    public void setRoles(ArrayList<String> roles) {
        this.roles = roles;
    }
}
