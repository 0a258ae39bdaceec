package app.ticket;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.norvarix.tmf.R;
import com.norvarix.tmf.activity.LocationAddNewActivity;
import com.norvarix.tmf.activity.PaymentCheckoutActivity;
import com.norvarix.tmf.activity.ServiceDetailNewActivity;

import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.quote.ServiceSearchDialog;
import support.AppTest;

@RunWith(RobolectricTestRunner.class)
public class BookingScratchTest extends AppTest {

    @Test
    public void walk() throws Exception {
        signInAsCustomer();
        Intent intent = new Intent(context(), ServiceDetailNewActivity.class);
        intent.putExtra("title", "New service");
        intent.putExtra("Type", "1");
        intent.putExtra("name", "Plumbing");
        intent.putExtra("img", "https://files.example:8017/images/plumbing.png");
        ServiceDetailNewActivity host = launch(ServiceDetailNewActivity.class, intent);
        ServiceDetailsFragment f = (ServiceDetailsFragment) host.getSupportFragmentManager().findFragmentByTag("ServiceDetails");
        System.out.println(screen(host));

        f.subscriptionLayout.performClick();
        settle();
        ServiceSearchDialog types = (ServiceSearchDialog) host.getSupportFragmentManager().findFragmentByTag("FullScreenDialogSearch");
        System.out.println("types: " + types.serviceTypes);
        RecyclerView list = types.recyclerView;
        list.measure(0, 0); list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layout).performClick();
        settle();
        System.out.println("visitType=" + f.visitType + " text=" + f.typeText.getText());

        f.timeLayout.performClick();
        settle();
        System.out.println("picker=" + f.datePicker);
        LocalDate day = LocalDate.now().plusDays(7);
        f.onDateSet(f.datePicker, day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        System.out.println("date=" + f.dateText.getText());

        f.addressLayout.performClick();
        Intent pick = nextStarted(host);
        System.out.println("pick=" + pick);
        LocationAddNewActivity picker = launch(LocationAddNewActivity.class, pick);
        System.out.println(screen(picker));
        picker.recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.address_row).performClick();
        android.app.Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.button40).performClick();
        settle();
        System.out.println("addressId=" + f.addressId + " tower=" + f.towerText.getText());

        f.periodLayout.performClick();
        settle();
        PeriodSelectionSheet sheet = null;
        for (Fragment x : host.getSupportFragmentManager().getFragments()) if (x instanceof PeriodSelectionSheet) sheet = (PeriodSelectionSheet) x;
        System.out.println("sheet=" + sheet + " periods=" + (sheet == null ? null : sheet.periods));
        ((Button) sheet.periodsLayout.getChildAt(0)).performClick();
        settle();
        System.out.println("period=" + f.periodText.getText() + " id=" + f.selectedPeriodId);
        f.descriptionEdit.setText("Kitchen sink leaks");
        f.submitButton.performClick();
        Intent checkout = nextStarted(host);
        System.out.println("checkout=" + checkout + " " + checkout.getExtras());
        PaymentCheckoutActivity pay = launch(PaymentCheckoutActivity.class, checkout);
        System.out.println(screen(pay));
    }
}
