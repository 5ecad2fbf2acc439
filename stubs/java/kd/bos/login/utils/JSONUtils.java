// Stand-in for the Cosmic platform's kd.bos.login.utils.JSONUtils (written from this project's callers).
package kd.bos.login.utils;

import java.io.IOException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

/** JSON text of an object. */
public class JSONUtils {

    public static String toString(Object value) throws IOException {
        try {
            return JSON.toJSONString(value);
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
