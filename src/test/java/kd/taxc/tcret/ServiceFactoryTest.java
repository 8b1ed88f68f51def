/*
 * Checks that ServiceFactory.getService maps a registered name to one shared instance of its
 * implementation class, and that an unknown name raises a RuntimeException whose message begins
 * with that name in Chinese quotation marks.
 */
package kd.taxc.tcret;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import kd.taxc.tcret.mservice.taxsource.CcxwsTaxSourceServiceImpl;
import kd.taxc.tcret.servicehelper.ServiceFactory;

public class ServiceFactoryTest {

    @Test
    public void registeredNameGivesOneInstanceOfItsClass() {
        Object service = ServiceFactory.getService("CcxwsTaxSourceDetailService");
        assertTrue(service instanceof CcxwsTaxSourceServiceImpl);
        assertSame(service, ServiceFactory.getService("CcxwsTaxSourceDetailService"));
    }

    @Test
    public void unknownNameFailsNamingIt() {
        try {
            ServiceFactory.getService("NoSuchService");
            // fail() throws an AssertionError, which is an Error, so the catch of RuntimeException
            // below does not swallow it.
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("“NoSuchService”对应的服务实现在"));
        }
    }
}
