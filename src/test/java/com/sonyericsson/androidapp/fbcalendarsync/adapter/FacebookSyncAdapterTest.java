/*
 * Checks that Robolectric builds the app's own Application class and resolves its string
 * resources, then checks how the calendar sync adapter's parseGraphResponse turns a Graph reply
 * into a JSONObject or an exception: a null reply, a failed reply without a body and a body that
 * is not JSON each throw, an error body becomes a FacebookError, and a good body is parsed.
 */
package com.sonyericsson.androidapp.fbcalendarsync.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.facebook.android.FacebookError;
import com.sonyericsson.androidapp.fbcalendarsync.R;
import com.sonyericsson.androidapp.fbcalendarsync.SyncApplication;
import com.sonyericsson.androidapp.fbcalendarsync.wrapper.ContentResolverWrapper;
import com.velnenor.facebook.proxy.api.FacebookProxy.GraphResponse;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FacebookSyncAdapterTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final CalendarSyncAdapter mAdapter =
            new CalendarSyncAdapter(mApp, false, new ContentResolverWrapper());

    @Test
    public void appAndStringsComeFromTheManifestAndResources() {
        assertTrue(mApp instanceof SyncApplication);
        assertEquals("com.sonyericsson.facebook.account",
                mApp.getString(R.string.cal_fbi_semc_fb_account_type_txt));
        assertEquals("It's complicated", mApp.getString(R.string.cal_fbi_its_complicated_txt));
    }

    @Test
    public void parseGraphResponseRejectsMissingReplyAndBody() {
        // A missing reply is an argument error, while a missing or non-JSON body surfaces as
        // JSONException from parsing.
        assertThrows(IllegalArgumentException.class, () -> mAdapter.parseGraphResponse(mApp, null));
        assertThrows(JSONException.class, () -> mAdapter.parseGraphResponse(mApp,
                new GraphResponse(false, null, null, 500)));
        assertThrows(JSONException.class, () -> mAdapter.parseGraphResponse(mApp,
                new GraphResponse(true, "<html>", null, 200)));
    }

    @Test
    public void parseGraphResponseTurnsAGraphErrorIntoFacebookError() {
        // The Graph's error object supplies the FacebookError's type and message; its code 190 is
        // not checked.
        FacebookError error = assertThrows(FacebookError.class, () -> mAdapter.parseGraphResponse(
                mApp, new GraphResponse(false, "{\"error\":{\"message\":\"Error validating access"
                        + " token: expired\",\"type\":\"OAuthException\",\"code\":190}}", null, 400)));
        assertEquals("OAuthException", error.getErrorType());
        assertEquals("Error validating access token: expired", error.getMessage());
    }

    @Test
    public void parseGraphResponseReadsAGoodBody() throws Exception {
        // A successful reply's content is parsed whole, and the test reads the first item's id
        // from its data array.
        assertEquals("1", mAdapter.parseGraphResponse(mApp, new GraphResponse(true,
                "{\"data\":[{\"id\":\"1\"}]}", "\"e\"", 200)).getJSONArray("data")
                .getJSONObject(0).getString("id"));
    }
}
