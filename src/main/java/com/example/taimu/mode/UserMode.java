/*
 * Holds the user data Gson reads from the login response; only nickname and telephone can be read
 * and changed here, while id, token and user name have no accessors.
 */
package com.example.taimu.mode;

/**
 * 登录返回的用户信息（mLogin 返回的 data），以 json 保存在 "user" 中
 */
public class UserMode {

    private int userid;
    private String token;
    private String username;
    private String nickname;
    private String telephone;

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }
}
