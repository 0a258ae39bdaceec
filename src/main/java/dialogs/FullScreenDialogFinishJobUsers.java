/*
 * Parses a JSON user array from a static field into a list and shows it in a RecyclerView, one row
 * per user. The activity's users list is the adapter's only data source: the adapter reads it
 * through the outer instance for both the count and the names, so rows appear in array order. Each
 * row hands its position and the adapter to UserSelectClickListener. When nothing could be read,
 * the empty text is shown in place of rows.
 */
package dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvarix.tmf.R;

import app.common.AppState;
import app.quote.UserSelectClickListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Full-screen list of the users a job can be finished for: the ID/Name array that the ticket's
 * jobs call left in AppState.paymentMethod. A tap (UserSelectClickListener) keeps the chosen
 * user's id and name in AppState and closes the screen.
 */
public class FullScreenDialogFinishJobUsers extends AppCompatActivity {
    public ImageView closeButton;
    public RecyclerView usersList;
    public TextView emptyText;
    public UsersAdapter adapter;
    public ArrayList<HashMap<String, String>> users = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finish_job_users);
        getSupportActionBar().hide();
        Window window = getWindow();
        // setStatusBarColor takes effect only while the window draws the system bar backgrounds,
        // which this flag turns on.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.black));

        closeButton = findViewById(R.id.imageView7);
        usersList = findViewById(R.id.list);
        emptyText = findViewById(R.id.textView45);

        // A malformed or empty array leaves the rows read so far.
        try {
            JSONArray array = new JSONArray(AppState.paymentMethod);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                HashMap<String, String> user = new HashMap<>();
                // getString throws on a row without ID or Name, so that row and all later ones are
                // dropped while earlier rows stay.
                user.put("ID", o.getString("ID"));
                user.put("Name", o.getString("Name"));
                users.add(user);
            }
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
        emptyText.setVisibility(users.isEmpty() ? View.VISIBLE : View.GONE);

        adapter = new UsersAdapter();
        usersList.setLayoutManager(new LinearLayoutManager(this));
        usersList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        usersList.setAdapter(adapter);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public class UsersAdapter extends RecyclerView.Adapter<UsersAdapter.UserViewHolder> {
        /**
         * Exposes the outer activity through the adapter itself, for code that holds only the
         * adapter.
         */
        public final FullScreenDialogFinishJobUsers activity = FullScreenDialogFinishJobUsers.this;

        public class UserViewHolder extends RecyclerView.ViewHolder {
            public TextView nameText;
            public ConstraintLayout itemLayout;

            public UserViewHolder(@NonNull View itemView) {
                super(itemView);
                nameText = itemView.findViewById(R.id.textView72);
                itemLayout = itemView.findViewById(R.id.layout);
            }
        }

        @NonNull
        @Override
        public UserViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Reuses the item_search row layout. attachToRoot is false because RecyclerView
            // attaches the row view itself.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search, parent, false);
            return new UserViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull UserViewHolder holder, int position) {
            holder.nameText.setText(activity.users.get(position).get("Name"));
            // A new listener is made on each bind and carries the position current at bind time.
            holder.itemLayout.setOnClickListener(new UserSelectClickListener(this, position));
        }

        @Override
        public int getItemCount() {
            // Reads the live list size, so the count always matches the rows that onBindViewHolder
            // can read.
            return activity.users.size();
        }
    }
}
