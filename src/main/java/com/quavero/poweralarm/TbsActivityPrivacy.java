/*
 * Shows the privacy text, read from an HTML string resource, with the action bar's Up arrow
 * enabled; setup failures in onCreate are reported through errorNotify instead of thrown.
 */
package com.quavero.poweralarm;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.quavero.poweralarm.base.TbsActivityBase;

public class TbsActivityPrivacy
	extends TbsActivityBase 
{
	@Override
    protected void onCreate(Bundle myBundle) 
	{
		try
		{
			super.onCreate(myBundle);
			setContentView(R.layout.tbs_activity_privacy);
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
		
		mySetting = (TextView) findViewById(R.id.tbsprivacy_content);
		if(mySetting != null)
		{
			// API 24 and up use the flags overload with legacy mode, which separates block
			// elements by blank lines; older versions use the one-argument form.
			if(isApi24())
			{
				mySetting.setText(Html.fromHtml(getResources().getString(R.string.tbs_content_privacy), Html.FROM_HTML_MODE_LEGACY));				
			}
			else
			{
				mySetting.setText(Html.fromHtml(getResources().getString(R.string.tbs_content_privacy)));
			}
		}
		else
		{
			error("onBind()", "tbsprivacy_content not found.", null);
		}
	}
	/**
	 * Unconditionally answers true for this screen, overriding the base class's answer.
	 */
	@Override
	protected boolean 		isAgreedToTerms()
	{
		return(true);
	}
}
