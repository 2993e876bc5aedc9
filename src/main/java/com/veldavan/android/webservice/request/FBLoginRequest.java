/*
 * Builds the request bundle for the FB login endpoint, with the caller's parameters stored under
 * the params key and the parsed endpoint URI under the URI key.
 */
package com.veldavan.android.webservice.request;

import android.net.Uri;
import android.os.Bundle;

import com.veldavan.android.webservice.WSConfiguration;
import com.veldavan.android.webservice.WSHelper;

import org.json.JSONException;

public class FBLoginRequest extends Request{

	@Override
	protected Bundle createRequest(Bundle data) throws JSONException {
		Uri uri = Uri.parse(WSConfiguration.getFBLoginEndpoint());
		Bundle req = new Bundle();
		req.putBundle(WSHelper.ARGS_PARAMS, data);
		req.putParcelable(WSHelper.ARGS_URI, uri);
		return req;
	}

}
