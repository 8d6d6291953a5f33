// Stand-in for RxHttp's rxhttp.wrapper.param.FormParam (RxHttp is not served): url-encoded form,
// multipart when a file is added.
package rxhttp.wrapper.param;

import java.io.File;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class FormParam extends Param<FormParam> {

    public FormParam(String url, Method method) {
        super(url, method);
    }

    @Override
    public FormParam add(String key, Object value) {
        bodyParams.put(key, value);
        return this;
    }

    public FormParam addFile(String key, File file) {
        bodyParams.put(key, file);
        return this;
    }

    @Override
    public RequestBody getRequestBody() {
        boolean multipart = false;
        for (Object v : bodyParams.values()) multipart |= v instanceof File;
        if (!multipart) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, Object> e : bodyParams.entrySet()) {
                form.add(e.getKey(), String.valueOf(e.getValue()));
            }
            return form.build();
        }
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, Object> e : bodyParams.entrySet()) {
            if (e.getValue() instanceof File) {
                File f = (File) e.getValue();
                body.addFormDataPart(e.getKey(), f.getName(),
                        RequestBody.create(MediaType.get("application/octet-stream"), f));
            } else {
                body.addFormDataPart(e.getKey(), String.valueOf(e.getValue()));
            }
        }
        return body.build();
    }
}
