/*
 * Builds the request bundle for adding an event: the caller's parameters go under the params key
 * and the parsed calendar-events endpoint URI under the URI key. ListEventsRequest uses the same
 * endpoint, so the two bundles differ only in the data passed in.
 */
package com.veldavan.android.webservice.request;

import android.net.Uri;
import android.os.Bundle;

import com.veldavan.android.webservice.WSConfiguration;
import com.veldavan.android.webservice.WSHelper;

import org.json.JSONException;

public class AddEventRequest extends Request{

	@Override
	protected Bundle createRequest(Bundle data) throws JSONException {
		Uri uri = Uri.parse(WSConfiguration.getCalEventsEndpoint());
		Bundle req = new Bundle();
		req.putBundle(WSHelper.ARGS_PARAMS, data);
		req.putParcelable(WSHelper.ARGS_URI, uri);
		return req;
	}
	
}
