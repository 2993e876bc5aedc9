/*
 * Creates a Request subclass by reflection through its public no-argument constructor, then has it
 * build the request bundle from the caller's data. Every reflection or JSON failure caught here is
 * logged under one tag and reaches the caller only as a null result.
 */
package com.veldavan.android.webservice.request;

import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;

import org.json.JSONException;

public class RequestFactory {
    String LOG_TAG = "MUJERALERTA";
    public RequestFactory() {
    }

    public Bundle createAPI(Class<? extends Request> clazz, Bundle data) {
        Bundle bundle = null;
        try {
            // getConstructor finds only public constructors, so a subclass without a public
            // no-argument one ends in the NoSuchMethodException branch.
            Request req = clazz.getConstructor().newInstance();
            // createRequest is protected but reachable here because the factory is in the same
            // package as Request.
            bundle = req.createRequest(data);
        } catch (InstantiationException e) {
        	Log.e(LOG_TAG, "Instantiation exception", e);
        } catch (IllegalAccessException e) {
        	Log.e(LOG_TAG, "Illegal access exception", e);
        } catch (InvocationTargetException e) {
        	Log.e(LOG_TAG, "Invocation target exception", e);
        } catch (NoSuchMethodException e) {
        	Log.e(LOG_TAG, "No such method exception", e);
        } catch (JSONException e) {
        	Log.e(LOG_TAG, "There was an error creating request", e);
        }
        // Still null whenever one of the caught exceptions was thrown.
        return bundle;
    }

}
