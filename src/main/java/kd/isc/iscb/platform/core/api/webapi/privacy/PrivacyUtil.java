/*
 * Applies privacy conversion to a value, walking into lists and object arrays element by element
 * and passing every other non-null value to the PrivacyService held in PrivacyService.INSTANCE.
 * initPrivacyService loads the implementation by reflection and publishes it there, and conversion
 * relies on that instance.
 */
package kd.isc.iscb.platform.core.api.webapi.privacy;

import java.util.ArrayList;
import java.util.List;

import kd.isc.iscb.util.misc.ReflectionUtil;
import kd.isc.iscb.util.script.misc.log.LoggerFactory;

public class PrivacyUtil {
    private static PrivacyService service;

    public static Object convertWithPrivacy(Object value, PrivacyQueryDto privacyQueryDto, String privacyDomains) {
        if (value == null) return value;
        if (value instanceof List) return convertListWithPrivacy((List<?>) value, privacyQueryDto, privacyDomains);
        if (value instanceof Object[]) return convertArrayWithPrivacy((Object[]) value, privacyQueryDto, privacyDomains);
        return convertValueWithPrivacy(value, privacyQueryDto, privacyDomains);
    }

    /**
     * Builds a new list and leaves the input untouched, unlike the array branch, which overwrites
     * the caller's array in place. Nested lists and arrays are handled by recursing through
     * convertWithPrivacy.
     */
    private static Object convertListWithPrivacy(List<?> values, PrivacyQueryDto privacyQueryDto, String privacyDomains) {
        List<Object> res = new ArrayList<>(values.size());
        for (Object value : values) {
            res.add(convertWithPrivacy(value, privacyQueryDto, privacyDomains));
        }
        return res;
    }

    private static Object convertArrayWithPrivacy(Object[] values, PrivacyQueryDto privacyQueryDto, String privacyDomains) {
        for (int i = 0; i < values.length; i++) values[i] = convertWithPrivacy(values[i], privacyQueryDto, privacyDomains);
        return values;
    }

    private static Object convertValueWithPrivacy(Object value, PrivacyQueryDto privacyQueryDto, String privacyDomains) {
        return PrivacyService.INSTANCE.get().convertValue(privacyQueryDto, value, privacyDomains);
    }

    /**
     * Synchronized so that concurrent first calls create one instance. On failure the error is
     * only logged and service stays null, so a later call tries again.
     */
    public static synchronized void initPrivacyService() {
        if (service == null){
            try {
                service = ReflectionUtil.newInstance("kd.isc.iscb.webapi.privacy.PrivacyServiceImpl");
                PrivacyService.INSTANCE.set(service);
            } catch (Throwable e) {
                LoggerFactory.REF.get().getLogger(PrivacyUtil.class).error("init Initializer instance error : ", e);
            }
        }
    }

}
