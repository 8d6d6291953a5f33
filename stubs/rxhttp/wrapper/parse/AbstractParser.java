// Stand-in for RxHttp's rxhttp.wrapper.parse.AbstractParser (RxHttp is not served): checks the
// HTTP status and converts the body with Gson to mType.
package rxhttp.wrapper.parse;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Response;
import okhttp3.ResponseBody;
import rxhttp.wrapper.exception.HttpStatusCodeException;

public abstract class AbstractParser<T> implements Parser<T> {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    protected Type mType;

    protected AbstractParser() {
        Type superclass = getClass().getGenericSuperclass();
        if (superclass instanceof ParameterizedType) {
            mType = ((ParameterizedType) superclass).getActualTypeArguments()[0];
        }
    }

    public AbstractParser(Type type) {
        mType = type;
    }

    /** Body of a successful answer as text; throws HttpStatusCodeException otherwise. */
    protected static String bodyString(Response response) throws IOException {
        ResponseBody body = response.body();
        String text = body == null ? "" : body.string();
        if (!response.isSuccessful()) {
            throw new HttpStatusCodeException(response, text);
        }
        return text;
    }

    @SuppressWarnings("unchecked")
    public <R> R convert(Response response, Type type) throws IOException {
        String text = bodyString(response);
        if (type == String.class) return (R) text;
        return GSON.fromJson(text, type);
    }
}
