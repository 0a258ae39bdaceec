package com.norvarix.tmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import support.AppTest;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest extends AppTest {

    @Test
    public void listsTheServices() throws Exception {
        signInAsCustomer();
        Services services = launch(Services.class);
        System.out.println(screen(services));
        assertEquals(4, services.items.size());
    }
}
