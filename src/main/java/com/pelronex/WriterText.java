/*
 * Lets the user pick receivers from a member list fetched from the server and post a text message
 * to them. onCreate builds the endpoint URLs and form parameter from resources and the GCM
 * registration id, then starts CallMemberListThread, which posts that id, parses the XML reply and
 * reports a status code to pHandler; code 1 copies the parsed names and ids into the arrays the
 * selection dialog reads. Ticking members in the dialog rebuilds the receiver field and the id
 * string useridxs. The send menu item starts UploadTextAsync only when that string is non-empty,
 * and the task closes the activity when the server answers "Success".
 */
package com.pelronex;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class WriterText extends Activity {
	private static String regId;
	private static String url_host = "";
	private static String url_domain = "";
	private static String uploadUrlString = "";
	private static String url_xmlMember = "";
	private static String url_xmlParam = "";
	public ProgressDialog mProgressDialog;
	/**
	 * Raw response lines from the member endpoint, one entry per line, handed whole to
	 * WizSafeParser.
	 */
	ArrayList<String> returnXML;
	CallMemberListThread thread;
	private EditText editText = null;
	private EditText recvText = null;
	/**
	 * Stays -1 until the member thread parses the RESULT_CD value.
	 */
	int addApiResult = -1;
	/**
	 * Parallel lists filled on the worker thread: index i holds a "[position] name" label in
	 * usernameArray and the matching id in useridxArray.
	 */
	List<String> usernameArray = new ArrayList<String>();
	List<String> useridxArray = new ArrayList<String>();
	Button btnMember = null;

	/**
	 * Kept parallel by the dialog listener, which always adds or removes a name and its id
	 * together.
	 */
	protected ArrayList<CharSequence> selectedMember = new ArrayList<CharSequence>();
	protected ArrayList<CharSequence> selectedUseridx = new ArrayList<CharSequence>();
	/**
	 * Null until pHandler receives message 1, so the dialog cannot open before the member list
	 * arrives.
	 */
	protected CharSequence[] Sequsernames = null;
	protected CharSequence[] Sequseridxs = null;
	/**
	 * Null before any selection change, then each selected id followed by ';', for example
	 * "12;34;", or "" when everything is unticked.
	 */
	private String useridxs = null;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.writer_main);
		setTitle(getResources().getString(R.string.title_writer));
		ActionBar actionBar = getActionBar();
		actionBar.show(); 
		actionBar.setDisplayUseLogoEnabled(false); 
		actionBar.setDisplayShowHomeEnabled(false); 
		actionBar.setDisplayShowTitleEnabled(true);	  
		// Has to run before the thread starts, because the thread reads url_xmlMember and
		// url_xmlParam.
		getSetupValueInfo();
		
		// 수신자 목록 가져오기 쓰레드
		thread = new CallMemberListThread();		
		thread.start();
		
		recvText = findViewById(R.id.recvEdit);
		// Disabled so the user cannot type here; only onChangeselectedMember sets its text.
		recvText.setEnabled(false);

		ImageView image = findViewById(R.id.recvSearch);
		image.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showSelectMembersDialog();
			}
		});

		editText = findViewById(R.id.contentsEdit);
	}

	public void getSetupValueInfo() {
		regId = GCMRegistrar.getRegistrationId(this);
		url_host = "https://" + this.getResources().getString(R.string.web_root_host) + ".";
		url_domain = this.getResources().getString(R.string.web_root_domain);
		uploadUrlString = url_host + url_domain + "/smart_upload_text.asp";
		url_xmlMember = url_host + url_domain + "/xml_member.asp";
		url_xmlParam = "regId=" + regId;
	}

		
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.writer, menu);
		return true;
	}

	
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.item1:
			showSelectMembersDialog();
			break;
		case R.id.item2:			
			// A null or empty id string means nobody is selected, so the dialog is shown instead
			// of sending.
			if (useridxs != null && !useridxs.isEmpty()) {				
				new UploadTextAsync().execute(uploadUrlString);
			} else {
				showSelectMembersDialog();
			}
			break;
		}
		return true;
	}

	// Updates the receiver field and the receiver id list from the current selection
	protected void onChangeselectedMember() {
		StringBuilder stringBuilder = new StringBuilder();
		StringBuilder useridxBuilder = new StringBuilder();
		
		int usercount = 0;
		int overcount = 0;
		
		// has to be an ArrayList instead of a String[] as removing from an array is not allowed
		for (CharSequence membername : selectedMember) {	
			usercount++;
			// Only the first name is displayed and the rest are counted, e.g. selecting A, B and C
			// gives "A;( <out> 2 <number>)" using the two string resources.
			if (usercount < 2) {
				stringBuilder.append(membername + ";");
			} else {
				overcount++;
			}
		}

		// Every id is joined regardless of the display limit, so all selected members are sent to.
		for (CharSequence memberidx : selectedUseridx) {	
			useridxBuilder.append(memberidx + ";");
		}		
		
		// An empty selection clears the text and restores the prompt hint.
		if (usercount == 0) {
			recvText.setText("");
			recvText.setHint(getResources().getString(R.string.title_receiver_select));
		} else {
			if (overcount > 0) {
				recvText.setText(stringBuilder.toString() + "( " + getResources().getString(R.string.alt_receiver_out) + " " + overcount + " " + getResources().getString(R.string.alt_receiver_number) + ")");
			} else {
				recvText.setText(stringBuilder.toString());				
			}	
		}		
		// Becomes "" when nothing is selected, which makes the send item reopen the dialog.
		this.useridxs = useridxBuilder.toString();
		
	}

	// Shows the multi-choice dialog for selecting receivers
	protected void showSelectMembersDialog() {
		// The member list has not been loaded yet
		if (Sequsernames == null) {
			return;
		}
		// Ticks are rebuilt on every opening by matching label text against selectedMember.
		boolean[] checkedMembers = new boolean[Sequsernames.length];
		int count = Sequsernames.length;

		for (int i = 0; i < count; i++)
			checkedMembers[i] = selectedMember.contains(Sequsernames[i]);

		DialogInterface.OnMultiChoiceClickListener membersDialogListener = new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				// Selection changes take effect on each tap, not on OK, so the receiver field
				// updates while the dialog is open.
				if (isChecked) {
					selectedMember.add(Sequsernames[which]);
					selectedUseridx.add(Sequseridxs[which]);
				} else {
					selectedMember.remove(Sequsernames[which]);
					selectedUseridx.remove(Sequseridxs[which]);
				}
				onChangeselectedMember();
			}
		};

		// Create the dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.title_receiver));
		builder.setMultiChoiceItems(Sequsernames, checkedMembers, membersDialogListener);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		// Not cancelable, so the OK button is the only way to close it.
		builder.setCancelable(false);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@SuppressLint("HandlerLeak")
	Handler pHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if( msg.what== 0 ) {			
				Toast.makeText(WriterText.this, getResources().getString(R.string.error_network), Toast.LENGTH_LONG).show();
			} else if( msg.what== 1 ) {
				// Snapshot copies of the worker's lists, which the dialog then reads.
				Sequsernames = usernameArray.toArray(new CharSequence[usernameArray.size()]);
				Sequseridxs = useridxArray.toArray(new CharSequence[useridxArray.size()]);				
			} else if( msg.what== 2 ) {				
				Toast.makeText(WriterText.this, getResources().getString(R.string.alt_receiver_nothing), Toast.LENGTH_LONG).show();
			} else if( msg.what== 9 ) {
				Toast.makeText(WriterText.this, getResources().getString(R.string.alt_receiver_error), Toast.LENGTH_LONG).show();
			}
		}
	};
	
	
	public void onPause() {
		super.onPause();
	}

		
	public void onResume() { // 잠시 중지되었다가 다시 실행될 때 호출된다.
		super.onResume();		
	}
	
	protected void onDestroy() {
		super.onDestroy();		
	}

	class CallMemberListThread extends Thread {
		/**
		 * Posts the regId parameter to the member endpoint, reads the whole reply, then branches
		 * on the RESULT_CD value.
		 */
		public void run() {
			OutputStreamWriter wr = null;
			BufferedReader br = null;
			try {
				URL url = new URL(url_xmlMember);
				URLConnection conn = url.openConnection();
				// Enabling output makes the connection send the parameter as a POST body.
				conn.setDoOutput(true);
				wr = new OutputStreamWriter(conn.getOutputStream());
				wr.write(url_xmlParam);
				wr.flush();

				// Get the response
				br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
				returnXML = new ArrayList<String>();
				String temp;

				while (true) {
					temp = br.readLine();					
					if (temp == null){
						break;
					}
					returnXML.add(temp);
				}

				String resultCode = WizSafeParser.xmlParser_String(returnXML, "<RESULT_CD>");
				// A code that is not an integer throws here and is reported through the catch as
				// message 0.
				addApiResult = Integer.parseInt(resultCode);		
				if (addApiResult == 1) {
					
					ArrayList<String> useridx = WizSafeParser.xmlParser_List(returnXML, "<USERIDX>");
					ArrayList<String> position = WizSafeParser.xmlParser_List(returnXML, "<POSITION>");
					ArrayList<String> username = WizSafeParser.xmlParser_List(returnXML, "<USERNAME>");
					if (useridx.size() > 0) {						
						for (int cnt = 0; cnt < useridx.size(); cnt++) {
							// Pairs the three parsed lists by index, e.g. position "P" and name
							// "N" give the label "[P] N".
							usernameArray.add("[" + position.get(cnt) + "] " + username.get(cnt));
							useridxArray.add(useridx.get(cnt));				       	
			       		}						
					}	
					// Sent even when no USERIDX entries were found, in which case the dialog opens
					// with no items.
					pHandler.sendEmptyMessage(1);
				} else if (addApiResult == 2) {
					pHandler.sendEmptyMessage(2);
				} else {
					pHandler.sendEmptyMessage(9);				
				}
			} catch (Exception ex) {
				// Covers URL, connection, read and parse failures alike.
				pHandler.sendEmptyMessage(0);				
			} finally {
				try {
					if (wr != null) wr.close();
					if (br != null) br.close();
				} catch (Exception ex) {
				}
			}
		}
	}
	
	/**
	 * onPreExecute shows the progress dialog on the UI thread, doInBackground posts the form, and
	 * onPostExecute dismisses the dialog and judges the reply text.
	 */
	class UploadTextAsync extends AsyncTask<String, Integer, String> {
		String lineEnd = "\r\n";
		String twoHyphens = "--";
		String boundary = "*****";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = new ProgressDialog(WriterText.this);
			mProgressDialog.setMessage(getResources().getString(R.string.title_sending) + "...");
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);			
			mProgressDialog.show();
		}

		@Override
		protected String doInBackground(String... sUrl) {
			String returned = "";
			OutputStreamWriter wr = null;
			BufferedReader rd = null;
			try {
				String contents = editText.getText().toString();
				// Builds contents=...&useridx=...&regId=..., each part UTF-8 URL-encoded, so
				// "12;34;" travels as "12%3B34%3B".
				String data = URLEncoder.encode("contents", "UTF-8") + "=" + URLEncoder.encode(contents, "UTF-8");
				data = data + "&" + URLEncoder.encode("useridx", "UTF-8") + "=" + URLEncoder.encode(useridxs, "UTF-8");
				data = data + "&" + URLEncoder.encode("regId", "UTF-8") + "=" + URLEncoder.encode(regId, "UTF-8");

				// Send data
				URL url = new URL(sUrl[0]);
				URLConnection conn = url.openConnection();
				conn.setDoOutput(true);
				wr = new OutputStreamWriter(conn.getOutputStream());
				wr.write(data);
				wr.flush();

				// Get the response
				rd = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
				String line;
				// Lines are joined without separators, so a reply of "Success" followed by a
				// newline still compares equal.
				while ((line = rd.readLine()) != null) {
					returned += line;
				}
			} catch (Exception ex) {
				// Any failure yields "Fail", which onPostExecute treats like any other non-success
				// reply.
				returned = "Fail";
			} finally {
				try {
					if (wr != null) wr.close();
					if (rd != null) rd.close();
				} catch (Exception ex) {
				}
			}
			return returned;
		}

		@Override
		protected void onPostExecute(String result) {
			if(mProgressDialog!=null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			// Only an exact "Success" counts; otherwise the activity stays open with its text so
			// the user can retry.
			if (result.equals("Success")) {
				Toast.makeText(WriterText.this, getResources().getString(R.string.alt_send_complete), Toast.LENGTH_LONG).show();
				finish();
			} else {
				Toast.makeText(WriterText.this, getResources().getString(R.string.alt_send_error), Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			mProgressDialog.setProgress(progress[0]);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Dismisses the dialog on cancellation, since onPostExecute does not run then.
			if(mProgressDialog!=null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}
	}

}
