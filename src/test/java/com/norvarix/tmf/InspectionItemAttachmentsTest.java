/*
 * Robolectric tests of the attachment screen for one inspection item, opened with an "itemID"
 * extra. Photos go through NewCheckListItemTest.takePhoto with the screen's add-image control and
 * raw bytes. Each test then opens the screen again to see what the backend kept. The tests cover
 * an upload, a token refresh, a report declined through TowerCheckList, and a picture over 512 KB.
 */
package com.norvarix.tmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import SylaRix.NewCheckListItemTest;
import stub.backend.BackendServer;
import support.AppTest;

@RunWith(RobolectricTestRunner.class)
public class InspectionItemAttachmentsTest extends AppTest {

    private static InspectionItemAttachments open(String itemId) throws Exception {
        // Each call launches a new screen, so counts read from it come from a fresh load.
        return launch(InspectionItemAttachments.class, new Intent(context(), InspectionItemAttachments.class).putExtra("itemID", itemId));
    }

    @Test
    public void uploadsAPhotoTakenWithTheCamera() throws Exception {
        signInAsTechnician();
        InspectionItemAttachments screen = open("1");
        // The empty view shows while the item has no attachments and hides after the first upload.
        assertEquals(View.VISIBLE, screen.emptyView.getVisibility());
        NewCheckListItemTest.takePhoto(screen, screen.addImage, new byte[] {9, 8, 7});
        assertEquals(1, screen.attachments.size());
        assertEquals(View.GONE, screen.emptyView.getVisibility());
        // A second screen for the same item confirms the upload was stored.
        assertEquals(1, open("1").attachments.size());
    }

    @Test
    public void refreshesAnExpiredTokenAndUploadsAgain() throws Exception {
        signInAsTechnician();
        InspectionItemAttachments screen = open("1");
        // Tokens expire after the screen is open, so only the upload meets the expired token.
        BackendServer.expireAccessTokens();
        NewCheckListItemTest.takePhoto(screen, screen.addImage, new byte[] {1});
        assertEquals(1, open("1").attachments.size());
    }

    @Test
    public void anItemOfADeclinedReportTakesNoUpload() throws Exception {
        signInAsTechnician();
        InspectionItemAttachments screen = open("1");
        SylaRix.TowerCheckList list = SylaRix.TowerCheckListTest.open("1", "Marina Tower");
        // Declines the checklist of item "1" for "Marina Tower", confirmed with btn_no, while the
        // attachment screen stays open.
        list.mainDeclineButton.performClick();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btn_no).performClick();
        settle();
        NewCheckListItemTest.takePhoto(screen, screen.addImage, new byte[] {1});
        String shown = text(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(shown, shown.contains("This report is closed"));
        // After the refusal, the item still has no attachments.
        assertEquals(0, open("1").attachments.size());
    }

    /** A noisy picture whose PNG file is far over the 512 KB limit. */
    private static byte[] largePicture() throws Exception {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(900, 900, java.awt.image.BufferedImage.TYPE_INT_RGB);
        // The fixed seed 7 gives the same picture on every run.
        java.util.Random random = new java.util.Random(7);
        for (int y = 0; y < 900; y++) {
            for (int x = 0; x < 900; x++) {
                // A random colour per pixel keeps PNG from compressing much: 900 × 900 = 810,000
                // pixels at 3 bytes each is about 2.4 MB raw.
                image.setRGB(x, y, random.nextInt(0xFFFFFF));
            }
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    @Test
    public void aPhotoOverTheLimitIsShrunkBeforeItIsSent() throws Exception {
        signInAsTechnician();
        InspectionItemAttachments screen = open("1");
        byte[] picture = largePicture();
        // Guards the test's premise that the input really is over 512 KB.
        assertTrue(picture.length > 512 * 1024);
        NewCheckListItemTest.takePhoto(screen, screen.addImage, picture);
        assertEquals(1, open("1").attachments.size());
    }
}
