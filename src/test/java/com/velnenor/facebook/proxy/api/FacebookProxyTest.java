/*
 * Runs the proxy's Graph calls against a local server loaded from the sample data file, started
 * before and closed after each test. Checks that a GET answer carries an ETag and a repeated GET
 * with it gets 304 and no body, that posted objects and uploaded pictures can be read back, that
 * errors keep their status and body, and that bad arguments are rejected.
 */
package com.velnenor.facebook.proxy.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.GraphServer;

@RunWith(RobolectricTestRunner.class)
public class FacebookProxyTest {

    private static final String TOKEN = "sample-token";
    private GraphServer mGraph;
    private FacebookProxy mProxy;

    @Before
    public void startGraph() throws Exception {
        mGraph = new GraphServer(new File("stubs/graph-sample.json"));
        // The property names the local server's base URI and is set before the proxy is created.
        System.setProperty("facebook.graph.uri", mGraph.baseUri());
        mProxy = new FacebookProxy();
    }

    @After
    public void stopGraph() {
        mGraph.close();
    }

    @Test
    public void getGraphRequestAnswersWithAnETagAndThen304() throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        // Asking only for name and birthday leaves relationship_status out of the friend objects.
        params.put("fields", "name, birthday");
        FacebookProxy.GraphResponse first = mProxy.getGraphRequest("me/friends", params, null, TOKEN);
        assertTrue(first.success);
        assertEquals(200, first.responseCode);
        JSONObject ann = new JSONObject(first.content).getJSONArray("data").getJSONObject(0);
        assertEquals("Ann Lee", ann.getString("name"));
        assertFalse(ann.has("relationship_status"));
        assertNotNull(first.etag);

        // Sending the first ETag back gets 304: the reply still counts as success, carries no
        // content and repeats the same ETag.
        FacebookProxy.GraphResponse second = mProxy.getGraphRequest("me/friends", params,
                first.etag, TOKEN);
        assertEquals(304, second.responseCode);
        assertTrue(second.success);
        assertNull(second.content);
        assertEquals(first.etag, second.etag);
    }

    @Test
    public void postedObjectIsReadBack() throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        // The ampersand must survive the form encoding of the post to be read back unchanged.
        params.put("message", "Hello & welcome");
        FacebookProxy.GraphResponse posted = mProxy.post("me/feed", params, TOKEN);
        assertTrue(posted.success);
        String id = new JSONObject(posted.content).getString("id");

        JSONArray feed = new JSONObject(mProxy.getGraphRequest("me/feed", null, null, TOKEN)
                .content).getJSONArray("data");
        assertEquals(1, feed.length());
        assertEquals(id, feed.getJSONObject(0).getString("id"));
        assertEquals("Hello & welcome", feed.getJSONObject(0).getString("message"));
    }

    @Test
    public void uploadedPictureComesBackAsABitmap() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 7 by 5 PNG lets the returned Bitmap's size show that the uploaded bytes came back.
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", png);
        Map<String, String> params = new HashMap<String, String>();
        params.put("caption", "me");
        FacebookProxy.GraphResponse posted = mProxy.postMultipart("me/photos", params,
                "me.png", new ByteArrayInputStream(png.toByteArray()), TOKEN);
        assertTrue(posted.success);
        String id = new JSONObject(posted.content).getString("id");
        assertEquals("me", new JSONObject(mProxy.getGraphRequest("me/photos", null, null, TOKEN)
                .content).getJSONArray("data").getJSONObject(0).getString("caption"));

        // The picture is fetched by the id the upload returned.
        Bitmap picture = mProxy.getProfilePicture(id, FacebookProxy.Datatype.PictureType.SQUARE);
        assertEquals(7, picture.getWidth());
        assertEquals(5, picture.getHeight());

        params.put("caption", "no file");
        // A multipart post with neither a file name nor a stream still succeeds.
        assertTrue(mProxy.postMultipart("me/photos", params, null, null, TOKEN).success);
    }

    @Test
    public void errorWithoutABodyGivesNoContent() throws Exception {
        FacebookProxy.GraphResponse response = mProxy.getGraphRequest("nobody/picture", null,
                null, TOKEN);
        // A 404 with no body gives null content.
        assertFalse(response.success);
        assertEquals(404, response.responseCode);
        assertNull(response.content);
    }

    @Test
    public void refusedTokenGivesTheGraphError() throws Exception {
        // The token "expired" is refused with 400 and an OAuthException error body, the kind of
        // reply the sync adapter turns into a FacebookError.
        FacebookProxy.GraphResponse response = mProxy.getGraphRequest("me/events", null, null,
                "expired");
        assertFalse(response.success);
        assertEquals(400, response.responseCode);
        JSONObject error = new JSONObject(response.content).getJSONObject("error");
        assertEquals("OAuthException", error.getString("type"));
        assertTrue(error.getString("message").startsWith("Error validating access token"));
    }

    @Test
    public void argumentsAreChecked() {
        // Each call breaks one rule: no path, an empty token, a null token with a file name but no
        // stream, and no picture type.
        assertThrows(IllegalArgumentException.class,
                () -> mProxy.getGraphRequest(null, null, null, TOKEN));
        assertThrows(IllegalArgumentException.class, () -> mProxy.post("me/feed", null, ""));
        assertThrows(IllegalArgumentException.class,
                () -> mProxy.postMultipart("me/photos", null, "a", null, null));
        assertThrows(IllegalArgumentException.class, () -> mProxy.getProfilePicture("1", null));
    }
}
