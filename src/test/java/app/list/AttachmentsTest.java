/*
 * Exercises the Attachments tab of TicketDetail against the stub backend: ticket 1001 holds an
 * image and ticket 1002 a PDF, and their rows are driven through their view and delete buttons.
 * The image test follows ImageViewDialog from its Picasso load to a DownloadManager request and
 * then to sharing. The PDF test follows the storage permission request, then PdfViewUrlActivity's
 * download and the completion broadcast. Downloads never run here, so each test sends
 * ACTION_DOWNLOAD_COMPLETE itself, and the PDF test first writes the file the screen expects.
 */
package app.list;

import static com.norvarix.tmf.activity.TicketDetailTest.dialogText;
import static com.norvarix.tmf.activity.TicketDetailTest.open;
import static com.norvarix.tmf.activity.TicketDetailTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.norvarix.tmf.PdfViewUrlActivity;
import com.norvarix.tmf.R;
import com.norvarix.tmf.activity.TicketDetail;

import app.quote.ImageViewDialog;
import app.ticket.TicketAttachmentFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

import com.pdfview.PDFView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import support.AppTest;

/** A ticket's attachments: view an image full screen and save it, view a PDF, delete. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentsTest extends AppTest {

    /**
     * Returns the row holder at an adapter position. RecyclerView gives null for a position that
     * is not laid out, so callers only use row 0 of a list that has loaded.
     */
    static AttachmentAdapter.AttachmentViewHolder row(TicketAttachmentFragment files, int position) {
        return (AttachmentAdapter.AttachmentViewHolder) files.recyclerView.findViewHolderForAdapterPosition(position);
    }

    /**
     * Picasso hands finished loads to the screen in batches after a short delay on its own thread,
     * which runs on Robolectric's clock: let that clock move on.
     */
    static void imagesLoaded() throws Exception {
        // 300 ms covers the batching delay, and the following settle() lets the delivered image
        // reach the view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        settle();
    }

    @Test
    public void anImageOpensFullScreenAndIsSavedToDownloads() throws Exception {
        signInAsCustomer();
        TicketDetail detail = open("1001");
        TicketAttachmentFragment files = tab(detail, "Attachments", TicketAttachmentFragment.class);
        assertTrue(text(files.getView()), text(files.getView()).contains("leak.png"));
        row(files, 0).viewButton.performClick();
        settle();
        ImageViewDialog viewer = (ImageViewDialog) detail.getSupportFragmentManager().findFragmentByTag("FullScreenImageViewDialog");
        assertNotNull(viewer);
        // The viewer's URL carries the signed-in customer's id 101 and the attachment's GUID, with
        // the access token in between.
        assertTrue(viewer.url, viewer.url.startsWith("https://files.example:8017/mobile/ViewAttachment?loggedInUserID=101&accessToken="));
        assertTrue(viewer.url.endsWith("&GUID=att-1001-1"));
        imagesLoaded();
        assertNotNull(viewer.image.getDrawable());
        assertEquals(View.GONE, viewer.progressBar.getVisibility());

        viewer.saveButton.performClick();
        DownloadManager downloads = (DownloadManager) context().getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = shadowOf(downloads);
        // Save queues exactly one request, for the same URL the viewer showed, to a file named
        // from the viewer's timestamp.
        assertEquals(1, shadow.getRequestCount());
        DownloadManager.Request request = shadow.getRequest(0) != null ? shadow.getRequest(0) : shadow.getRequest(1);
        assertEquals(viewer.url, shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().toString().contains("/ExampleApp" + viewer.timestamp + ".jpg"));
        assertTrue(dialogText(), dialogText().contains("Please wait"));
        // The progress dialog is closed by hand, then the completion broadcast is sent. The viewer
        // must mark itself downloaded and drop its receiver.
        ShadowDialog.getLatestDialog().dismiss();
        context().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        settle();
        assertTrue(viewer.downloaded);
        assertNull(viewer.downloadReceiver);
        // Once the image is downloaded, the same button no longer downloads but shares, through a
        // chooser wrapping ACTION_SEND.
        viewer.saveButton.performClick();
        Intent share = nextStarted(detail);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void aPdfNeedsStorageAccessThenIsDownloadedAndShown() throws Exception {
        signInAsTechnician();
        TicketDetail detail = open("1002");
        TicketAttachmentFragment files = tab(detail, "Attachments", TicketAttachmentFragment.class);
        row(files, 0).viewButton.performClick();
        // without storage access the screen asks for it and opens nothing else
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", nextStarted(detail).getAction());
        assertNull(nextStarted(detail));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        row(files, 0).viewButton.performClick();
        Intent show = nextStarted(detail);
        assertEquals(PdfViewUrlActivity.class.getName(), show.getComponent().getClassName());
        String url = show.getStringExtra("url");
        // Technician id 201 is in the URL, which ends in the PDF attachment's GUID.
        assertTrue(url, url.contains("ViewAttachment?loggedInUserID=201") && url.endsWith("&GUID=att-1002-1"));

        PdfViewUrlActivity pdf = launch(PdfViewUrlActivity.class, show);
        // PdfRenderer has no native code under Robolectric: record the file the screen hands its view
        File[] shown = new File[1];
        pdf.pdfView = new PDFView(pdf, null) {
            @Override
            public PDFView fromFile(File file) {
                // Keeps the file and returns the view itself, as the builder-style call expects.
                // show() does nothing.
                shown[0] = file;
                return this;
            }

            @Override
            public void show() {
            }
        };
        ShadowDownloadManager downloads = shadowOf((DownloadManager) context().getSystemService(Context.DOWNLOAD_SERVICE));
        // The screen queued its download at open time under the id it keeps in downloadId, and its
        // progress bar is showing while it waits.
        assertEquals(url, shadowOf(downloads.getRequest(pdf.downloadId)).getUri().toString());
        assertEquals(View.VISIBLE, PdfViewUrlActivity.progressBar.getVisibility());
        // the download manager writes the file where the screen asked, then says it is complete
        File target = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Fixora" + pdf.fileName + ".pdf");
        target.getParentFile().mkdirs();
        // The stub backend serves the bytes at the same URL, so the file holds what the real
        // download would.
        try (InputStream in = new URL(url).openStream(); FileOutputStream out = new FileOutputStream(target)) {
            in.transferTo(out);
        }
        context().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        settle();
        assertTrue(pdf.downloadComplete);
        assertEquals(target, shown[0]);
        // ISO-8859-1 maps every byte to one char, so this check reads the raw file header.
        assertTrue(new String(java.nio.file.Files.readAllBytes(shown[0].toPath()), "ISO-8859-1").startsWith("%PDF"));
        // After completion the screen has unregistered its receiver and hidden the progress bar.
        assertNull(pdf.downloadReceiver);
        assertEquals(View.GONE, PdfViewUrlActivity.progressBar.getVisibility());
    }

    @Test
    public void deletingAnAttachmentRemovesItFromTheTicket() throws Exception {
        deleteTheFirstAttachment(false);
    }

    @Test
    public void anAttachmentDeletedAfterTheTokenExpiredIsRemovedOnceTheTokenIsRefreshed() throws Exception {
        deleteTheFirstAttachment(true);
    }

    /**
     * Shared by both delete tests. With expireBeforeDeleting set, the token expires between the
     * question and the answer, so the delete has to refresh the token and try again.
     */
    private static void deleteTheFirstAttachment(boolean expireBeforeDeleting) throws Exception {
        signInAsCustomer();
        TicketDetail detail = open("1001");
        TicketAttachmentFragment files = tab(detail, "Attachments", TicketAttachmentFragment.class);
        assertEquals(View.VISIBLE, row(files, 0).deleteButton.getVisibility());
        row(files, 0).deleteButton.performClick();
        assertTrue(dialogText(), dialogText().contains("Are you sure"));
        if (expireBeforeDeleting) stub.backend.BackendServer.expireAccessTokens();
        // In this question, btn_no is the button that goes ahead with the delete.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_no).performClick();
        settle();
        assertEquals(0, files.attachments.size());
        assertEquals(View.VISIBLE, files.emptyView.getVisibility());
        // Reopening the ticket reloads it from the backend, which shows the delete was stored and
        // not only taken out of the list.
        files = tab(open("1001"), "Attachments", TicketAttachmentFragment.class);
        assertEquals(0, files.attachments.size());
    }

    @Test
    public void aCustomerCannotDeleteTheTechniciansFile() throws Exception {
        signInAsCustomer();
        TicketAttachmentFragment files = tab(open("1002"), "Attachments", TicketAttachmentFragment.class);
        assertEquals("ac-report.pdf", files.attachments.get(0).get("FileName"));
        // The delete button is hidden on the technician's file when a customer is signed in.
        assertEquals(View.GONE, row(files, 0).deleteButton.getVisibility());
    }
}
