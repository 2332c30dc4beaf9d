/*
 * Runs LDAP directory operations for a connector whose settings come from the config DynamicObject
 * held by the base ConnectionWrapper. Every public method opens its own DirContext through
 * initContext with a simple bind, makes one JNDI call, and closes the context in a finally block,
 * so no connection is kept between calls. Entry attributes are flattened into plain maps keyed by
 * attribute ID.
 */
package kd.isc.iscb.platform.core.connector.ldap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ldap.functions.LdapUtil;
import kd.isc.iscb.util.except.IscBizException;

public class LdapConnectionWrapper extends ConnectionWrapper {


    public LdapConnectionWrapper(ConnectionFactory factory, DynamicObject cfg) {
        super(factory, cfg);
    }

    private DirContext initContext() {
        DynamicObject cfg = getConfig();

        String url = "ldap://" + cfg.getString("server_ip") + ":" + cfg.getString("server_port");
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, cfg.getString("user"));
        env.put(Context.SECURITY_CREDENTIALS, cfg.getString("newpwd"));
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, url);

        DirContext ctx;
        try {
            ctx = new InitialDirContext(env);
        } catch (Exception e) {
            throw new IscBizException(e);
        }

        return ctx;
    }

    /**
     * Succeeds only if a context can be opened with the configured credentials; the context is
     * closed at once.
     */
    public void test() {
        try {
            DirContext ctx = initContext();
            ctx.close();
        } catch (Exception e) {
            throw new IscBizException(e);
        }
    }

    /**
     * searchScope takes a SearchControls scope constant such as ONELEVEL_SCOPE or SUBTREE_SCOPE.
     * dn is parsed as an LdapName, so a malformed DN throws InvalidNameException before any search
     * runs.
     */
    public List<Map<String, Object>> search(String dn, String filter, int searchScope) throws NamingException {
        DirContext ctx = initContext();
        try {
            SearchControls searchControls = new SearchControls();
            searchControls.setSearchScope(searchScope);

            LdapName base = new LdapName(dn);
            // The caller's filter is rewritten by LdapUtil.encodeFilter before it reaches the
            // server.
            filter = LdapUtil.encodeFilter(filter);

            NamingEnumeration<SearchResult> enumeration = ctx.search(base, filter, searchControls);

            List<Map<String, Object>> res = new ArrayList<>(500);

            while (enumeration.hasMore()) {
                Map<String, Object> map = new HashMap<>(16);
                SearchResult searchResult = enumeration.next();

                Attributes attributes = searchResult.getAttributes();
                NamingEnumeration<? extends Attribute> allAttributes = attributes.getAll();

                while (allAttributes.hasMore()) {
                    Attribute attr = allAttributes.next();
                    // attr.get() keeps only the first value of a multi-valued attribute.
                    map.put(attr.getID(), attr.get());
                    // These keys are written after the attribute, so an attribute whose ID is name
                    // is replaced by the entry's relative name. fullName holds the entry's
                    // complete DN.
                    map.put("name", searchResult.getName());
                    map.put("fullName", searchResult.getNameInNamespace());
                }
                res.add(map);
            }
            return res;
        } finally {
            ctx.close();
        }
    }

    /**
     * Returns only the names of the direct children of dn, relative to dn, with no attributes.
     */
    public List<String> list(String dn) throws NamingException {
        DirContext ctx = initContext();
        try {
            NamingEnumeration<NameClassPair> list = ctx.list(dn);

            List<String> res = new ArrayList<>(32);
            while (list.hasMore()) {
                res.add(list.next().getName());
            }
            return res;
        } finally {
            ctx.close();
        }
    }

    public Map<String, Object> lookup(String dn) throws NamingException {
        DirContext ctx = initContext();
        try {
            LdapName ldapName = new LdapName(dn);
            // The looked-up object is cast to DirContext, and its attributes are read with an
            // empty name, which means the entry itself. This child context is closed before the
            // outer one.
            DirContext dirContext = (DirContext) ctx.lookup(ldapName);
            Attributes attributes;
            try {
                attributes = dirContext.getAttributes("");
            } finally {
                dirContext.close();
            }
            NamingEnumeration<? extends Attribute> attrEnum = attributes.getAll();

            Map<String, Object> map = new HashMap<>(16);
            while (attrEnum.hasMore()) {
                Attribute attr = attrEnum.next();
                // As in search, each attribute maps to its first value only.
                map.put(attr.getID(), attr.get());
            }
            return map;
        } finally {
            ctx.close();
        }
    }
}
