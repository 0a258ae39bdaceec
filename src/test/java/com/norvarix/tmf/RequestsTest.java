package com.norvarix.tmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import support.AppTest;

@RunWith(RobolectricTestRunner.class)
public class RequestsTest extends AppTest {

    @Test
    public void listsTheCustomersRequests() throws Exception {
        signInAsCustomer();
        Requests requests = launch(Requests.class);
        System.out.println(screen(requests));
        assertEquals(2, requests.requestItems.size());
    }
}
