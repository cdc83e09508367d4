/*
 * Shows the text of every file in the assets "licenses" folder, joined in one TextView. onSetup
 * lists the folder, reads each file line by line into a shared StringBuilder, and adds a blank
 * line after each file. A failure at any step is printed and skipped, so the screen still shows
 * whatever was read; if listing fails, the text is empty.
 */
package com.obmelio.jp.bleapp.view.connect.info;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obmelio.jp.bleapp.view.connect.BaseConnectionActivity;
import com.obmelio.pioneer.scsapp.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public final class LicenseActivity extends BaseConnectionActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_license;
    }

    @Override
    protected View setupActionBar()
    {
        final View title_bar = super.setupActionBar();

        final ImageButton left_button = (ImageButton)title_bar.findViewById(R.id.left_button);
        final TextView title_label = (TextView)title_bar.findViewById(R.id.title_label);

        // The left button gets the return icon and acts as back.
        left_button.setImageDrawable(getResources().getDrawable(R.drawable.cmn_return));
        left_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

        title_label.setText(getResources().getText(R.string.info_license_info));

        return title_bar;
    }
    
    /**
     * Returns the paths relative to the asset root, such as "licenses/<name>"; on a listing error
     * it returns what has been collected so far, which is empty.
     */
    private ArrayList<String> listLicenseFiles(AssetManager am)
    {
		ArrayList<String> licenseFiles = new ArrayList<>();
		try {

			final String assetsPath = "licenses";

			String files[] = am.list(assetsPath);

			for (int i = 0; i < files.length; i++) {

			  String path = assetsPath + "/" + files[i];

			  licenseFiles.add(path);
			}               
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return licenseFiles;
	}
    
    private void readStreamInto(StringBuilder builder, InputStream in)
    {
    	// Try-with-resources closes the reader and with it the asset stream; since readLine drops
    	// line endings, each line gets "\n" again.
    	try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
			String line = null;
			while((line = reader.readLine()) != null)
			{
				builder.append(line).append("\n");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
    }
    
    @Override
    protected void onSetup(Bundle state) {
        super.onSetup(state);

        final StringBuilder licenseText = new StringBuilder();
        
        Resources r = getResources();
        AssetManager am = r.getAssets();

        ArrayList<String> licenseFiles = listLicenseFiles(am);
        for(String file : licenseFiles)
        {
        	try {
        		// The stream opened here is closed inside readStreamInto; if open throws, the file
        		// is skipped and no separator is added.
        		readStreamInto(licenseText, am.open(file));
        		licenseText.append("\n");
        	} catch (Exception ex) {
				ex.printStackTrace();
			}
        }
        
        final TextView textView = (TextView)findViewById(R.id.license_label);
        textView.setText(licenseText.toString());
    }
}
