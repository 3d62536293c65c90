/*
 * Wraps the sign-in reply map; CoreManager.authorize builds one from every reply, successful or
 * not, and reads accessToken and playerId from it.
 */
package com.welrador.zinny.auth;

import com.welrador.zinny.NZObject;

import java.util.Map;

/**
 * What the sign-in server answered: playerId and accessToken, or for a punished player
 * restrReason, restrEndTime and restrDay.
 */
public class LoginData extends NZObject {
    private static final long serialVersionUID = -1452396470217163582L;

    public LoginData(Map<String, Object> map) {
        super(map);
    }
}
