/*
 * Serves a JSON body of the test's choosing from a local HTTP server and fetches it through RxHttp
 * as a BaseResponse, so the app's response parsing decides whether the call succeeds. Before a
 * call, a test plants a login in SessionManager by reflection and an entry in RxHttp's cache.
 * Afterwards it checks whether each of them survived. The answer field must be set before get,
 * which blocks until a parsed result or an error arrives.
 */
package com.melnovio.common.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calvofen.colorvpn.AppTestRunner;
import com.melnovio.common.api.base.BaseResponse;
import com.melnovio.common.api.error.TikServerException;
import com.melnovio.common.user.entity.LoginInfo;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import account.SessionManager;
import error.ErrorInfo;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import rxhttp.RxHttp;
import rxhttp.RxHttpPlugins;

/**
 * The app's response rules (ResponseParser, the RxHttp parser of every API call): a server error
 * code fails the call with the server's message; codes 20010 and 20001 log the user out, which also
 * empties the response cache (other requests of the app, made without a token, log out too, so the
 * cache is what tells the parser's logout apart).
 */
@RunWith(AppTestRunner.class)
public class ResponseParserTest {
    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads it while the test thread sets it.
     */
    private volatile String answer;

    @Before
    public void setUp() throws Exception {
        // The returned holder is unused; the call only makes sure the app's client holder is set
        // up before the tests use RxHttp.
        HttpClientHolder.getInstance(RuntimeEnvironment.getApplication());
        server = ApiTests.http(exchange -> ApiTests.sendJson(exchange, answer));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private BaseResponse get() {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/1/user/misc-info";
        // Assembly tracking is off and a plain OkHttpClient is used. blockingFirst rethrows a
        // failure as a RuntimeException, and the tests unwrap it with getCause.
        return RxHttp.get(url).setAssemblyEnabled(false).setOkClient(new OkHttpClient())
                .asResponse(BaseResponse.class).blockingFirst();
    }

    /**
     * Fixed key for the planted entry; put and get must use this same request and the same key
     * string.
     */
    private static final Request CACHED = new Request.Builder().url("http://127.0.0.1/cached").build();

    /** A response in RxHttp's cache, as a cached API answer would be. */
    private static void cacheSomething() throws Exception {
        RxHttpPlugins.getCache().put(new Response.Builder().request(CACHED).protocol(Protocol.HTTP_1_1)
                .code(200).message("OK").body(ResponseBody.create(MediaType.get("application/json"), "{}"))
                .build(), "cached");
    }

    /**
     * Closes the fetched response to release its body. A null result means the entry is gone.
     */
    private static boolean cacheHolds() throws Exception {
        Response r = RxHttpPlugins.getCache().get(CACHED, "cached");
        if (r != null) r.close();
        return r != null;
    }

    /**
     * Writes a Bearer token straight into the private loginInfo of the SessionManager singleton,
     * so a logout by the parser has a session to clear.
     */
    private static void logIn() throws Exception {
        LoginInfo login = new LoginInfo();
        login.token = new LoginInfo.TokenInfo();
        login.token.token_type = "Bearer";
        login.token.access_token = "t1";
        Field field = SessionManager.class.getDeclaredField("loginInfo");
        field.setAccessible(true);
        field.set(SessionManager.getInstance(), login);
    }

    @Test
    public void successPassesTheEntity() {
        // Code 0 is the success case.
        answer = "{\"code\":0,\"status\":\"ok\"}";
        assertTrue(get().isSuccess());
    }

    @Test
    public void serverErrorShowsItsMessage() throws Exception {
        logIn();
        cacheSomething();
        // 40003 is not one of the logout codes, so the session and the cache must be left alone.
        answer = "{\"code\":40003,\"status\":\"error\",\"error\":\"daily quota used up\"}";
        try {
            get();
            fail("an error code must fail the call");
        } catch (RuntimeException e) {
            // The parser's error arrives as the cause of the RuntimeException. ErrorInfo reads the
            // code and message back from it, turning the string "40003" into the int 40003.
            TikServerException error = (TikServerException) e.getCause();
            assertEquals("40003", error.getErrorCode());
            ErrorInfo info = new ErrorInfo(error);
            assertEquals("daily quota used up", info.getErrorMsg());
            assertEquals(40003, info.getErrorCode());
        }
        assertTrue("other codes keep the user's cache", cacheHolds());
    }

    @Test
    public void kickedOrExpiredLoginLogsOut() throws Exception {
        // Each code starts from a fresh login and cache entry, so the second pass cannot pass
        // because of the first pass's logout.
        for (int code : new int[]{20010, 20001}) {
            logIn();
            cacheSomething();
            answer = "{\"code\":" + code + ",\"status\":\"error\",\"error\":\"login expired\"}";
            try {
                get();
                fail("code " + code + " must fail the call");
            } catch (RuntimeException e) {
                assertTrue(e.getCause() instanceof TikServerException);
            }
            assertFalse("code " + code + " logs out", SessionManager.getInstance().isLoggedIn());
            assertFalse("code " + code + " empties the cache", cacheHolds());
        }
    }
}
