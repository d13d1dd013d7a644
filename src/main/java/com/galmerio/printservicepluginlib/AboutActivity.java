package com.galmerio.printservicepluginlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galmerio.printservicepluginlib.devicelist.PrintSettingsStore;
import com.galmerio.printservicepluginlib.devicelist.TempFileManager;

import java.util.Locale;

public class AboutActivity extends Activity
{
    AlertDialog alertDialog;
    ImageView logoImage;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about);
        LinearLayout l = (LinearLayout)findViewById(R.id.contents);

        // keep the contents hidden until the fade-in animation starts
        l.setVisibility(View.INVISIBLE);

        // set the copyright text and the brand-specific version string
        TextView copyright = (TextView)findViewById(R.id.copyright);
        TextView version = (TextView)findViewById(R.id.version);
        // The layout's version text serves as a format template with two slots, filled below with
        // the brand name and the package version name.
        String versionTemplate = version.getText().toString();
        String versionName = "0.0.0";
        try
        {
            // If the lookup throws, the exception is swallowed and the placeholder "0.0.0" is
            // shown.
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        }
        catch (Exception e){}
        String versionText;

        switch (PrintSettingsStore.getBrand()) {
            case 1:
                versionText = String.format(versionTemplate, "EXAMPLECO", versionName);
                copyright.setText(String.format(getString(R.string.copyright_year),
                        String.valueOf(TempFileManager.currentYear(this))));
                break;
            case 2:
                versionText = String.format(versionTemplate, "NORTHWIND", versionName);
                copyright.setText(Html.fromHtml("<b>Northwind Office</b>"));
                ((ImageView)findViewById(R.id.logo_big)).setImageResource(R.drawable.utax_about_logo);
                break;
            case 3:
                versionText = String.format(versionTemplate, "CONTOSO", versionName);
                copyright.setText(Html.fromHtml("<b>Contoso</b>"));
                ((ImageView)findViewById(R.id.logo_big)).setImageResource(R.drawable.olivetti_about_logo);
                break;
            default:
                versionText = String.format(versionTemplate, "EXAMPLECO", versionName);
                break;
        }

        version.setText(versionText);

        final TextView legal = (TextView)findViewById(R.id.legal);
        String legalString = legal.getText().toString();
        legal.setText(Html.fromHtml("<u>" + legalString + "</u>"));

        legal.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only Japanese gets its own page: language "ja" becomes suffix "-ja" and loads
                // eula-ja.html, while "en" or "fr" become an empty suffix and load eula.html.
                String lang = Locale.getDefault().getLanguage();
                String suffix = "";
                if (lang.length() >= 2)
                {
                    lang = lang.substring(0, 2).toLowerCase();
                    if (!lang.toLowerCase().equals("ja"))
                        lang = "";
                    else
                        lang = "-" + lang;
                }
                suffix = lang;

                WebView eula = (WebView)getLayoutInflater().inflate(R.layout.eula, null);
                eula.loadUrl("file:///android_asset/eula/eula"+ suffix+".html");
                AlertDialog.Builder b = new AlertDialog.Builder(AboutActivity.this);
                b.setTitle(getString(R.string.legal))
                 .setView(eula)
                 .setPositiveButton(getString(R.string.ok), null)
                 .create();

                // The shown dialog is kept so that onSaveInstanceState can record whether it is
                // open and onDestroy can dismiss it.
                alertDialog = b.show();
            }
        });

        // if restoring from screen rotation and legal dialog was showing,
        // perform a click on the legal text view
        if (savedInstanceState != null && savedInstanceState.getBoolean("legalShowing", false))
        {
            // The click is posted to the view's queue, so it runs after onCreate has returned
            // instead of during creation.
            legal.post(new Runnable()
            {
                @Override
                public void run()
                {
                    legal.performClick();
                }
            });
        }

        AlphaAnimation a = new AlphaAnimation(0.0f, 1.0f);
        a.setDuration(2000);
        a.setInterpolator(new DecelerateInterpolator());

        // The animation starts at alpha 0, so making the view visible right after starting it does
        // not flash the contents at full opacity.
        l.startAnimation(a);
        l.setVisibility(View.VISIBLE);

        // The view is looked up after any brand-specific image swap, so onWindowFocusChanged sizes
        // the logo that is actually shown.
        logoImage = (ImageView)findViewById(R.id.logo_big);
   
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is displayed.
        return false;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (alertDialog != null && alertDialog.isShowing())
            alertDialog.dismiss();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // onCreate reads this flag back to decide whether to reopen the legal dialog.
        outState.putBoolean("legalShowing", alertDialog != null && alertDialog.isShowing());
    }

    @Override 
    public void onWindowFocusChanged(boolean hasFocus) {

        // The margins scale with the logo's current height. For example, a height of 200 gives h =
        // 114, left and right margins of 79 (0.7 × 114 = 79.8, truncated) and top and bottom
        // margins of 57. A height of 0 before layout gives zero margins.
        int h = (int)(logoImage.getHeight()*.57);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        int l = (int)(0.7*h);
        int t = (int)(0.5*h);
        int r = (int)(0.7*h);
        int b = (int)(0.5*h);
        params.setMargins(l, t, r, b);
        logoImage.setLayoutParams(params);

        super.onWindowFocusChanged(hasFocus);
    }

}
