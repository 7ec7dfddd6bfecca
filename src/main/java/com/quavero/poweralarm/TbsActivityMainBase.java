/*
 * Base for the main screen: sets up the toolbar and navigation drawer, and turns drawer menu picks
 * into launches of the settings, help, terms and privacy screens, or into closing the activity.
 * onCreatePost looks up toolbar, drawer_layout and nav_view, so a subclass has to call it after
 * setting a content view that holds all three, or the drawer calls throw. The exit-and-stop item
 * relies on the subclass's setAlarmEnabled and setChargeCompleteEnabled. Battery broadcast
 * handling is inherited from TbsActivityReceiver.
 */
package com.quavero.poweralarm;

import android.content.Intent;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

public abstract class TbsActivityMainBase
	extends TbsActivityReceiver
	implements NavigationView.OnNavigationItemSelectedListener
{
	/**
	 * Request codes passed to startActivityForResult; onActivityResult below does not branch on
	 * them.
	 */
	private static final int ACTIVITY_REQUEST_CODE_SETTINGS = 7001;
	private static final int ACTIVITY_REQUEST_CODE_HELP = 7002;
	private static final int ACTIVITY_REQUEST_CODE_TERMS = 7005;
	private static final int ACTIVITY_REQUEST_CODE_PRIVACY = 7006;
	
	protected void 	onCreatePost()
	{
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        
        // The toggle ties the toolbar's drawer icon to the drawer. Calling syncState after adding
        // the listener makes the icon match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        navigationView.setNavigationItemSelectedListener(this);
	}

	@Override
    public void onBackPressed() 
	{
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back closes an open drawer first, so the activity is only left when the drawer is
        // already shut.
        if(drawer.isDrawerOpen(GravityCompat.START)) 
        {
            drawer.closeDrawer(GravityCompat.START);
        } 
        else
        {
            super.onBackPressed();
        }
    }
    
    @Override
    public boolean 	onNavigationItemSelected(MenuItem item) 
    {
    	// True only for the launch and exit items, which tells the navigation view the pick was
    	// handled; the test item and unknown ids return false. An exception thrown after the flag
    	// was set still returns true.
    	boolean myResults = false;
    	
		try
		{
			// Handle navigation view item clicks here.
		    int id = item.getItemId();

		    if (id == R.id.action_settings)
		    {
		    	myResults = true;
		    	Intent myIntentSettingsActivity = new Intent(this, TbsActivitySettings.class);
				startActivityForResult(myIntentSettingsActivity, ACTIVITY_REQUEST_CODE_SETTINGS);
		    }
		    else if(id == R.id.action_help)
		    {
		    	myResults = true;
		    	Intent myIntentHelpActivity = new Intent(this, TbsActivityHelp.class);
				startActivityForResult(myIntentHelpActivity, ACTIVITY_REQUEST_CODE_HELP);
			}
			else if(id == R.id.action_terms)
		    {
		    	myResults = true;
		    	Intent myIntentTermsActivity = new Intent(this, TbsActivityTerms.class);
				startActivityForResult(myIntentTermsActivity, ACTIVITY_REQUEST_CODE_TERMS);
			}
			else if(id == R.id.action_privacy)
		    {
		    	myResults = true;
		    	Intent myIntentPrivacyActivity = new Intent(this, TbsActivityPrivacy.class);
				startActivityForResult(myIntentPrivacyActivity, ACTIVITY_REQUEST_CODE_PRIVACY);
			}
		    else if (id == R.id.action_exit_stop)
			{
		    	// Both features are switched off before closing, whereas action_exit only closes
		    	// and leaves them as they were.
		    	myResults = true;
				setAlarmEnabled(false);
				setChargeCompleteEnabled(false);
				finish();
			}
			else if (id == R.id.action_exit)
			{
				myResults = true;
				finish();
			}
			else if(id == R.id.action_test)
			{
				handleTest();
			}
			// Runs for every item, known or not, unless an earlier step threw.
			DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
			drawer.closeDrawer(GravityCompat.START);
		}
		catch (Throwable e)
		{
			errorNotify("onNavigationItemSelected()", e);
		}
		return(myResults);
   }
    
	private void	handleTest()
	{
		String myMsg = null;
		
		debug("handleTest()", myMsg.toString());
	}
	
	@Override
	protected void 		onActivityResult(int aRequestCode, int aResultCode, Intent aData)
	{
		try
		{
			super.onActivityResult(aRequestCode, aResultCode, aData);
		}
		catch (Throwable e)
		{
			errorNotify("onActivityResult()", e);
		}
	}

	protected abstract void 	setAlarmEnabled(boolean pNewState);
	protected abstract void 	setChargeCompleteEnabled(boolean pNewState);
}
