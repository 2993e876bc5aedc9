package com.veldavan.android.webservice.request;

import android.net.Uri;
import android.os.Bundle;

import com.veldavan.android.webservice.WSConfiguration;

import org.json.JSONException;

/**
 * Wraps the caller's params with the calendar events endpoint; the same endpoint as
 * ListEventsRequest, so the params must tell the two apart.
 */
public class AddEventRequest extends Request{

	@Override
	protected Bundle createRequest(Bundle data) throws JSONException {
		Uri uri = Uri.parse(WSConfiguration.getCalEventsEndpoint());
		Bundle req = new Bundle();
		req.putBundle("com.everypost.android.arg.params", data);
		req.putParcelable("com.everypost.android.arg.uri", uri);
		return req;
	}
	
}
