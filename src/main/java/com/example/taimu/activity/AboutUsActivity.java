/*
 * Shows the about screen: the about string resource, then a new line, "V " and the installed
 * version name from the package manager, for example "…\nV 2.6.1". The back arrow is made visible
 * so BaseActivity's left-click handler can close it.
 */
package com.example.taimu.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.example.taimu.R;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(value = R.layout.about_frame) 
public class AboutUsActivity extends BaseActivity {

	@ViewInject(R.id.about_text)
	private TextView aboutText;
	
	public AboutUsActivity() {
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getLeftImageView().setVisibility(View.VISIBLE);
		setTitle("关于我们");
		try {
			// Looks up this app's own package with flags 0. If NameNotFoundException is thrown,
			// the text is never set and whatever the layout holds stays on screen.
			PackageInfo info = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			
			String content = getString(R.string.about);
			aboutText.setText(content + "\nV " + info.versionName);

		  } catch(PackageManager.NameNotFoundException e){
		    e.printStackTrace();
		}
	}
}
