/*
 * Checks that the first screen a fresh install launches is Welcome_EU.
 */
package com.soldazo.nitelog;

import com.soldazo.nitelog.basic.Welcome_EU;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StartTest extends AppTestBase {

    @Test
    public void freshInstallStartsAtTheEuWelcome() {
        assertEquals(Welcome_EU.class, launchApp().getClass());
    }
}
