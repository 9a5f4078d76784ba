package com.ixmevex.hoochat.page.login;

import com.facebook.AccessToken;

import java.util.Set;

/**
 * A Facebook login as FacebookLoginManager hands it on: the SDK's token and permissions, plus the
 * user's name and birthday where known.
 */
public class LoginResult {
    public final AccessToken accessToken;
    public final Set<String> recentlyGrantedPermissions;
    public final Set<String> recentlyDeniedPermissions;
    public String birthday;
    public String userName;

    public LoginResult(AccessToken accessToken, Set<String> recentlyGrantedPermissions, Set<String> recentlyDeniedPermissions) {
        this.accessToken = accessToken;
        this.recentlyGrantedPermissions = recentlyGrantedPermissions;
        this.recentlyDeniedPermissions = recentlyDeniedPermissions;
    }
}
