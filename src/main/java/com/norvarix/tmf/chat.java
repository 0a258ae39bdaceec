/*
 * Runs a support message thread over three HTTP calls made on AsyncTasks: load messages, post a
 * message, and refresh the access token. Every call goes through the static fetch helper, and each
 * task's onPostExecute switches on the StatusCode in the JSON reply. A 200 updates the list or the
 * input, a 400 shows the server's message, and a 401 starts a token refresh that carries a
 * Runnable to repeat the failed call. The thread reloads on each resume, and on each "push"
 * broadcast while the screen is in front, because the receiver lives only between onResume and
 * onPause. User id and tokens are read from PrefStore at every call, so a retry picks up refreshed
 * tokens.
 */
package com.norvarix.tmf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvarix.tmf.activity.LoginActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.common.AppState;
import app.common.DialogUtils;
import app.common.PrefStore;
import app.list.MessageAdapter;
import app.network.NetworkUtils;

/**
 * Chat with the support team, opened from the help page. It lists the user's messages (MessageAdapter
 * tells the user's own from the team's by FromUserID) and sends a typed message as a form POST. A
 * "push" broadcast (a new message arrived) reloads the thread.
 */
public class chat extends AppCompatActivity {
    /**
     * Holds message rows as string maps keyed ID, Message, FromUserID, FromUsername, SentDateTime
     * and SentTime. MessagesTask clears and refills this same list object, which is the one the
     * adapter holds.
     */
    public ArrayList<HashMap<String, String>> messages = new ArrayList<>();
    public MessageAdapter adapter;
    public RecyclerView recyclerView;
    public EditText messageInput;
    public Button sendButton;
    public ProgressBar progressBar;
    public TextView emptyView;
    public PrefStore prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.message);
        }
        recyclerView = findViewById(R.id.chatList);
        messageInput = findViewById(R.id.chatInput);
        sendButton = findViewById(R.id.chatSend);
        progressBar = findViewById(R.id.chatProgress);
        emptyView = findViewById(R.id.chatEmpty);
        prefs = new PrefStore(getApplicationContext());

        adapter = new MessageAdapter(this, messages);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Stacking from the end keeps a short thread at the bottom, next to the input.
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is trimmed, and a blank message is never sent. The input is cleared
                // only after the server answers 200.
                String text = messageInput.getText().toString().trim();
                if (!text.equals("")) {
                    sendMessage(text);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause pairs each register with one unregister.
        // RECEIVER_NOT_EXPORTED stops other apps from delivering broadcasts to this receiver.
        registerReceiver(pushReceiver, new IntentFilter("push"), Context.RECEIVER_NOT_EXPORTED);
        loadMessages();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(pushReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reloads the whole thread for any "push" broadcast; the intent's extras are not read.
     */
    public BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadMessages();
        }
    };

    public final void loadMessages() {
        // When offline, nothing is requested and the progress bar is never shown.
        if (!NetworkUtils.isNetworkAvailable(this, true)) {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        new MessagesTask().execute("https://service.example:8017/mobile/GetMessages?loggedInUserID=" + prefs.getIdPrefs(AppState.idKey)
                + "&accessToken=" + prefs.getAccessTokenPrefs(AppState.accessTokenKey));
    }

    public final void sendMessage(String text) {
        if (!NetworkUtils.isNetworkAvailable(this, true)) {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        // The button stays disabled until SendTask finishes, so a second tap cannot post the same
        // text while a send is in flight.
        sendButton.setEnabled(false);
        // Uri.Builder form-encodes each value, so spaces, ampersands or non-ASCII characters in
        // the message keep the body well formed. getEncodedQuery returns the pairs without a
        // leading question mark.
        String body = new Uri.Builder()
                .appendQueryParameter("loggedInUserID", prefs.getIdPrefs(AppState.idKey))
                .appendQueryParameter("accessToken", prefs.getAccessTokenPrefs(AppState.accessTokenKey))
                .appendQueryParameter("message", text)
                .build().getEncodedQuery();
        // The task keeps the text so a 401 reply can resend the same message after the token
        // refresh.
        new SendTask(text).execute("https://service.example:8017/mobile/SendMessage", body);
    }

    /**
     * The retry runs only after a 200 refresh, on the main thread from onPostExecute. Since the
     * request methods read tokens from PrefStore again, the retry sends the new ones.
     */
    public final void refreshToken(Runnable retry) {
        if (!NetworkUtils.isNetworkAvailable(this, true)) {
            return;
        }
        new RefreshTokenTask(retry).execute("https://service.example:8017/mobile/RefreshToken?accessToken="
                + prefs.getAccessTokenPrefs(AppState.accessTokenKey) + "&refreshToken=" + prefs.getRefreshTokenPrefs(AppState.refreshTokenKey));
    }

    public static String readStream(InputStream in) {
        // Lines are appended without their line breaks, which leaves a JSON reply intact. An
        // IOException partway through returns whatever was read before it.
        StringBuffer buffer = new StringBuffer();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return buffer.toString();
    }

    /** GET when body is null, else a form POST of body; the response text when HTTP 200, else null. */
    public static String fetch(String address, String body) {
        try {
            // An IOException anywhere, including a malformed address, ends in the null return.
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            if (body != null) {
                connection.setRequestMethod("POST");
                // setDoOutput must come before getOutputStream, or the body cannot be written.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
                writer.write(body);
                writer.flush();
                writer.close();
                out.close();
            }
            // Only a 200 reply is read. Any other HTTP status gives null, the same result as a
            // network failure.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return readStream(connection.getInputStream());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public class MessagesTask extends AsyncTask<String, Void, String> {
        @Override
        public String doInBackground(String... urls) {
            return fetch(urls[0], null);
        }

        @Override
        public void onPostExecute(String response) {
            progressBar.setVisibility(View.GONE);
            if (response == null) {
                DialogUtils.showDialog(chat.this, getString(R.string.service_not_available), "OK");
                return;
            }
            try {
                JSONObject json = new JSONObject(response);
                // optInt returns 0 when StatusCode is missing or not a number. That matches no
                // case, so such a reply, like any code other than 200, 400 or 401, changes nothing
                // on screen.
                switch (json.optInt("StatusCode")) {
                    case 200:
                        // The list is rebuilt whole on each load rather than merged with what was
                        // shown.
                        messages.clear();
                        JSONArray array = json.getJSONArray("Messages");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject message = array.getJSONObject(i);
                            HashMap<String, String> map = new HashMap<>();
                            map.put("ID", message.optString("ID"));
                            map.put("Message", message.optString("Message"));
                            map.put("FromUserID", message.optString("FromUserID"));
                            map.put("FromUsername", message.optString("FromUsername"));
                            map.put("SentDateTime", message.optString("SentDateTime"));
                            map.put("SentTime", message.optString("SentTime"));
                            messages.add(map);
                        }
                        emptyView.setVisibility(messages.isEmpty() ? View.VISIBLE : View.GONE);
                        adapter.notifyDataSetChanged();
                        if (!messages.isEmpty()) {
                            // Scrolls to the newest message, the last row, after every load,
                            // including loads triggered by a push.
                            recyclerView.scrollToPosition(messages.size() - 1);
                        }
                        break;
                    case 400:
                        DialogUtils.showSimpleDialog(chat.this, json.optString("StatusMessage"));
                        break;
                    case 401:
                        // The whole load is retried once the token has been refreshed.
                        refreshToken(chat.this::loadMessages);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                DialogUtils.showDialog(chat.this, getString(R.string.service_not_available), "OK");
            }
        }
    }

    public class SendTask extends AsyncTask<String, Void, String> {
        public final String text;

        public SendTask(String text) {
            this.text = text;
        }

        @Override
        public String doInBackground(String... params) {
            return fetch(params[0], params[1]);
        }

        @Override
        public void onPostExecute(String response) {
            // Progress and the button are reset before the reply is inspected, so every outcome
            // re-enables sending.
            progressBar.setVisibility(View.GONE);
            sendButton.setEnabled(true);
            if (response == null) {
                DialogUtils.showDialog(chat.this, getString(R.string.service_not_available), "OK");
                return;
            }
            try {
                JSONObject json = new JSONObject(response);
                switch (json.optInt("StatusCode")) {
                    case 200:
                        // On any other outcome the typed text stays in the input for another try.
                        // The reload then shows the sent message as the server stores it.
                        messageInput.setText("");
                        loadMessages();
                        break;
                    case 400:
                        DialogUtils.showSimpleDialog(chat.this, json.optString("StatusMessage"));
                        break;
                    case 401:
                        refreshToken(new Runnable() {
                            @Override
                            public void run() {
                                // Resends the same text, which again disables the button and shows
                                // progress until the new SendTask finishes.
                                sendMessage(text);
                            }
                        });
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                DialogUtils.showDialog(chat.this, getString(R.string.service_not_available), "OK");
            }
        }
    }

    public class RefreshTokenTask extends AsyncTask<String, Void, String> {
        public final Runnable retry;

        public RefreshTokenTask(Runnable retry) {
            this.retry = retry;
        }

        @Override
        public String doInBackground(String... urls) {
            return fetch(urls[0], null);
        }

        @Override
        public void onPostExecute(String response) {
            // A failed refresh shows an error and drops the retry.
            if (response == null) {
                DialogUtils.showDialog(chat.this, getString(R.string.service_not_available), "OK");
                return;
            }
            try {
                JSONObject json = new JSONObject(response);
                switch (json.optInt("StatusCode")) {
                    case 200:
                        // getString throws if either token is missing, so a 200 reply without both
                        // goes to the catch and the retry never runs. If only the refresh token is
                        // missing, the access token has already been saved.
                        prefs.setAccessTokenPrefs(AppState.accessTokenKey, json.getString("AccessToken"));
                        prefs.setRefreshTokenPrefs(AppState.refreshTokenKey, json.getString("RefreshToken"));
                        retry.run();
                        break;
                    case 400:
                        // Clears the stored user id before going to login. NEW_TASK with
                        // CLEAR_TASK removes this and every other activity in the task, so Back
                        // cannot return to the chat.
                        prefs.setIdPrefs(AppState.idKey, "");
                        Intent intent = new Intent(chat.this, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                DialogUtils.showDialog(chat.this, getString(R.string.service_not_available), "OK");
            }
        }
    }
}
