/*
 * Shows the terms of service, read from an HTML string resource, with the action bar's Up arrow
 * enabled; setup failures in onCreate are reported through errorNotify instead of thrown.
 */
package com.quavero.poweralarm;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.quavero.poweralarm.base.TbsActivityBase;

public class TbsActivityTerms
	extends TbsActivityBase 
{
	@Override
    protected void onCreate(Bundle myBundle) 
	{
		try
		{
			super.onCreate(myBundle);
			setContentView(R.layout.tbs_activity_terms);
			ActionBar myActionBar = getSupportActionBar();
			if(myActionBar != null)
			{
				myActionBar.setDisplayHomeAsUpEnabled(true);
			}
			onBind();
		}
		catch(Throwable e)
		{
			errorNotify("onCreate()", e);
		}
	}
	
	/**
	 * My private methods.
	 */
	private void	onBind()
	{
		TextView				mySetting;
		
		mySetting = (TextView) findViewById(R.id.tbsterms_content);
		if(mySetting != null)
		{
			// API 24 and up use compact mode, which separates block elements by single line
			// breaks; older versions use the one-argument form.
			if(isApi24())
			{
				mySetting.setText(Html.fromHtml(getResources().getString(R.string.tbs_content_termsofservice), Html.FROM_HTML_MODE_COMPACT));				
			}
			else
			{
				mySetting.setText(Html.fromHtml(getResources().getString(R.string.tbs_content_termsofservice)));
			}
		}
		else
		{
			error("onBind()", "tbsterms_content not found.", null);
		}
	}
}
