/*
 * Shows the terms of service as formatted HTML and waits for the user's choice. Declining just
 * closes the screen. Agreeing stores the current app version under the terms preference key and
 * restarts into the main activity as a fresh task. onCreate inflates the layout before binding the
 * views, so onBind relies on the layout being set first. Any failure during this is routed to
 * errorNotify instead of crashing the activity.
 */
package com.quavero.poweralarm;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quavero.poweralarm.app.TbsApplication;
import com.quavero.poweralarm.base.TbsActivityBase;

public class TbsActivityTermsAgree extends TbsActivityBase
{
  @Override
  protected void onCreate ( Bundle aSavedInstanceState )
  {
    try
    {
      super.onCreate(aSavedInstanceState);

      setContentView(R.layout.tbs_activity_termsagree);

      onBind();
    }
    catch(Throwable e)
    {
      errorNotify("onCreate()", e);
    }
  } // onCreate

  private void onBind()
  {
    TextView tmpDescription = (TextView)findViewById(R.id.tbsterms_description);
    if (tmpDescription != null)
    {
      // The two-argument fromHtml with FROM_HTML_MODE_LEGACY exists only from API 24; older
      // devices get the one-argument form.
      if (isApi24())
      {
        tmpDescription.setText(Html.fromHtml(getResources().getString(R.string.tbs_content_termsofservice), Html.FROM_HTML_MODE_LEGACY));
      }
      else
      {
        tmpDescription.setText(Html.fromHtml(getResources().getString(R.string.tbs_content_termsofservice)));
      }
    }
    else
    {
      error("onBind()", "tbsterms_description not found.", null);
    }

    Button tmpCancel = (Button)findViewById(R.id.tbsterms_notagreebutton);
    if (tmpCancel == null)
    {
      error("onBind()", "tbsterms_notagreebutton not found in layout.", null);
      // Without this button the user could not answer, so the screen closes rather than stay
      // stuck.
      finish();
    }
    else
    {
      tmpCancel.setOnClickListener(new View.OnClickListener()
                                   {
                                     @Override
                                     public void onClick(View aArg0)
                                     {
                                       info("onClick()", "User clicked not agree.");
                                       finish();
                                     }
                                   });
    }

    Button tmpAgree = (Button)findViewById(R.id.tbsterms_agreebutton);
    if (tmpAgree == null)
    {
      error("onBind()", "tbsterms_agreebutton not found in layout.", null);
      finish();
    }
    else
    {
      tmpAgree.setOnClickListener(new View.OnClickListener()
                                  {
                                    @Override
                                    public void onClick(View aArg0)
                                    {
                                      info("onClick()", "User clicked agree.");
                                      startMainActivity();
                                    }
                                  });
    }
  } // onBind

  private void startMainActivity()
  {
    SharedPreferences tmpSettings = getSharedPreferences();
    // Stores the app version the terms were agreed under rather than a boolean; the value is 0 if
    // the version lookup in the application failed.
    tmpSettings.edit().putInt(TbsApplication.PREFERENCE_NAME_TERMS_OF_AGREEMENT, TbsApplication.getVersionStatic()).apply();

    Intent tmpIntent = new Intent(TbsActivityTermsAgree.this, TbsActivityMain.class);
    // NEW_TASK with CLEAR_TASK makes the main activity the root of a new task, so Back does not
    // return to this screen or anything beneath it.
    tmpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(tmpIntent);
    finish();
  } // startMainActivity


  /**
   * Answers true unconditionally for this screen, overriding the base class.
   */
  @Override
  protected boolean isAgreedToTerms()
  {
    return true;
  } // isAgreedToTerms

} // TbsActivityTermsAgree
