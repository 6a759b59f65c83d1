/*
 * Shows a themed warning that the device is not supported, with an OK button and a checkbox to
 * suppress the warning later. All texts are read from string resources in onCreate, and OK only
 * dismisses the dialog. Toggling the checkbox writes at once to the shared preferences named after
 * the package, whether or not OK is pressed afterwards.
 */
package cz.caltelix.portablecheckin;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.gc.materialdesign.views.CheckBox;

import cz.skodaauto.portablecheckin.R;

public class SupportedDevicesDialog extends Dialog implements android.view.View.OnClickListener {
	
	/**
	 * Kept so onCreate and the checkbox listener can reach resources and shared preferences.
	 */
	Context _context;
	
	public SupportedDevicesDialog(Context context) {
		super(context, R.style.PopupTheme);
		this._context = context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_supported_device);
		
		TextView title = (TextView)findViewById(R.id.lblTitle);
		title.setText(_context.getResources().getString(R.string.Warning_unsuported_device));
		
		TextView tv = (TextView)findViewById(R.id.lblDialogText);
		tv.setText(_context.getResources().getString(R.string.Unsuported_device_dialog));
				
		
		Button btnOk = (Button)findViewById(R.id.btnOk);
		btnOk.setOnClickListener(this);
		
		TextView disableOpenLabel = (TextView)findViewById(R.id.lblDisableOpen);
		disableOpenLabel.setText(_context.getResources().getString(R.string.dont_show_next_time));
		
		CheckBox chkDisableOpen = (CheckBox)findViewById(R.id.chkDisableOpen);
		chkDisableOpen.setOncheckListener(new CheckBox.OnCheckListener() {
			
			@Override
			public void onCheck(CheckBox chkbox, boolean value) {
				SharedPreferences sp = _context.getSharedPreferences(_context.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
				SharedPreferences.Editor spe = sp.edit();
				// Checking stores true and unchecking removes the key rather than storing false,
				// so code reading DisableSupportedDeviceCheck must treat a missing key as false.
				if (value) {					
					spe.putBoolean("DisableSupportedDeviceCheck", true);
				}else{					
					spe.remove("DisableSupportedDeviceCheck");
				}
				// commit writes synchronously on the calling UI thread, once per toggle.
				spe.commit();
			}
		});
	}

	@Override
	public void onClick(View view) {
		this.dismiss();		
	}
	
}
