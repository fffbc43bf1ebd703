/*
 * Stand-in for the Facebook SDK's LoginResult: a successful sign-in. The stand-in signs in the
 * whole profile the setting names, so no permission is ever denied.
 */
package com.facebook.login;

import java.util.Collections;
import java.util.Set;

public class LoginResult {
    public Set<String> getRecentlyDeniedPermissions() {
        return Collections.emptySet();
    }
}
