package oracle.apmaas.agent.probe.osb12c.system;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

import com.bea.wli.config.Ref;
import com.bea.wli.sb.context.BindingInfo;
import com.bea.wli.sb.service.Service;
import com.bea.wli.sb.services.dispatcher.DispatchContext;
import com.bea.wli.sb.transports.RequestMetaData;

/**
 * Helpers of the second generation service bus handlers, beside those of the first: the request
 * of a dispatch and the fields of host objects.
 */
public class OsbCommonUtils extends oracle.apmaas.agent.probe.osb11g.system.OsbCommonUtils {

    protected OsbCommonUtils() {
    }

    /** @return the service's response binding, null when it sends no response */
    public static BindingInfo getResponseBindingInfo(Ref ref) {
        Service service = getService(ref);
        return service == null ? null : service.getResponseBindingInfo();
    }

    public static boolean isJMSProtocol(String protocol) {
        return "jms".equals(protocol);
    }

    public static boolean isEJBProtocol(String protocol) {
        // Both ejb and jejb count, like the two EJB entries of the self-supported list.
        return "ejb".equals(protocol) || "jejb".equals(protocol);
    }

    /**
     * @return the value of the field, declared by the object's class or a superclass; null when
     *         there is no object or no such field
     */
    public static Object getMember(Object target, String name) {
        // Walks from the object's own class upward. The first class declaring the name wins, so a
        // subclass field hides an inherited one of the same name.
        for (Class<?> type = target == null ? null : target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                // Opens private and protected fields. If access is refused, setAccessible throws
                // an unchecked exception, which passes to the caller.
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // declared further up, if at all
            } catch (IllegalAccessException e) {
                return null;
            }
        }
        return null;
    }

    public static InputStream getRequestInputStream(DispatchContext dispatchContext) throws IOException {
        return dispatchContext.getRequest().getPayload().getInputStream(null);
    }

    /** @return the request's character encoding, UTF-8 when it names none */
    public static String getRequestEncoding(DispatchContext dispatchContext) {
        RequestMetaData metaData = dispatchContext.getRequest().getMetaData();
        String encoding = metaData == null ? null : metaData.getCharacterEncoding();
        // Java's charset lookup accepts the lower-case name "utf-8".
        return encoding == null ? "utf-8" : encoding;
    }

    /**
     * @return the request payload as it was received, as text
     */
    public static String getOriginalPayload(DispatchContext dispatchContext, Ref ref) throws IOException {
        InputStream in = getRequestInputStream(dispatchContext);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Copies in 8 KB chunks until the end of the stream; a short read simply writes fewer
        // bytes.
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1;) {
            out.write(buffer, 0, n);
        }
        // An encoding that Java does not know throws UnsupportedEncodingException, which is an
        // IOException.
        return out.toString(getRequestEncoding(dispatchContext));
    }
}
