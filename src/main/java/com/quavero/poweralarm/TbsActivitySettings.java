/*
 * Settings screen: inflates tbs_activity_settings and enables the action bar's Up arrow; unlike
 * the other screens here, onCreate lets any exception propagate.
 */
package com.quavero.poweralarm;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import com.quavero.poweralarm.base.TbsActivityBase;

public class TbsActivitySettings
	extends TbsActivityBase 
{
	@Override
    protected void onCreate(Bundle aBundle) 
	{
		super.onCreate(aBundle);
		setContentView(R.layout.tbs_activity_settings);
		ActionBar myActionBar = getSupportActionBar();
		if(myActionBar != null)
		{
			myActionBar.setDisplayHomeAsUpEnabled(true);
		}
	}
}
