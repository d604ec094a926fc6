/*
 * Shows a start screen that resets the app language to English, lets the user switch between
 * English and French through a dialog, and restarts the host activity when the user continues.
 * Each language choice is written both to the resources' configuration and to the "language"
 * preference through StoragePreferences. The dialog reads that preference back to decide which
 * radio button starts checked. The screen enters fullscreen when it is built and leaves it in the
 * continue handler, just before the activity is finished and relaunched with a "_needReload" flag
 * set.
 */
package com.elvavan.elvavan_culinaryresearch;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.elvavan.elvavan_culinaryresearch.shopify.application.HelperShopifyBuy;
import com.elvavan.elvavan_culinaryresearch.shopify.utils.StoragePreferences;

import java.util.Locale;

public class InitFragment extends Fragment {
    Button dialogButtonCancel;
    Button continueToNewSignIn;

    RadioButton RdbEnglish;
    RadioButton RdbFrench;
    View rootView;
    TextView spinnerLanguage;

    ProgressBar progressBar;

    TextView errMessage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_init, container, false);

        // Written first, on every view creation, so the flag is set even if the user never presses
        // continue.
        StoragePreferences.setPreference(MainActivity._main, "seeinit", "1");

        // Publishes this instance through MainActivity's static field, where it stays until
        // something else overwrites it.
        MainActivity.fragment = InitFragment.this;

        //Init Language (always starts in English)
        if(StoragePreferences.getPreferences(MainActivity._main, "language").equals("fr")){
            // Both branches end with the locale and the stored "language" set to "en", so a "fr"
            // saved earlier is overwritten each time this view is created.
            Resources res = MainActivity._main.getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            conf.locale = new Locale("en");
            StoragePreferences.setPreference(MainActivity._main, "language","en");
            res.updateConfiguration(conf, dm);
        }else{
            Resources res = MainActivity._main.getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            conf.locale = new Locale("en");
            StoragePreferences.setPreference(MainActivity._main, "language", "en");
            res.updateConfiguration(conf, dm);
        }

        spinnerLanguage = (TextView)rootView.findViewById(R.id.spinnerLanguage);

        spinnerLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(MainActivity._main);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.custom_dialog_language);
                dialog.setTitle("Title...");

                // Called after setContentView so the dialog spans the full screen width instead of
                // wrapping its content.
                dialog.getWindow().setLayout(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                RdbEnglish = (RadioButton)dialog.findViewById(R.id.select_radio_english);
                RdbFrench = (RadioButton)dialog.findViewById(R.id.select_radio_french);
                dialogButtonCancel = (Button)dialog.findViewById(R.id.dialogButtonCancel);

                // The preselection follows the stored preference; because onCreateView just saved
                // "en", English is checked until French is picked while this view is open.
                if(StoragePreferences.getPreferences(MainActivity._main, "language").equals("fr")){
                    RdbFrench.setChecked(true);
                    RdbEnglish.setChecked(false);
                }else{
                    RdbFrench.setChecked(false);
                    RdbEnglish.setChecked(true);
                }

                RdbEnglish.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RdbFrench.setChecked(false);
                        RdbEnglish.setChecked(true);

                        // The label text is fixed here rather than read from string resources, so
                        // it reads the same in either locale.
                        spinnerLanguage.setText("English");

                        //Set Language

                        Resources res = MainActivity._main.getResources();

                        DisplayMetrics dm = res.getDisplayMetrics();
                        Configuration conf = res.getConfiguration();
                        conf.locale = new Locale("en");
                        StoragePreferences.setPreference(MainActivity._main, "language","en");
                        // updateConfiguration changes the resources used for later lookups; views
                        // already inflated keep their text until they are rebuilt, for example by
                        // the restart in the continue handler.
                        res.updateConfiguration(conf, dm);

                        dialog.dismiss();
                    }
                });

                RdbFrench.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RdbEnglish.setSelected(false);
                        RdbFrench.setChecked(true);

                        spinnerLanguage.setText("French");

                        //Set Language

                        Resources res = MainActivity._main.getResources();

                        DisplayMetrics dm = res.getDisplayMetrics();
                        Configuration conf = res.getConfiguration();
                        // Choosing French saves "fr", which is then the language the dialog
                        // preselects when it reopens.
                        conf.locale = new Locale("fr");
                        // Saved together with the locale so the preference and the configuration
                        // stay in step.
                        StoragePreferences.setPreference(MainActivity._main, "language","fr");
                        res.updateConfiguration(conf, dm);

                        dialog.dismiss();
                    }
                });

                dialogButtonCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel only closes the dialog; the locale and the stored preference are
                        // left as they were.
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        });





        continueToNewSignIn = (Button)rootView.findViewById(R.id.continueToNewSignIn);

        continueToNewSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fullscreen is left before the activity is torn down.
                HelperShopifyBuy.exitFullscreen();
                StoragePreferences.setPreference(MainActivity._main, "_needReload", "1");
                // The intent is fetched before finish so the same launch intent can start a fresh
                // copy of the activity.
                Intent intent = MainActivity._main.getIntent();
                MainActivity._main.finish();
                startActivity(intent);
            }
        });

        // Fullscreen is entered only while this screen is built; the continue handler undoes it.
        HelperShopifyBuy.setFullscreen();

        return rootView;
    }


}
