/*
 * Runs a GET or POST on the loader's background thread and returns the reply as a
 * MujerAlertaResponse. A 200 reply carries its body and status. While handling is allowed, that
 * reply also goes to LoaderResponseHandler, keyed by the action URI's string. Any other status or
 * any exception yields an empty body with status CONNECTION_ERROR. deliverResult caches the last
 * result, onStartLoading hands it back, and onReset clears it, so a restarted loader goes to the
 * network again only when it has nothing cached or its content has changed.
 */
package com.veldavan.android.http;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.AsyncTaskLoader;
import android.widget.Toast;

import com.veldavan.android.webservice.LoaderResponseHandler;
import com.veldavan.android.webservice.WSHelper;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;

public class HttpLoader extends AsyncTaskLoader<MujerAlertaResponse> {

	public enum HTTPVerb {GET, POST};

	public static final int RESULT_OK = 200;
	/**
	 * App-defined status for failed loads; it also tags the handler message that shows the toast.
	 */
	public static final int CONNECTION_ERROR = 666;

	private HTTPVerb mVerb;
	private Uri mAction, oldAction;
	private Bundle params;
	private MujerAlertaResponse mMujerAlertaResponse;
	private  Boolean toast;

	/**
	 * loadInBackground reads this flag, so it must be set before a load runs to affect that load.
	 */
	private boolean allowHandle = true;

	public HttpLoader(Context context, HTTPVerb verb, Uri action, Bundle params, Boolean toast){
		super(context);
		// The action this loader ran, so onStartLoading can hand back its cached result on a restart.
		this.oldAction = action;
		mVerb = verb;
		mAction = action;
		this.toast = toast;

		this.params = params;
	}

	private static String verbToString(HTTPVerb verb) {
		String verbString = "";
		switch( verb ) {
		case GET:
			verbString = "GET";
			break;
		case POST:
			verbString = "POST";
			break;
		}
		return verbString;
	}

	@Override
	protected void onStartLoading() {
		if(oldAction != null){
			if(oldAction.equals(mAction) && mMujerAlertaResponse != null){
				super.deliverResult(mMujerAlertaResponse);
			}
		}
		// The order matters: when nothing is cached, the short-circuit skips takeContentChanged,
		// so its flag stays set.
		if (mMujerAlertaResponse == null || takeContentChanged()){
			forceLoad();
		}

	}

	@Override
	public MujerAlertaResponse loadInBackground(){
		MujerAlertaResponse responseJSON;
		// A null action yields an empty response with no network call.
		if( mAction == null ){
			responseJSON = new MujerAlertaResponse();

		}else{
			System.out.println("Batman: aca en loadInBackground() con mAction:"+mAction);
			HttpRequestBase request = null;
			try {
				switch( mVerb ) {
				case GET:
					request = new HttpGet();
					// GET puts params in the query string; POST below keeps them out of the URI
					// and sends them as a UTF-8 form body.
					WSHelper.attachUriWithQuery(request, mAction, params);
					break;

				case POST:
					request = new HttpPost();
					WSHelper.attachUriWithQuery(request, mAction, null);
					HttpPost postRequest = (HttpPost) request;
					if( params != null ) {
						UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(WSHelper.paramsToList(params), "UTF-8");
						postRequest.setEntity(formEntity);
					}
					break;
				}

				HttpClient client = WSHelper.getClient();
				HttpResponse response = client.execute(request);
				if( response.getStatusLine().getStatusCode() == RESULT_OK ) {
					String responseBody = null;

					HttpEntity entity = response.getEntity();
					StatusLine status = response.getStatusLine();            			
					int statusCode = status.getStatusCode();

					responseBody = entity != null ? EntityUtils.toString(entity) : null;
					responseJSON = new MujerAlertaResponse(responseBody, statusCode);

					LoaderResponseHandler loaderResponseHandler = new LoaderResponseHandler(getContext().getApplicationContext());
					if (allowHandling()) {
						loaderResponseHandler.handleResponse(mAction.toString(), responseJSON);
					}
				}
				else{
					// Any non-200 status, for example 404, is reported as CONNECTION_ERROR and the
					// real code is dropped.
					responseJSON = new MujerAlertaResponse( "" , CONNECTION_ERROR);
					System.out.println("Batman: NO DIO Code 200 todo mal");
				}
			}catch( Exception e ) {
				e.printStackTrace();
				responseJSON = new MujerAlertaResponse("" , CONNECTION_ERROR);
				System.out.println("Batman: CONNECTION_ERROR por un exception handler"+e.getMessage());
				if(toast){
					Message msg = new Message();
					new Thread(){
						public void run(){
							msg.arg1 = CONNECTION_ERROR;
							handler.sendMessage(msg);
						}
					}.start();
				}
			}
		}
		return responseJSON;
	}
	
	/**
	 * The field initializer creates this Handler, so it uses the looper of the thread that
	 * constructs the loader. Returning false lets Handler go on to its own empty handleMessage.
	 */
	Handler handler = new Handler(new Handler.Callback() {           
        @Override         
        public boolean handleMessage(Message msg) {             
            if(msg.arg1 == CONNECTION_ERROR){
            	System.out.println("Batman: Error de conexion, que onda?");
            	Toast.makeText(getContext(), "Internet connection lost. Please try again!", Toast.LENGTH_LONG).show();
            }             
            return false;         
        }     
    });

	public void setAllowHandle(boolean allowHandle){
		this.allowHandle = allowHandle;
	}

	public boolean allowHandling(){
		return allowHandle;
	}

	@Override
	public void deliverResult(MujerAlertaResponse data) {
		// The cache set here is what lets onStartLoading return the same result after a stop and
		// restart.
		mMujerAlertaResponse = data;
		super.deliverResult(data); 
	}

	@Override
	protected void onStopLoading() {
		// Attempt to cancel the current load task if possible.
		cancelLoad();
	}  

	@Override
	protected void onReset() {  
		super.onReset(); 
		// Ensure the loader is stopped
		onStopLoading();
		mMujerAlertaResponse = null;
	}
}
