// Stand-in for the host platform's per-tenant settings as seen from its login module (same lookup as kd.bos.session).
package kd.bos.login.utils;

public class SystemPropertyUtils extends kd.bos.session.SystemPropertyUtils {
}
