/*
 * Builds the request bundle for saving the profile: the caller's parameters go under the params
 * key and the parsed save-profile endpoint URI under the URI key.
 */
package com.veldavan.android.webservice.request;

import android.net.Uri;
import android.os.Bundle;

import com.veldavan.android.webservice.WSConfiguration;
import com.veldavan.android.webservice.WSHelper;

import org.json.JSONException;

public class SaveProfileRequest extends Request{

	@Override
	protected Bundle createRequest(Bundle data) throws JSONException {
		Uri uri = Uri.parse(WSConfiguration.getSaveProfileEndpoint());
		Bundle req = new Bundle();
		req.putBundle(WSHelper.ARGS_PARAMS, data);
		req.putParcelable(WSHelper.ARGS_URI, uri);
		return req;
	}

}
