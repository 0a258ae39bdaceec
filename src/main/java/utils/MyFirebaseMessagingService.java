/*
 * Turns each incoming Firebase Cloud Messaging push that carries a notification part into a local
 * system notification whose tap target depends on login state and the data payload. With no stored
 * customer ID the tap opens LoginActivity. Otherwise the data "Type" value, compared as a string,
 * picks MainActivity, Quotes, CustomerMapsNew or TicketDetail, and some branches first write
 * static AppState fields such as searchQuery, retryCount and selectedIndex. Every branch builds
 * the same kind of notification on the "Default" channel and posts it under ID 0, so a newer push
 * replaces the one still shown. In the logged-in path a "push" broadcast follows once the branch
 * finishes without throwing, whether or not a notification was posted.
 */
package utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.norvarix.tmf.Quotes;
import com.norvarix.tmf.R;
import com.norvarix.tmf.activity.TicketDetail;
import com.norvarix.tmf.activity.CustomerMapsNew;
import com.norvarix.tmf.activity.LoginActivity;
import com.norvarix.tmf.activity.MainActivity;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;

import app.common.AppState;

/**
 * Firebase calls onMessageReceived for each message it routes to the app; notification messages
 * that arrive while the app is in the background are shown by the system tray instead and never
 * reach this code.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Dispatch: no customer ID goes to login; Type "1" goes to MainActivity; "3" to Quotes; "4" to
     * CustomerMapsNew; any other Type to TicketDetail or MainActivity with selectedIndex 1,
     * depending on ObjectID; no Type to MainActivity with selectedIndex 0.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // A data-only message has no notification part, so there is no title or text to show.
        // Later branches call getNotification() again for the title and text.
        if (remoteMessage.getNotification() == null) {
            return;
        }
        remoteMessage.getData().toString();

        // Preference files are opened through the application context rather than the service
        // itself.
        Context context = this.getApplicationContext();
        SharedPreferences _LocationPref = context.getSharedPreferences("Location", MODE_PRIVATE);
        // The customer ID is read from a preference file and under a key that are both named
        // AppState.idKey.
        SharedPreferences _IdPref = context.getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
        SharedPreferences _TypePref = context.getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
        SharedPreferences _AccessTokenPref = context.getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
        SharedPreferences _RefreshTokenPref = context.getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
        SharedPreferences _NamePref = context.getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
        SharedPreferences _MobilePref = context.getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
        SharedPreferences _DefaultAddressPref = context.getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
        SharedPreferences _EmailPref = context.getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
        SharedPreferences _VerifiedPref = context.getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
        SharedPreferences _CountryPref = context.getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
        SharedPreferences _ServicesPref = context.getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
        SharedPreferences _AddressesPref = context.getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
        SharedPreferences _CancelTicketPref = context.getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
        SharedPreferences _StatusTicketPref = context.getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
        SharedPreferences _UsersPref = context.getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
        SharedPreferences _UnitTypePref = context.getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
        SharedPreferences _ColorsPref = context.getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
        SharedPreferences _CarTypesPref = context.getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
        SharedPreferences _DeclineReasonPref = context.getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
        SharedPreferences _ShowJobsPref = context.getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);
        SharedPreferences _UpdateAppPref = context.getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
        SharedPreferences _ProImageUrlPref = context.getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
        SharedPreferences _TicketIdPref = context.getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);
        SharedPreferences _ShowMessagePref = context.getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
        SharedPreferences _ShowTrackingPref = context.getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
        SharedPreferences _ShowTripPref = context.getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);
        SharedPreferences _TripPref = context.getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
        SharedPreferences _HowItWorksPref = context.getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);
        SharedPreferences _ShowServicesPref = context.getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);
        SharedPreferences _OffDaysPref = context.getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
        SharedPreferences _ChangePasswordPref = context.getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);
        SharedPreferences _RemenberPref = context.getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);
        SharedPreferences _PasswordPref = context.getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);
        SharedPreferences _LogNumPref = context.getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
        SharedPreferences _LanguagePref = context.getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);
        SharedPreferences _ContactPhonePref = context.getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
        SharedPreferences _ContactEmailPref = context.getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
        SharedPreferences _ContactWebPref = context.getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
        SharedPreferences _PaymentsPref = context.getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);
        SharedPreferences _ShowInvoicesPref = context.getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);
        SharedPreferences _MaxFileSizePref = context.getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);

        // An absent ID entry reads back as "", so it takes the same login branch as an ID that was
        // never stored.
        String _customerId = "";

        if (_IdPref != null) {
            _customerId = _IdPref.getString(AppState.idKey, "");
        }

        // An empty ID sends the tap to LoginActivity and ignores the data map, so Type and
        // ObjectID have no effect here and no "push" broadcast is sent.
        if (_customerId.equals("")) {
            Intent intent = new Intent(this, LoginActivity.class);
            // If LoginActivity is already in the task, the activities above it are finished so the
            // launch lands at that point of the back stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent;

            // Every branch uses request code 0; Android matches PendingIntents by request code and
            // intent target but not by extras. FLAG_ONE_SHOT lets the tap fire only once.
            pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                    PendingIntent.FLAG_ONE_SHOT);

            // Every branch uses this same channel ID, so all pushes share one user-visible channel
            // and its settings.
            String channelId = "Default";
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
            builder.setSmallIcon(R.drawable.ic_chat_logo);
            // getNotification() is non-null here because of the early return at the top; a null
            // title or body just leaves that line of the notification empty.
            builder.setContentTitle(remoteMessage.getNotification().getTitle());
            builder.setContentText(remoteMessage.getNotification().getBody());
            // 16 = auto-cancel when tapped
            builder.setAutoCancel(true);
            builder.setContentIntent(pendingIntent);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Since android Oreo notification channel is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating the channel on each push keeps working because creating a channel whose
                // ID already exists keeps the existing one and its user settings.
                NotificationChannel channel = new NotificationChannel(channelId,
                        "Default channel",
                        NotificationManager.IMPORTANCE_DEFAULT);
                manager.createNotificationChannel(channel);
            }
            // ID 0 is shared by every branch, so this replaces any notification from an earlier
            // push instead of adding another.
            manager.notify(0, builder.build());
        } else {
            // A logged-in push without a "Type" key skips to the last else and opens MainActivity
            // with selectedIndex 0.
            if (remoteMessage.getData().containsKey("Type")) {
                // Type is compared as an exact string, so "1" matches but " 1" or "01" fall
                // through to the later branches; data values are already Strings, so toString()
                // returns the same text.
                if (remoteMessage.getData().get("Type").toString().equals("1")) {
                    // Unlike the other MainActivity branches, this one leaves AppState untouched.
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    PendingIntent pendingIntent;

                    // No extras are attached, so reusing an existing matching PendingIntent
                    // without FLAG_UPDATE_CURRENT changes nothing.
                    pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                            PendingIntent.FLAG_ONE_SHOT);

                    String channelId = "Default";
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
                    builder.setSmallIcon(R.drawable.ic_chat_logo);
                    builder.setContentTitle(remoteMessage.getNotification().getTitle());
                    builder.setContentText(remoteMessage.getNotification().getBody());
                    // 16 = auto-cancel when tapped
                    builder.setAutoCancel(true);
                    builder.setContentIntent(pendingIntent);
                    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    // Since android Oreo notification channel is needed.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel channel = new NotificationChannel(channelId,
                                "Default channel",
                                NotificationManager.IMPORTANCE_DEFAULT);
                        manager.createNotificationChannel(channel);
                    }
                    manager.notify(0, builder.build());
                } else if (remoteMessage.getData().get("Type").toString().equals("3")) {
                    // The whole Type "3" branch runs inside this try; an exception skips the
                    // notification silently and control still reaches the "push" broadcast after
                    // the if chain.
                    try {
                        // Without ObjectID no notification is posted for Type "3", though the
                        // broadcast still goes out.
                        if (remoteMessage.getData().containsKey("ObjectID")) {
                            String _messageId = (String) remoteMessage.getData().get("ObjectID");

                            // Written to static AppState as soon as the push arrives, so the value
                            // is set even if the user never taps; a later push overwrites it.
                            AppState.searchQuery = _messageId;
                            // retryCount is set to 1 on this Type "3" path and nowhere else in
                            // this method.
                            AppState.retryCount = 1;

                            // searchQuery was just set to the ObjectID value, so this check skips
                            // the notification only when the payload maps ObjectID to null.
                            if (AppState.searchQuery != null) {
                                Intent intent = new Intent(this, Quotes.class);
                                // Example: Type "3" with ObjectID "42" sets searchQuery and the
                                // "ID" extra to "42", and the tap opens Quotes.
                                intent.putExtra("ID", _messageId);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                PendingIntent pendingIntent;

                                // FLAG_UPDATE_CURRENT matters because this intent carries an
                                // extra: a still-pending Quotes intent with request code 0 takes
                                // this push's ID instead of keeping an older one.
                                pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                                String channelId = "Default";
                                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
                                builder.setSmallIcon(R.drawable.ic_chat_logo);
                                builder.setContentTitle(remoteMessage.getNotification().getTitle());
                                builder.setContentText(remoteMessage.getNotification().getBody());
                                // 16 = auto-cancel when tapped
                                builder.setAutoCancel(true);
                                builder.setContentIntent(pendingIntent);
                                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                // Since android Oreo notification channel is needed.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    NotificationChannel channel = new NotificationChannel(channelId,
                                            "Default channel",
                                            NotificationManager.IMPORTANCE_DEFAULT);
                                    manager.createNotificationChannel(channel);
                                }
                                manager.notify(0, builder.build());
                            }
                        }
                    } catch (Exception ex) {
                    }
                } else if (remoteMessage.getData().get("Type").toString().equals("4")) {
                    try {
                        if (remoteMessage.getData().containsKey("ObjectID")) {
                            String _messageId = (String) remoteMessage.getData().get("ObjectID");
                            // A missing Latitude or Longitude key makes get return null, and that
                            // null is stored as the extra.
                            String sLat = (String) remoteMessage.getData().get("Latitude");
                            String sLong = (String) remoteMessage.getData().get("Longitude");

                            // Only searchQuery is updated on this path; retryCount keeps whatever
                            // value it had.
                            AppState.searchQuery = _messageId;

                            if (AppState.searchQuery != null) {
                                // Unlike Type "3", the ObjectID is not passed as an extra;
                                // CustomerMapsNew receives only the two coordinate strings.
                                Intent intent = new Intent(this, CustomerMapsNew.class);
                                intent.putExtra("AddressLatitude", sLat);
                                intent.putExtra("AddressLongitude", sLong);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                PendingIntent pendingIntent;

                                // FLAG_UPDATE_CURRENT puts this push's coordinates into a
                                // still-pending CustomerMapsNew intent.
                                pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                                String channelId = "Default";
                                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
                                builder.setSmallIcon(R.drawable.ic_chat_logo);
                                builder.setContentTitle(remoteMessage.getNotification().getTitle());
                                builder.setContentText(remoteMessage.getNotification().getBody());
                                // 16 = auto-cancel when tapped
                                builder.setAutoCancel(true);
                                builder.setContentIntent(pendingIntent);
                                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                // Since android Oreo notification channel is needed.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    NotificationChannel channel = new NotificationChannel(channelId,
                                            "Default channel",
                                            NotificationManager.IMPORTANCE_DEFAULT);
                                    manager.createNotificationChannel(channel);
                                }
                                manager.notify(0, builder.build());
                            }
                        }
                    } catch (Exception ex) {
                    }
                } else {
                    // Any other Type value, such as "2", lands here; this branch has no try, so an
                    // exception propagates out of onMessageReceived and the "push" broadcast is
                    // skipped.
                    if (remoteMessage.getData().containsKey("ObjectID")) {
                        String _messageId = (String) remoteMessage.getData().get("ObjectID");

                        // No null check follows, so an ObjectID mapped to null still opens
                        // TicketDetail with a null "ID" extra.
                        AppState.searchQuery = _messageId;

                        // Example: Type "2" with ObjectID "17" opens TicketDetail with "ID" set to
                        // "17".
                        Intent intent = new Intent(this, TicketDetail.class);
                        intent.putExtra("ID", _messageId);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        PendingIntent pendingIntent;

                        pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                        String channelId = "Default";
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
                        builder.setSmallIcon(R.drawable.ic_chat_logo);
                        builder.setContentTitle(remoteMessage.getNotification().getTitle());
                        builder.setContentText(remoteMessage.getNotification().getBody());
                        // 16 = auto-cancel when tapped
                        builder.setAutoCancel(true);
                        builder.setContentIntent(pendingIntent);
                        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        // Since android Oreo notification channel is needed.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            NotificationChannel channel = new NotificationChannel(channelId,
                                    "Default channel",
                                    NotificationManager.IMPORTANCE_DEFAULT);
                            manager.createNotificationChannel(channel);
                        }
                        manager.notify(0, builder.build());
                    } else {
                        // An unrecognized Type with no ObjectID sets selectedIndex to 1 before
                        // MainActivity is opened; the no-Type branch below sets 0 instead.
                        AppState.selectedIndex = 1;

                        Intent intent = new Intent(this, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        PendingIntent pendingIntent;

                        // The intent holds no extras; between the MainActivity branches, only the
                        // static selectedIndex differs.
                        pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                                PendingIntent.FLAG_ONE_SHOT);

                        String channelId = "Default";
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
                        builder.setSmallIcon(R.drawable.ic_chat_logo);
                        builder.setContentTitle(remoteMessage.getNotification().getTitle());
                        builder.setContentText(remoteMessage.getNotification().getBody());
                        // 16 = auto-cancel when tapped
                        builder.setAutoCancel(true);
                        builder.setContentIntent(pendingIntent);
                        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        // Since android Oreo notification channel is needed.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            NotificationChannel channel = new NotificationChannel(channelId,
                                    "Default channel",
                                    NotificationManager.IMPORTANCE_DEFAULT);
                            manager.createNotificationChannel(channel);
                        }
                        manager.notify(0, builder.build());
                    }
                }
            } else {
                // Reached only when the data map has no "Type" key.
                AppState.selectedIndex = 0;

                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent pendingIntent;

                pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                        PendingIntent.FLAG_ONE_SHOT);

                String channelId = "Default";
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
                builder.setSmallIcon(R.drawable.ic_chat_logo);
                builder.setContentTitle(remoteMessage.getNotification().getTitle());
                builder.setContentText(remoteMessage.getNotification().getBody());
                // 16 = auto-cancel when tapped
                builder.setAutoCancel(true);
                builder.setContentIntent(pendingIntent);
                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Since android Oreo notification channel is needed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel channel = new NotificationChannel(channelId,
                            "Default channel",
                            NotificationManager.IMPORTANCE_DEFAULT);
                    manager.createNotificationChannel(channel);
                }
                manager.notify(0, builder.build());
            }
            // MainActivity's receiver reloads the pending counts and the message badge.
            sendBroadcast(new Intent("push"));
        }
    }
}
