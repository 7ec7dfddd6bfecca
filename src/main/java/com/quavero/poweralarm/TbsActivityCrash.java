/*
 * Shows a crash screen for an intent that carries a crash id and a list of crash detail strings
 * under the keys from TbsUncaughtExceptionHandler. onCreate binds the layout's text, comment field
 * and two buttons. onResume passes the id and each detail line to error(). The send button builds
 * an email whose body holds the typed comment, app version, SDK level and details, attaches the
 * audit log file, opens a chooser and then finishes. userComment is set in onBind and read later
 * by both send-path methods.
 */
package com.quavero.poweralarm;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.quavero.poweralarm.app.TbsApplication;
import com.quavero.poweralarm.app.TbsUncaughtExceptionHandler;
import com.quavero.poweralarm.base.TbsActivityBase;
import com.quavero.poweralarm.log.TbsAuditLogger;

import java.io.File;
import java.util.ArrayList;

public class TbsActivityCrash extends TbsActivityBase
{
	/**
	 * Read by logUserCrashMessage and setupEmailBody, so the typed comment goes both to error()
	 * and into the email body.
	 */
	private EditText userComment;

    @Override
    protected void onCreate(Bundle savedInstanceState)
	{
		// Any Throwable from setup goes to Log.e instead of propagating out of onCreate.
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.tbs_activity_crash);
			onBind();
		} catch (Throwable e) {
			Log.e("TbsActivityCrash", "Throwable in onCreate()", e);
		}
    }
	
	/**
	 * Only a null Resources returns early, because the description needs it; each missing view
	 * calls finish() but binding still continues with the next lookup.
	 */
	private void onBind() {
		Resources aResources = getResources();
		if (aResources == null) {
			error("onBind()", "aResources is null.", null);
			finish();
			return;
		}
		
		TextView aDescription = (TextView)findViewById(R.id.tbscrash_description);
		if (aDescription == null) {
			error("onBind()", "TextView 'crashdescription' not found in layout.", null);
			finish();
		} else {
			// Joins prefix, send-button label and suffix with spaces, so the description names the
			// button the user should press.
			aDescription.setText(aResources.getString(R.string.tbs_content_crash_prefix) 
								+ " " + aResources.getString(R.string.tbs_button_sendreport)
								+ " " + aResources.getString(R.string.tbs_content_crash_suffix));
		}
		
		userComment = (EditText)findViewById(R.id.tbscrash_edittext);
		if (userComment == null) {
			error("onBind()", "EditText 'crashedittext' not found in layout.", null);
			finish();
		} else {
			userComment.requestFocus();
		}
		
		Button aCloseButton = (Button)findViewById(R.id.tbscrash_closebutton);
		if (aCloseButton == null) {
			error("onBind()", "Button 'crashclosebutton' not found in layout.", null);
			finish();
		} else {
			aCloseButton.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			    	finish();
			    }
			});
		}
		
		Button aSendReport = (Button)findViewById(R.id.tbscrash_reportbutton);
		if (aSendReport == null) {
			error("onBind()", "Button 'crashreportbutton' not found in layout.", null);
			finish();
		} else {
			aSendReport.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			    	logUserCrashMessage();
			    }
			});
		}
	}
    
    @Override 
    public void onResume() {
    	try {
	        super.onResume();
			// A missing extra yields the text "crashId=null.", since the null is concatenated.
			String aCrashId = getIntent().getStringExtra(TbsUncaughtExceptionHandler.CRASHID);
			error("onResume()", "crashId=" + aCrashId + ".", null);
			ArrayList<String> aCrashList = getIntent().getStringArrayListExtra(TbsUncaughtExceptionHandler.CRASHLIST);
			// Each detail line goes to error() on its own; because onResume runs on every return
			// to the screen, these records repeat each time.
			if (aCrashList != null && aCrashList.size() > 0) {
				for (String aCrashDetail : aCrashList) {
					error("onResume()", aCrashDetail, null);
				}
			}
	    } catch (Throwable e) {
	    	Log.e("TbsActivityCrash", "Throwable in onResume()", e);
	    	finish();
	    }
    }
    
    /**
     * Records the comment, then sends an email with the body from setupEmailBody and the log file
     * attached. It finishes the screen whether or not the attachment or chooser step fails.
     */
    private void logUserCrashMessage() {
		String commentText = userComment.getText().toString();
		error("logUserCrashMessage()", "Comment=" + commentText + ".", null);
		
		// ACTION_SEND carries the attachment, which ACTION_SENDTO ignores; its mailto: selector
		// still limits the chooser to email apps.
		Intent anIntent = new Intent(Intent.ACTION_SEND);
		anIntent.setSelector(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@poweralarm.example")));
		anIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@poweralarm.example"});
		anIntent.putExtra(Intent.EXTRA_SUBJECT, "Power Alarm Problem");
		anIntent.putExtra(Intent.EXTRA_TEXT, setupEmailBody());
		
        try {
        	File aLogPath = TbsAuditLogger.getLogPath(this);
			String aLogAbsolutePath = aLogPath.getAbsolutePath();
			// The attachment is added only for a non-blank path; a failure building the URI is
			// recorded and the email is still sent without it.
			if (isNotNullAndNotBlank(aLogAbsolutePath)) {
				File aLogFile = new File(aLogAbsolutePath);
				// A content URI with a read grant, since other apps cannot read a file URI here.
				anIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", aLogFile));
				// Without this flag the receiving app could not open the content URI.
				anIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
	    } catch (Exception e) {
			error("logUserCrashMessage()", e);
	    }

	    try {
	        // Wrapping the intent in a chooser lets the user pick among the matching email apps.
	        startActivity(Intent.createChooser(anIntent, "Send Email"));
	    } catch (ActivityNotFoundException e) {
			error("logUserCrashMessage()", e);	    
	    }
		
		finish();
    }

	/**
	 * Builds a plain-text body, for example "Power Alarm problem. Comment: hi", a blank line, "App
	 * Version: 1.1.4", "Android Version: 30", "Detail:", then one detail per line.
	 */
	private String setupEmailBody() {
		StringBuilder anEmailText = new StringBuilder();
		
		anEmailText.append("Power Alarm problem. Comment: ");
		anEmailText.append(userComment.getText().toString());
		anEmailText.append("\n\n");
		
		anEmailText.append("App Version: ");
		anEmailText.append(TbsApplication.getVersionStatic());
		anEmailText.append("\n");
		
		anEmailText.append("Android Version: ");
		anEmailText.append(Build.VERSION.SDK_INT);
		anEmailText.append("\n");
		
		anEmailText.append("Detail:");
		anEmailText.append("\n");
		
		// Read again from the intent rather than stored, so the body matches what onResume
		// recorded.
		ArrayList<String> aCrashList = getIntent().getStringArrayListExtra(TbsUncaughtExceptionHandler.CRASHLIST);
		if (aCrashList != null && aCrashList.size() > 0) {
			for (String aCrashDetail : aCrashList) {
				anEmailText.append(aCrashDetail);
				anEmailText.append("\n");
			}
		}
		return anEmailText.toString();
	}
}
