/*
 * First screen of this flow: it starts a file-deletion service, then either forwards at once to
 * the privacy policy screen when a stored flag shows the EULA was accepted, or shows the EULA text
 * with accept and refuse buttons. Accepting saves that flag and forwards; refusing finishes.
 * Forwarding copies the caller's request version extra and finishes this activity, so it leaves
 * the back stack.
 */
package jp.co.fenrovex.bsd.ad.pixusatelier;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.NfcBaseActivity2;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.PrivacyPolicyActivity;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;
import jp.co.fenrovex.bsd.ad.sdk.extension.service.DeleteFileService;

public class EulaActivity extends NfcBaseActivity2
{

	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		// Requests a 32-bit RGBA window format once the window exists.
		getWindow().setFormat(PixelFormat.RGBA_8888);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent service = new Intent(this, DeleteFileService.class);
		// 86400000 ms is 24 × 60 × 60 × 1000, one day; the service starts on every creation,
		// whether or not the EULA was accepted.
		service.putExtra("params.STORE_TIME_DEL", 86400000L);
		startService(service);

		if (isEulaAccepted())
		{
			openPrivacyPolicy();
		}
		else
		{
			// Shows the EULA layout when no acceptance is stored.
			closeWifiConnector();
		}
	}

	private void closeWifiConnector()
	{
		setContentView(R.layout.eula);

		final TextView textViewAccept = (TextView) findViewById(R.id.eula_btn_accept);
		textViewAccept.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SharedPreferences preferences = getSharedPreferences("eula", Context.MODE_PRIVATE);
				// commit writes synchronously, so the flag is saved before this activity finishes;
				// it uses the same file and key that isEulaAccepted reads.
				preferences.edit().putBoolean("eula.accepted.2015.2", true).commit();
				openPrivacyPolicy();
			}
		});

		final TextView textViewRefuse = (TextView) findViewById(R.id.eula_btn_refuse);
		textViewRefuse.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) { finish(); }
		});

		final TextView tvEulaText = (TextView) findViewById(R.id.text_eula);
		final StringBuilder eulaText = readEulaText();
		// With no text to show, both buttons are disabled so nothing can be accepted or refused
		// from this screen.
		if(eulaText == null)
		{
			textViewAccept.setEnabled(false);
			textViewRefuse.setEnabled(false);
			return;
		}
		tvEulaText.setText(eulaText);
	}

	private StringBuilder readEulaText()
	{
		String eulaFileName = this.getString(R.string.eula_filename);
		StringBuilder eulaText = new StringBuilder();
		BufferedReader br = null;

		try
		{
			// getIdentifier returns 0 for an unknown name and openRawResource then throws
			// Resources.NotFoundException, which the catch turns into a null result.
			final int resourceId = getResources().getIdentifier(eulaFileName, "raw", this.getPackageName());
			final InputStream is = getResources().openRawResource(resourceId);
			br = new BufferedReader(new InputStreamReader(is, "UTF-8"));

			String line = null;
			while( (line = br.readLine()) != null )
			{
				// readLine drops line terminators, so each line gets '\n' back.
				eulaText.append(line).append('\n');
			}

			// Three extra newlines pad the end of the text.
			eulaText.append("\n\n\n");
		}
		catch(Exception e)
		{
			eulaText = null;
			Logger.error(e.toString());
		}

		// Runs on both the success and failure paths once the reader exists.
		if(br != null)
		{
			try
			{
				br.close();
			}
			catch(IOException ex)
			{
				Logger.error(ex.toString());
			}
		}

		return eulaText;
	}

	private boolean isEulaAccepted()
	{
		SharedPreferences preferences = getSharedPreferences("eula", Context.MODE_PRIVATE);
		return preferences.getBoolean("eula.accepted.2015.2", false);
	}

	private void openPrivacyPolicy()
	{
		Intent intent = new Intent(this, PrivacyPolicyActivity.class);

		Intent called = getIntent();
		// -1 is forwarded when there is no launching intent or it lacks the extra.
		int requestVersion = -1;
		if ( called != null )
		{
			requestVersion = called.getIntExtra("params.ATELIER_REQUEST_VERSION", -1);
		}
		intent.putExtra("params.ATELIER_REQUEST_VERSION", requestVersion);

		// Asks the policy screen to show its acceptance buttons.
		intent.putExtra("PrivacyPolicyActivity.PARAMETER_SHOWS_ACCEPTANCE_BUTTONS", true);
		startActivity(intent);

		// 本アクティビティを終了し、プライバシーポリシー表示アクティビティに処理を引き継ぐ。
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returning false here and in onPrepareOptionsMenu means no options menu is shown.
		return(false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return(false);
	}

}
