// Stand-in for RxHttp's generated rxhttp.RxHttpJsonParam (RxHttp is not served).
package rxhttp;

import com.google.gson.JsonObject;

import rxhttp.wrapper.param.JsonParam;

public class RxHttpJsonParam extends RxHttp<JsonParam, RxHttpJsonParam> {

    public RxHttpJsonParam(JsonParam param) {
        super(param);
    }

    public RxHttpJsonParam addAll(JsonObject object) {
        param.addAll(object);
        return this;
    }
}
