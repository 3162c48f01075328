/*
 * Sends a verb's JSON request to the configured server and hands the raw response string to a
 * listener. sendJSON builds the URL and can show a progress dialog before starting the background
 * request. onPostExecute later closes that dialog and passes the result to the callback, so the
 * dialog held in pdf is shared between the two.
 */
package com.seldalio.communication;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.seldalio.seldalioShared.SeldalioSharedProgressDialogFragment;
import com.seldalio.seldalioShared.R;
import com.seldalio.utils.LOG;
import com.seldalio.verbs.Verb;
import com.seldalio.verbs.Wrapper;

public class JsonReqRespHandler  extends HttpCommunication {
	
	public JsonReqRespHandler(AsyncTaskCompleteListener cb) {
		super(false);
		callback = cb;
		isSecure = false;
	}
	
	public JsonReqRespHandler(AsyncTaskCompleteListener cb, boolean longSoTimeout, boolean isSecure) {
		super(longSoTimeout);
		callback = cb;
		this.isSecure = isSecure;
	}
		
	/** Used for sending data to server and retrieving the JSON response
	 */	
	public void sendJSON(Context context, Verb verb, boolean progressBar, String customPDMsg)
	{
		if (context == null)
			LOG.i("BOOKER", "CONTEXT INVALID");
		_context = context;
		
		Verb _verb = new Wrapper(verb);
		
		String url = context.getString(R.string.server_url);

		LOG.i("BOOKER", "url: " + url);
		
		if (isSecure)
			url = url.replaceFirst("http", "https");
		
		if (!url.endsWith("/"))
			url = url + "/";
		url = url + "SmartSrvISAPI.dll?";
		
		url = url + _verb.verbName();
				
		setUrl(url);
        if (progressBar)
        {
            try {
                String msg = customPDMsg;
                if (msg == null || msg.length() == 0)
                    msg = context.getString(R.string.please_wait_message);

                // The cast requires the context to be a FragmentActivity; any failure here, a
                // wrong cast included, is caught and the request is still sent.
                pdf =  SeldalioSharedProgressDialogFragment.instance(msg);
                pdf.show(((FragmentActivity)context).getFragmentManager(), null);
            }
            catch(Exception e)
            {
                if (pdf != null)
                    pdf.dismiss();
            }
        }
        String request = _verb.request();
        LOG.i("Booker", "Wrapper request URL = " + url);

        execute(new String[]
        {
            request
        });
    }
    public void sendJSON(Context context, Verb verb, String customPDMsg)
    {
        sendJSON(context, verb, true, customPDMsg);
    }		

	private final AsyncTaskCompleteListener callback;
	private final boolean isSecure;

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// The dialog is dismissed before the listener acts on the result.
		cancelProgressDlg();
		callback.onTaskComplete(result);
	}
	
	void cancelProgressDlg()
	{
		try {
	        if(pdf != null) {
	        	pdf.dismiss();
	        }
		} catch (Exception e) {
			//tried to dismiss a dialog that wasn't showing
		}
	}
    SeldalioSharedProgressDialogFragment pdf = null;
	
	Context _context = null;
}
