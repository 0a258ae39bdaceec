/*
 * Opens a language picker from a profile dialog and, on confirmation, switches the app to English
 * or Arabic and restarts it. The picker's radio group stores the choice in fragment.pendingStatus,
 * 1 for radioButton8 and 2 for radioButton7. The confirm button reads that field, updates the
 * resource locale, saves the language name in preferences, blanks the stored id and both tokens,
 * then starts splashScreen and calls finishAffinity. Because pendingStatus lives on the fragment,
 * a choice made earlier is still in effect when the picker is opened again.
 */
package app.ticket;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import app.common.AppState;
import app.common.DialogUtils;
import app.util.StringUtils;

import com.norvarix.tmf.R;
import com.norvarix.tmf.splashScreen;

import java.util.Locale;

public class LanguageDialogListener implements View.OnClickListener {

    public final Dialog dialog;
    public final UserProfileFragment fragment;

    public LanguageDialogListener(UserProfileFragment fragment, Dialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // The calling dialog is closed before the picker is built, so only one of the two is on
        // screen.
        dialog.dismiss();
        final Dialog languageDialog = new Dialog(fragment.getActivity());
        // The view returned by setupDialog is used as the confirm button; its handler below
        // applies the selection.
        Button noButton = (Button) StringUtils.setupDialog(languageDialog, 1, false, R.layout.dialog_language, R.id.btn_no);
        // Kept on the fragment, replacing any group left from an earlier picker.
        this.fragment.languageGroup = (RadioGroup) languageDialog.findViewById(R.id.radioGroup2);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 0 means no radio button has been chosen yet; the user is asked to pick one and
                // the picker stays open.
                if (fragment.pendingStatus == 0) {
                    DialogUtils.showDialog(fragment.getActivity(), fragment.getString(R.string.please_select_language), "OK");
                } else {
                    Intent intent;
                    Locale myLocale;
                    // 1 selects English; any other non-zero value falls through to the Arabic
                    // branch.
                    if (fragment.pendingStatus == 1) {
                        myLocale = new Locale("en");
                        Resources res;
                        Configuration conf = new Configuration();
                        DisplayMetrics dm;
                        int apiLevel = Build.VERSION.SDK_INT;
                        // Above API level 24 a fresh Configuration carrying only the locale is
                        // applied to the activity's base context resources; otherwise the
                        // fragment's current configuration is changed in place and applied with
                        // its display metrics.
                        if (apiLevel > 24) {
                            conf.setLocale(myLocale);
                            res = fragment.getActivity().getBaseContext().getResources();
                            res.updateConfiguration(conf, res.getDisplayMetrics());
                        } else {
                            res = fragment.getResources();
                            dm = res.getDisplayMetrics();
                            conf = res.getConfiguration();
                            conf.setLocale(myLocale);
                            if (apiLevel > 24) {
                                fragment.getActivity().createConfigurationContext(conf);
                            } else {
                                res.updateConfiguration(conf, dm);
                            }
                        }
                        // The language name and the blanked id and tokens are all written before
                        // the restart below, so the new activity reads them already changed.
                        fragment.preferences.setAppLanguagePrefs(AppState.appLanguageKey, "English");
                        fragment.preferences.setIdPrefs(AppState.idKey, "");
                        fragment.preferences.setAccessTokenPrefs(AppState.accessTokenKey, "");
                        fragment.preferences.setRefreshTokenPrefs(AppState.refreshTokenKey, "");
                        intent = new Intent(fragment.getActivity(), splashScreen.class);

                    } else {
                        // Same steps as the English branch, with the Arabic locale and the name
                        // "Arabic".
                        myLocale = new Locale("ar");
                        Resources res;
                        Configuration conf = new Configuration();
                        DisplayMetrics dm;
                        int apiLevel = Build.VERSION.SDK_INT;
                        if (apiLevel > 24) {
                            conf.setLocale(myLocale);
                            res = fragment.getActivity().getBaseContext().getResources();
                            res.updateConfiguration(conf, res.getDisplayMetrics());
                        } else {
                            res = fragment.getResources();
                            dm = res.getDisplayMetrics();
                            conf = res.getConfiguration();
                            conf.setLocale(myLocale);
                            if (apiLevel > 24) {
                                fragment.getActivity().createConfigurationContext(conf);
                            } else {
                                res.updateConfiguration(conf, dm);
                            }
                        }
                        fragment.preferences.setAppLanguagePrefs(AppState.appLanguageKey, "Arabic");
                        fragment.preferences.setIdPrefs(AppState.idKey, "");
                        fragment.preferences.setAccessTokenPrefs(AppState.accessTokenKey, "");
                        fragment.preferences.setRefreshTokenPrefs(AppState.refreshTokenKey, "");
                        intent = new Intent(fragment.getActivity(), splashScreen.class);

                    }
                    // splashScreen is started before finishAffinity closes the current activities,
                    // so a new activity replaces them.
                    fragment.startActivity(intent);
                    (fragment.getActivity()).finishAffinity();
                    // finishAffinity returns normally, so the dialog is still dismissed here.
                    languageDialog.dismiss();
                }
            }
        });
        // button40 only closes the picker and leaves pendingStatus as it is.
        Button cancelButton = languageDialog.findViewById(R.id.button40);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                languageDialog.dismiss();
            }
        });
        this.fragment.languageGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Ids other than the two listed leave pendingStatus unchanged.
                switch (checkedId) {
                    case R.id.radioButton8:
                        fragment.pendingStatus = 1;
                        break;
                    case R.id.radioButton7:
                        fragment.pendingStatus = 2;
                        break;
                }
            }
        });
        languageDialog.show();
    }
}
