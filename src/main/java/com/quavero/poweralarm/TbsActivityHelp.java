package com.quavero.poweralarm;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.quavero.poweralarm.app.TbsApplicationBase;
import com.quavero.poweralarm.base.TbsActivityBase;
import com.quavero.poweralarm.log.TbsAuditLogger;

import java.io.File;

public class TbsActivityHelp extends TbsActivityBase
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
	{
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.tbs_activity_help);
			
			ActionBar anActionBar = getSupportActionBar();
			if (anActionBar != null) {
				anActionBar.setDisplayHomeAsUpEnabled(true);
			}
			
			onBind();
			
		} catch (Throwable aThrowable) {
			// errorNotify gets any failure from layout, action bar or binding.
			errorNotify("onCreate()", aThrowable);
		}
    }
	
	/**
	 * Suppression covers the one-argument Html.fromHtml used below API 24.
	 */
	@SuppressWarnings("deprecation")
	protected void onBind() {
		String displayMessage;
		
		TextView aTitle = (TextView)findViewById(R.id.tbshelp_title);
		
		displayMessage = "Power Alarm" + "\n"
			 + getResources().getString(R.string.tbs_help_copyright) + " 2020 by Jordan Sample" + "\n"
			 + getResources().getString(R.string.tbs_help_version) + " " + TbsApplicationBase.getVersionStatic();
		aTitle.setText(displayMessage);
		
		TextView aContent1 = (TextView)findViewById(R.id.tbshelp_content1);
		displayMessage = getResources().getString(R.string.tbs_content_poweralarm_description);
		// API 24 and up take an explicit compact mode; older releases only offer the one-argument
		// form.
		if (isApi24()) {
			aContent1.setText(Html.fromHtml(displayMessage, Html.FROM_HTML_MODE_COMPACT));
		} else {
			aContent1.setText(Html.fromHtml(displayMessage));
		}
		
		TextView aContent2 = (TextView)findViewById(R.id.tbshelp_content2);
		displayMessage = getResources().getString(R.string.tbs_content_help2);
		if (isApi24()) {
			aContent2.setText(Html.fromHtml(displayMessage, Html.FROM_HTML_MODE_COMPACT));
		} else {
			aContent2.setText(Html.fromHtml(displayMessage));
		}

		// The same log path the crash screen attaches to its report email, shown so users can find
		// the file.
		TextView aLogPath = (TextView)findViewById(R.id.tbshelp_logpath);
		File aLogPathFile = TbsAuditLogger.getLogPath(this);
		String aAbsolutePath = aLogPathFile.getAbsolutePath();
		if (aAbsolutePath != null) {
			displayMessage = getResources().getString(R.string.tbs_log_is_at) + " " + aAbsolutePath + "\n";
		} else {
			displayMessage = "";
		}
		aLogPath.setText(displayMessage);
	}
}
