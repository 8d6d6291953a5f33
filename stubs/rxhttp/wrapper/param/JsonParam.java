// Stand-in for RxHttp's rxhttp.wrapper.param.JsonParam (RxHttp is not served): params sent as one JSON object.
package rxhttp.wrapper.param;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class JsonParam extends Param<JsonParam> {

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    public JsonParam(String url, Method method) {
        super(url, method);
    }

    @Override
    public JsonParam add(String key, Object value) {
        bodyParams.put(key, value);
        return this;
    }

    public JsonParam addAll(JsonObject object) {
        for (Map.Entry<String, JsonElement> e : object.entrySet()) bodyParams.put(e.getKey(), e.getValue());
        return this;
    }

    @Override
    public RequestBody getRequestBody() {
        // A fresh default Gson is always used here, while RxHttp converts the body with the
        // converter set in RxHttpPlugins.
        return RequestBody.create(JSON, new Gson().toJson(bodyParams));
    }
}
