/*
 * Checks the app's request path end to end. CipherUtils must turn a JSON string into a data and
 * protocol_id pair and back, and ConnectionUtil must hand each request's outcome to an
 * IConnectionListener. The listener appends every outcome to one shared list: a decoded model on
 * success, or the error text on failure. Each assertion then reads its call's outcome by position.
 * Results of post are read as soon as the call returns, while results of postBackground and
 * getBackground are awaited with waitUntil before the next index is read.
 */
package com.zentevan.gamble.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zentevan.gamble.box.Logic.Address;
import com.zentevan.gamble.box.beans.InitResult;
import com.zentevan.gamble.box.beans.ResponseBean;
import com.zentevan.gamble.box.callbacks.IConnectionListener;
import com.zentevan.gamble.box.utility.CipherUtils;
import com.zentevan.gamble.box.utility.ConnectionUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** ConnectionUtil's requests and CipherUtils' protocol encoding, against the back-end stand-in. */
public class NetworkTest extends AppTestBase {
    /**
     * Outcomes in arrival order. The second test needs each call to add exactly one entry, because
     * it reads indexes 0 to 3 and waits on the list's size.
     */
    private final List<Object> results = new ArrayList<>();

    private final IConnectionListener listener = new IConnectionListener() {
        @Override
        public <T extends ResponseBean> void onSuccess(T result) {
            results.add(result);
        }

        @Override
        public void onFail(String errorMsg) {
            results.add(errorMsg);
        }
    };

    /**
     * The form for the init/index action: ct and ac together name the action that the receiving
     * server routes on.
     */
    private static Map<String, String> initParams() {
        Map<String, String> params = new HashMap<>();
        params.put("ct", "init");
        params.put("ac", "index");
        return params;
    }

    @Test
    public void cipherRoundTripsThroughItsProtocolId() {
        // The Chinese characters make the round trip cover multibyte UTF-8 text, not just ASCII.
        Map<String, String> first = CipherUtils.encode("{\"ct\":\"init\",\"name\":\"火舞\"}");
        assertEquals("{\"ct\":\"init\",\"name\":\"火舞\"}", CipherUtils.decode(first.get("data"), first.get("protocol_id")).trim());
        assertEquals(32, first.get("protocol_id").length());
        // Empty data decodes to an empty string even without the trim used above.
        assertEquals("", CipherUtils.decode("", first.get("protocol_id")));
    }

    @Test
    public void postAnswersTheDecodedModelAndFailsWhenNoServerAnswers() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectionUtil.post(context, Address.PROXY_URL, initParams(), InitResult.class, listener);
        assertTrue(results.get(0) instanceof InitResult);
        assertEquals(0, ((InitResult) results.get(0)).getCode());

        // The background variant returns before the answer arrives, so the test waits for a second
        // entry. Code 1 is a refusal carried in a successful response, not a transport failure.
        ConnectionUtil.postBackground(context, Address.CENTER_ADDRESS_URL, new HashMap<>(), ResponseBean.class, listener);
        waitUntil(() -> results.size() == 2);
        assertEquals(1, ((ResponseBean) results.get(1)).getCode());

        // Nothing is expected to listen on port 1 of the loopback address, so the request fails
        // and onFail receives this fixed message.
        ConnectionUtil.post(context, "http://127.0.0.1:1/", initParams(), InitResult.class, listener);
        assertEquals("Connection exception!", results.get(2));
        ConnectionUtil.getBackground(context, "http://127.0.0.1:1/", initParams(), InitResult.class, listener);
        waitUntil(() -> results.size() == 4);
        assertEquals("Connection exception!", results.get(3));
    }
}
