/*
 * Command-line entry that resolves a service by name, finds its public method with the given name
 * and argument count, converts the remaining arguments to that method's parameter types, invokes
 * it and prints the result.
 */
package example;

import java.lang.reflect.Method;
import java.util.Arrays;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.taxc.tcret.servicehelper.ServiceFactory;

/**
 * The host's part: gets a service from ServiceFactory, calls its public method of that name and
 * argument count with each argument read as JSON (a String parameter takes the text as is), and
 * prints the result.
 * Usage: InvokeService &lt;serviceName&gt; &lt;method&gt; [arg...]
 */
public class InvokeService {

    public static void main(String[] args) throws Exception {
        // With fewer than two arguments the service or method name is missing, so it prints usage
        // and exits with status 2.
        if (args.length < 2) {
            System.err.println("usage: InvokeService <serviceName> <method> [arg...]");
            System.exit(2);
        }
        Object service = ServiceFactory.getService(args[0]);
        // Every argument after the first two becomes one method argument, so three command-line
        // arguments select a one-parameter method.
        int count = args.length - 2;
        Method method = Arrays.stream(service.getClass().getMethods())
                .filter(m -> m.getName().equals(args[1]) && m.getParameterCount() == count)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no public method " + args[1] + " with " + count + " arguments"));
        Object[] values = new Object[count];
        for (int i = 0; i < count; i++) {
            Class<?> type = method.getParameterTypes()[i];
            values[i] = type == String.class ? args[i + 2] : SerializationUtils.fromJsonString(args[i + 2], type);
        }
        // Exceptions thrown by the target method arrive wrapped in InvocationTargetException and
        // propagate out of main.
        Object result = method.invoke(service, values);
        System.out.println(result instanceof String ? result : SerializationUtils.toJsonString(result));
    }
}
