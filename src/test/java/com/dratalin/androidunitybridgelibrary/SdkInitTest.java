package com.dratalin.androidunitybridgelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bralavo.privacy.SdkContext;
import com.bralavo.testing.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SdkInitTest {
    private TestHost host;

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void initThroughTheBridgeReachesUnity() {
        host.initSdk();
        assertEquals(Collections.singletonList("BralaVoManager.onSDKInitSuccessed(_appid)"), host.unityMessages());
        assertTrue(SdkContext.isInitialized());
    }
}
