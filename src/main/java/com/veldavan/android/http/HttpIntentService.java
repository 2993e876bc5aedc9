/*
 * Sends one form-encoded POST per intent on the IntentService worker thread and passes the outcome
 * to a subclass through handleResponse. The target comes from the intent's data URI. The form
 * fields come from a bundle nested twice under WSHelper.ARGS_PARAMS in the extras. A 200 reply
 * reaches the subclass with its body and status. A failed request, any other status, or an
 * exception while reading or handling the body gives it an empty MujerAlertaResponse instead.
 */
package com.veldavan.android.http;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.veldavan.android.webservice.WSHelper;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

public abstract class HttpIntentService extends IntentService {

	public final static String ERROR = "error";


	/**
	 * The name goes to IntentService, which uses it to name its worker thread.
	 */
	public HttpIntentService(String name) {
		super(name);
	}

	public abstract void handleResponse(MujerAlertaResponse responseJSON) throws JSONException;
	protected void processIntent(Intent intent){

	}
	protected void onHandleIntent(Intent intent) {
		Bundle args = intent.getExtras();
		Bundle params = args.getBundle(WSHelper.ARGS_PARAMS).getBundle(WSHelper.ARGS_PARAMS);		
		// Hook for subclasses that runs before the request is built; the default does nothing.
		processIntent(intent);
		Uri action = intent.getData();

		HttpPost request = new HttpPost();
		// Params are null here because the fields travel in the POST body, not the query.
		WSHelper.attachUriWithQuery(request, action, null);

		HttpResponse response = null;

		try {
			if (params != null) {
				UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(WSHelper.paramsToList(params), "UTF-8");
				request.setEntity(formEntity);
			}
			HttpClient client = WSHelper.getClient();
			response = client.execute(request);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Only exactly 200 counts as success, so a 201 or 204 reply takes the blank-response
		// branch.
		if(response!=null && response.getStatusLine().getStatusCode() == HttpLoader.RESULT_OK){

			HttpEntity entity = response.getEntity();
			StatusLine status = response.getStatusLine();            			
			int statusCode = status.getStatusCode();
			String responseBody = null;

			try {
				responseBody = entity != null ? EntityUtils.toString(entity) : null;
				MujerAlertaResponse  responseJSON = new MujerAlertaResponse(responseBody, statusCode);
				handleResponse(responseJSON);
			}
			catch(Exception e ){
				e.printStackTrace();
				// the failure still reaches the subclass, as a blank response
				try {
					handleResponse(new MujerAlertaResponse());
				} catch (JSONException je) {
					je.printStackTrace();
				}
			}
		}
		else{
			try{
				//NO DI 200!
				MujerAlertaResponse  responseJSON = new MujerAlertaResponse();
				handleResponse(responseJSON);
			}
			catch( JSONException e ){
				e.printStackTrace();
			}
		}
	}

}
