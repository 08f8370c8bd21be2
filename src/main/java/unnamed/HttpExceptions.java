/*
 * Always throws an HttpException carrying code and the text of value's toString.
 */
package unnamed;

import com.alipay.android.phone.mrpc.core.HttpException;

public final class HttpExceptions {
    public static void throwHttp(Object value, Integer code) throws HttpException {
        throw new HttpException(code, value.toString());
    }
}
