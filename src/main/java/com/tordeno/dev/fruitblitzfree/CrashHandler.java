/*
 * Shows a crash-report screen for a dump file whose path arrives in the "dumpPath" intent extra.
 * Pressing submit builds the whole multipart request body in memory: a JSON header part describing
 * the app, the device and the user's comment, then the raw dump bytes, then a closing delimiter.
 * submitReport posts that body on a background AsyncTask, and the server's JSON reply decides
 * success. Pressing close deletes the dump and finishes. The buttons, comment field, progress
 * dialog and dump file are fields shared between onCreate's listeners and the AsyncTask callbacks,
 * which disable the controls during the upload and restore them afterwards.
 */
package com.tordeno.dev.fruitblitzfree;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class CrashHandler extends Activity {
	
	private Button submitButton = null;
	private Button closeButton = null;
	private EditText commentField = null;
	private ProgressDialog progressDialog = null;
	private File dumpFile = null;
	/**
	 * Default toast text; a successful upload replaces it with the server's "message" value before
	 * onPostExecute shows it.
	 */
	private String successMessage = "Success!";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    
	    setTitle(R.string.crash_title);
	    setContentView(R.layout.crashhandler);
	    
	    submitButton = findViewById(R.id.submit);
	    closeButton = findViewById(R.id.close);
	    commentField = findViewById(R.id.comment);
	    
	    progressDialog = new ProgressDialog(this);
	    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    progressDialog.setMessage("Submitting...");
	    
	    // The launching intent must supply this path; the file is only opened when submit is
	    // pressed.
	    String dumpName = getIntent().getStringExtra("dumpPath");

	    dumpFile = new File(dumpName);

	    submitButton.setOnClickListener(new View.OnClickListener() {
	    	@Override
            public final void onClick(View view) {
				// File.length() is 0 for a missing or empty file, so there is nothing to send and
				// the screen just closes without posting.
				int dumpFileSize = (int) dumpFile.length();
		        if (dumpFileSize == 0) {
		            finish();
		            return;
		        }
		        try {
			    	String modVersion = "";
		            
		            // Reads the ro.modversion system property through the getprop command; any
		            // failure leaves the empty string, which becomes "original" below.
		            try {
		                Process process = Runtime.getRuntime().exec(
		                        new String[] { "getprop",
		                                "ro.modversion" });
		                modVersion = readStream(process.getInputStream()).trim();
		            } catch (Exception ex) { }
		
		            if (modVersion.length() == 0)
		                modVersion = "original";

		            // getPackageInfo can throw, which lands in the outer catch and shows the
		            // failure toast.
		            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
		            
		            // Collect all the necessary data about the app and device
		            String versionName = info.versionName;
		            int versionCode = info.versionCode;
		            String packageName = info.packageName;
		            int osVersion = android.os.Build.VERSION.SDK_INT;
		            String model = android.os.Build.MODEL;
		            String fingerprint = android.os.Build.FINGERPRINT;
		            // Escaped so the comment cannot break the JSON header
		            String comment = commentField.getText().toString().replace("\r", " ").replace("\n", " ")
		            		.replace("\\", "\\\\").replace("\"", "\\\"");
		            
		            // versionCode is passed as a String because MessageFormat formats numbers with
		            // grouping, so 12345 would otherwise appear as "12,345" and break the JSON;
		            // SDK_INT stays below 1000 and needs no such step.
		            String header = MessageFormat.format("\"version_name\":\"{0}\", \"version_code\":{1}, \"package\":\"{2}\", \"os_version\":{3}, \"model\":\"{4}\", \"model_version\":\"{5}\", \"fingerprint\":\"{6}\", \"comment\":\"{7}\"", 
		            		versionName, String.valueOf(versionCode), packageName, osVersion, model, modVersion, fingerprint, comment);

		            // {0} appears twice, so both the part name and the filename become "header".
		            String formdataHeader = MessageFormat.format("Content-Disposition: form-data; name=\"{0}\";filename=\"{0}\";", "header");
		            // The braces turn the comma-separated fields into a JSON object.
		            String multiPartHeader = "{" + header + "}";
		            // Body layout: CRLF and delimiter, the header part's headers, a blank line,
		            // the JSON, then a delimiter and a second delimiter that opens the "crashdump"
		            // part. Each delimiter is 29 dashes plus the token, which is "--" followed by
		            // the 27-dash boundary declared in the Content-Type at 210.
		            byte multiPartHeaderBytes[] = ("\r\n-----------------------------479378QADTh1sI54M4lT1PaRtB0und4ry\r\n" + 
		            		formdataHeader + 
		            		"\r\nContent-Type: application/octet-stream\r\n\r\n" + 
		            		multiPartHeader +
		            		"\r\n-----------------------------479378QADTh1sI54M4lT1PaRtB0und4ry\r\n" + 
		            		"\r\n-----------------------------479378QADTh1sI54M4lT1PaRtB0und4ry\r\n" + 
		            		MessageFormat.format("Content-Disposition: form-data; name=\"{0}\";filename=\"{0}\";", "crashdump") + 
		            		"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes();

		            FileInputStream dump = new FileInputStream(dumpFile);

		            // One array holds header, dump and trailing delimiter; for example, a 400-byte
		            // header and 1000-byte dump put the dump at offsets 400 to 1399 and the
		            // delimiter from 1400.
		            byte[] bytes = new byte[multiPartHeaderBytes.length + dumpFileSize +
		                                    "\r\n-----------------------------479378QADTh1sI54M4lT1PaRtB0und4ry\r\n".length()];
		            
		            // Reads the dump straight into its slot after the header space, so the dump is
		            // not copied a second time.
		            dump.read(bytes, multiPartHeaderBytes.length, dumpFileSize);
		            dump.close();
		            
		            // The header is copied into the front only after the dump is in place; the two
		            // regions do not overlap.
		            System.arraycopy(multiPartHeaderBytes, 0, bytes, 0, multiPartHeaderBytes.length);
		            System.arraycopy("\r\n-----------------------------479378QADTh1sI54M4lT1PaRtB0und4ry\r\n".getBytes(), 0, bytes, multiPartHeaderBytes.length + dumpFileSize, 
		            				"\r\n-----------------------------479378QADTh1sI54M4lT1PaRtB0und4ry\r\n".length());

		            // Returns at once; the result is reported later in onPostExecute.
		            submitReport(bytes);
		        } catch (Exception ex) { 
		        	Log.v("Exception", ex.getMessage());	
		        	ex.printStackTrace();
		        	Toast.makeText(CrashHandler.this, "Failed to submit report.", Toast.LENGTH_SHORT).show();
		        }
		    }
		});
	    
	    closeButton.setOnClickListener(new View.OnClickListener() {
	    	@Override
	        public final void onClick(View view) {    	
	            // Deletes the dump before finishing, so a closed report cannot be submitted again.
	            deleteDump();
	            finish();
	        }
	    });
	}

	/**
	 * Reads line by line and appends "\n" after each line, so non-empty output always ends in a
	 * newline; the caller trims it. 128 is the reader's buffer size in chars.
	 */
	static String readStream(InputStream is) throws IOException {
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is), 128);
	    StringBuilder sb = new StringBuilder();
	    for (String line = null; (line = reader.readLine()) != null;) {
	        sb.append(line).append("\n");
	    }
	    return sb.toString();
	}
   
	protected final void deleteDump() {
		//Delete dump file
        if (dumpFile != null && dumpFile.length() > 0) {
            dumpFile.delete();
            dumpFile = null;
        }    
    }
    
    protected final void submitReport(final byte[] bytes) {
    	// Captured for the toasts, since inside the AsyncTask "this" is the task.
    	final Activity context = this;

    	// The task is raw-typed; execute receives a one-element byte[][], and that same array
    	// arrives as params, which is why the cast in doInBackground holds.
    	new AsyncTask() {
    	    @Override
    	    protected final Object doInBackground(Object... params) {  
    	    	return upload((byte[][]) params);  
    	    }
    	    
    	    @SuppressWarnings({ "rawtypes", "unchecked" })
			@Override
    	    protected final void onProgressUpdate(Object... values) {
    	    	Integer[] intValues = (Integer[]) values;  
    	    	Log.v("CrashHandler", "Value: " + intValues[0]);
    	    	super.onProgressUpdate(intValues);
    	    }   
    	    
    	    @SuppressWarnings("rawtypes")
			@Override
    	    protected final void onPreExecute() {
    	    	// Runs on the UI thread before the background work and disables every control, so
    	    	// a second submit cannot start while one is in flight.
    	    	progressDialog.show();
    	    	closeButton.setEnabled(false);
                submitButton.setEnabled(false);
                commentField.setEnabled(false);
    	    	super.onPreExecute();
    	    }
    	    
    	    @Override
            protected final void onPostExecute(Object result) { 	 
    	    	// upload always returns a non-null Boolean, so the unboxing below cannot fail.
    	    	Boolean postUploadResult = (Boolean) result;
				progressDialog.dismiss();
                closeButton.setEnabled(true);
                
                // On failure, submit and the comment field are re-enabled for a retry; on success,
                // submit is hidden and only close remains usable.
                if (!postUploadResult) {
                    submitButton.setEnabled(true);
                    commentField.setEnabled(true);
                    Toast.makeText(context, "Failed to submit report.", Toast.LENGTH_SHORT).show();
                } else {
                    submitButton.setVisibility(View.GONE);
                    Toast.makeText(context, successMessage, Toast.LENGTH_LONG).show();
                }
    	    	
                super.onPostExecute(result);
    	    }   
    	    
    	    @SuppressWarnings("rawtypes")
			private Boolean upload(byte[]... bodies) {
    	    	// Stays false unless the reply parses and carries error 0; any network, parse or
    	    	// missing-key exception leaves it false.
    	    	boolean result = false;
    			HttpClient client = new DefaultHttpClient();
    			try {

    			    ByteArrayEntity entity = new ByteArrayEntity(bodies[0]);
    			    HttpPost httpost = new HttpPost("http://crash-reports.example/crashes/submit_crashes.php");
    			    // Declares the boundary that the body's delimiters use with the "--" prefix
    			    // added.
    			    httpost.setHeader("Content-Type", "multipart/form-data; boundary=---------------------------479378QADTh1sI54M4lT1PaRtB0und4ry");
    			    httpost.setEntity(entity);

    			    HttpResponse resp = client.execute(httpost);

    			    // Read the server response
    			    BufferedHttpEntity ent = new BufferedHttpEntity(resp.getEntity());
    			    ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
    			    // The reply is buffered fully, then decoded with the platform default charset
    			    // by toString.
    			    ent.writeTo(os);
    			    os.close();
    			    String res = os.toString();
    			    
    			    // Expects an object with an int "error" and a string "message"; getInt and
    			    // getString throw when a key is missing.
    			    JSONObject json = new JSONObject(res);
    			    int error = json.getInt("error");
    			    String message = json.getString("message");
    			    if (error == 0)
    			    {
    			    	result = true;
    			    	successMessage = message;
    			    }	    

    			} 
    			catch (Exception e) 
    			{
    			    e.printStackTrace();
    			} 
    			finally 
    			{
    			    // Runs on every path, including exceptions, so the client's connections are
    			    // released after each attempt.
    			    client.getConnectionManager().shutdown();
    			}
				return result;
    	    }
    	}.execute(new byte[][] { bytes });
    }
}
