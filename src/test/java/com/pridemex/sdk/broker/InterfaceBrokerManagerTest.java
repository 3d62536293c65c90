/*
 * Checks that every broker reply is a JSON array of code, description and content object, both for
 * routed requests and for each failure path.
 */
package com.pridemex.sdk.broker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import testsupport.PlatformTest;

public class InterfaceBrokerManagerTest extends PlatformTest {

    @Test
    public void routesRequestsAndRepliesCodeDescriptionContent() throws Exception {
        assertEquals("[0,\"success\",{\"isAuthorized\":false}]", broker("[\"SKNS://Application.start\"]"));
        assertEquals("[0,\"success\",{\"isAuthorized\":false}]", broker("[\"SKNS://Auth.isAuthorized\"]"));
        assertTrue(broker("[\"SKNS://System.getDeviceId\"]").startsWith("[0,\"success\",{\"deviceId\":\""));
    }

    @Test
    public void answersErrorsWithTheirCodes() throws Exception {
        // A null activity is refused before the request string is looked at.
        assertEquals("[4000,\"activity is null\",{}]", broker(null, "[\"SKNS://Auth.isAuthorized\"]"));
        assertEquals("[4000,\"requestString is null\",{}]", broker(null));
        // Slashes in the echoed URI come back escaped as \/ by the JSON encoder.
        assertEquals("[4000,\"SKNS:\\/\\/Nothing.here is not registered\",{}]", broker("[\"SKNS://Nothing.here\"]"));
        // A truncated request string fails to parse and is answered with 4001.
        assertTrue(broker("[\"SKNS://Auth").startsWith("[4001,"));
        // A broker that returns null is answered with 9999 instead of an empty reply.
        InterfaceBrokerManager.registerInterfaceBroker("SKNS://Test.nullResult", (activity, request) -> null);
        assertEquals("[9999,\"result is null\",{}]", broker("[\"SKNS://Test.nullResult\"]"));
    }
}
