/*
 * Tests ApiClient on its own against the test server. A login returns api_user and api_key, and a
 * client built from the two makes later calls as that user. A wrong password and a key the login
 * did not issue must both end in an ApiException of type UNAUTHORISED.
 */
package com.beldavex.mobile.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.beldavex.mobile.AppTestCase;

import org.json.JSONObject;
import org.junit.Test;

/** The API client against the server stand-in: login, a signed call with the keys it gave, a refusal. */
public class ApiClientTest extends AppTestCase {

    @Test
    public void logsInAndReadsTheProfileWithTheKeysItGot() throws Exception {
        JSONObject login = new ApiClient(context()).login("jane@example.com", "secret123");

        // The user and key from the login response build the client that makes the profile call.
        Customer profile = new ApiClient(context(), login.getString("api_user"), login.getString("api_key")).getProfile();

        assertEquals("Jane", profile.getFirstName());
        assertEquals(50.0, profile.getTotalBalance(), 0.001);
    }

    @Test
    public void refusesAWrongPasswordAndAWrongKey() throws Exception {
        try {
            new ApiClient(context()).login("jane@example.com", "wrong");
            fail("logged in with a wrong password");
        } catch (ApiException e) {
            assertEquals(ApiException.ApiType.UNAUTHORISED, e.getErrorType());
        }
        JSONObject login = new ApiClient(context()).login("jane@example.com", "secret123");
        try {
            // The user is right and only the key is wrong, so the refusal must come from the key
            // check, not from an unknown user.
            new ApiClient(context(), login.getString("api_user"), "0000").getProfile();
            fail("a call signed with a wrong key was answered");
        } catch (ApiException e) {
            assertEquals(ApiException.ApiType.UNAUTHORISED, e.getErrorType());
        }
    }
}
